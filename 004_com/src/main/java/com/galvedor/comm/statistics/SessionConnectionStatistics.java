package com.galvedor.comm.statistics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statistics of one connection of a session: its state, times, traffic and properties.
 * Instances are updated through {@link SessionStatistics} only.
 */
public class SessionConnectionStatistics implements Cloneable {

	/**
	 * State of a session connection.
	 */
	public enum State {

		/** Created, not connected yet. */
		INITIALIZING,

		/** Connected. */
		CONNECTED,

		/** The connection is closing. */
		CLOSING,

		/** Paused: the connection is closed, the client may reconnect. */
		PAUSED,

		/** Broken by a communication error: the client may reconnect. */
		BROKEN,

		/** The session is disposed of. */
		DISPOSED,

		/** The session is disposed of due to an abort. */
		DISPOSED_ABORT
	}

	private State state = State.INITIALIZING;
	private final long creationTime;
	private long connectedTime;
	private long closedTime;
	private long bytesSent;
	private long bytesReceived;
	private int transactionsSent;
	private int transactionsReceived;
	private long heartBeatDuration = -1L;
	private long pingRoundTrip = -1L;
	private LinkedHashMap<String, String> properties;

	SessionConnectionStatistics(long aCreationTime) {
		creationTime = aCreationTime;
	}

	/**
	 * @return the state of the connection
	 */
	public State getState() {
		return state;
	}

	/**
	 * @return the time in milliseconds the connection statistics were created
	 */
	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * @return the time in milliseconds the connection was established, 0 if it never was
	 */
	public long getConnectedTime() {
		return connectedTime;
	}

	/**
	 * @return the time in milliseconds the connection was closed, paused, broken or disposed of, 0 if still open
	 */
	public long getClosedTime() {
		return closedTime;
	}

	/**
	 * @return the number of bytes sent
	 */
	public long getBytesSent() {
		return bytesSent;
	}

	/**
	 * @return the number of bytes received
	 */
	public long getBytesReceived() {
		return bytesReceived;
	}

	/**
	 * @return the number of transactions sent
	 */
	public int getTransactionsSent() {
		return transactionsSent;
	}

	/**
	 * @return the number of transactions received
	 */
	public int getTransactionsReceived() {
		return transactionsReceived;
	}

	/**
	 * @return the duration in milliseconds of the last WebSocket heart-beat round trip, -1 if none
	 */
	public long getHeartBeatDuration() {
		return heartBeatDuration;
	}

	/**
	 * @return the duration in nanoseconds of the last management ping/pong round trip, -1 if none
	 */
	public long getPingRoundTrip() {
		return pingRoundTrip;
	}

	/**
	 * @return the properties of the connection, in the order they were set
	 */
	public Map<String, String> getProperties() {
		return properties == null ? Collections.emptyMap() : Collections.unmodifiableMap(properties);
	}

	/* ------------------------- UPDATES BY SessionStatistics ------------------------- */

	void setState(State aState, long aTime) {
		state = aState;
		switch (aState) {
			case CONNECTED:
				connectedTime = aTime;
				closedTime = 0L;
				break;
			case PAUSED:
			case BROKEN:
			case DISPOSED:
			case DISPOSED_ABORT:
				if (closedTime == 0L)
					closedTime = aTime;
				break;
			default:
				break;
		}
	}

	void onSent(int aSize) {
		transactionsSent++;
		bytesSent += aSize;
	}

	void onReceived(int aSize) {
		transactionsReceived++;
		bytesReceived += aSize;
	}

	void setHeartBeatDuration(long aDuration) {
		heartBeatDuration = aDuration;
	}

	void setPingRoundTrip(long aNanos) {
		pingRoundTrip = aNanos;
	}

	void setProperty(String aName, String aValue) {
		if (aValue == null) {
			if (properties != null)
				properties.remove(aName);
		}
		else {
			if (properties == null)
				properties = new LinkedHashMap<>();
			properties.put(aName, aValue);
		}
	}

	/**
	 * @return a copy of these statistics
	 */
	@Override
	public SessionConnectionStatistics clone() {
		try {
			SessionConnectionStatistics copy = (SessionConnectionStatistics)super.clone();
			if (properties != null)
				copy.properties = new LinkedHashMap<>(properties);
			return copy;
		} catch (CloneNotSupportedException exc) {
			throw new InternalError("Shouldn't be", exc);
		}
	}

	@Override
	public String toString() {
		return "SessionConnectionStatistics[state=" + state + ",connected=" + connectedTime + ",closed=" + closedTime
				+ ",sent=" + transactionsSent + "/" + bytesSent + ",received=" + transactionsReceived + "/" + bytesReceived
				+ ",heartBeat=" + heartBeatDuration + ",ping=" + pingRoundTrip + ",properties=" + properties + "]";
	}
}
