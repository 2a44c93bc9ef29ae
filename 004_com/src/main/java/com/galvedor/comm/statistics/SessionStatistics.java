package com.galvedor.comm.statistics;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.ArrayDeque;

/**
 * Statistics of a session: the current connection, the past connections of the session (it can be
 * paused and reconnected), the last activity time and the time the session became dormant.
 * All times are in milliseconds ({@link System#currentTimeMillis()}).
 */
public class SessionStatistics {

	/** Maximum number of past connections kept in the history. */
	public static final int MAX_HISTORY = 32;

	private SessionConnectionStatistics current;
	private final ArrayDeque<SessionConnectionStatistics> history = new ArrayDeque<>();
	private long lastActivityTime;
	private long dormantStartTime;

	/**
	 * Creates the statistics of a new session, its connection being initialized.
	 */
	public SessionStatistics() {
		long now = System.currentTimeMillis();
		current = new SessionConnectionStatistics(now);
		lastActivityTime = now;
	}

	/* ------------------------------- STATE ------------------------------- */

	/**
	 * @return the state of the current connection
	 */
	public synchronized SessionConnectionStatistics.State getCurrentState() {
		return current.getState();
	}

	/**
	 * Marks the current connection as connected.
	 */
	public synchronized void setConnected() {
		long now = System.currentTimeMillis();
		current.setState(SessionConnectionStatistics.State.CONNECTED, now);
		lastActivityTime = now;
		dormantStartTime = 0L;
	}

	/**
	 * Sets the state of the current connection when it closes, pauses, breaks or is disposed of.
	 * A paused or broken session becomes dormant.
	 *
	 * @param aState the new state
	 */
	public synchronized void setClosed(SessionConnectionStatistics.State aState) {
		long now = System.currentTimeMillis();
		current.setState(aState, now);
		if ((aState == SessionConnectionStatistics.State.PAUSED || aState == SessionConnectionStatistics.State.BROKEN) && dormantStartTime == 0L)
			dormantStartTime = now;
	}

	/**
	 * Starts a new current connection after a successful reconnection of the session. The previous
	 * connection, and the history of the previous statistics, go to the history.
	 *
	 * @param aPrevious the statistics of the session before the reconnection, may be these statistics
	 */
	public void setReconnected(SessionStatistics aPrevious) {
		SessionStatistics previous = aPrevious == null || aPrevious == this ? null : aPrevious.getStatisticsSnapshot();
		long now = System.currentTimeMillis();
		synchronized (this) {
			if (previous != null) {
				history.clear();
				history.addAll(previous.history);
				addHistory(previous.current);
			}
			else
				addHistory(current);
			current = new SessionConnectionStatistics(now);
			current.setState(SessionConnectionStatistics.State.CONNECTED, now);
			lastActivityTime = now;
			dormantStartTime = 0L;
		}
	}

	private void addHistory(SessionConnectionStatistics aConnection) {
		if (history.size() >= MAX_HISTORY)
			history.removeFirst();
		history.addLast(aConnection);
	}

	/**
	 * @return the time the session became dormant (paused or broken), 0 if it is not dormant
	 */
	public synchronized long getDormantStartTime() {
		return dormantStartTime;
	}

	/**
	 * @return the time of the last data received from the client, or of the connection if none was received since
	 */
	public synchronized long getLastActivityTime() {
		return lastActivityTime;
	}

	/* ------------------------------- TRAFFIC ------------------------------- */

	/**
	 * Counts a received transaction, the client being active.
	 *
	 * @param aTransaction the transaction
	 */
	public synchronized void onReceived(ReadTransaction aTransaction) {
		current.onReceived(aTransaction.getTotalReadSize());
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Counts a sent data transaction.
	 *
	 * @param aTransaction the transaction
	 */
	public synchronized void onSent(SendTransaction aTransaction) {
		current.onSent(aTransaction.getTotalSendSize());
	}

	/**
	 * Counts a sent internal transaction.
	 *
	 * @param aSize the size in bytes of the transaction
	 */
	public synchronized void onSent(int aSize) {
		current.onSent(aSize);
	}

	/**
	 * Records the round trip of a WebSocket heart-beat.
	 *
	 * @param aDuration the duration in milliseconds
	 */
	public synchronized void setHeartBeatDuration(long aDuration) {
		current.setHeartBeatDuration(aDuration);
	}

	/**
	 * Records the round trip of a management ping/pong.
	 *
	 * @param aNanos the duration in nanoseconds
	 */
	public synchronized void onPong(long aNanos) {
		current.setPingRoundTrip(aNanos);
	}

	/**
	 * Sets a property of the current connection.
	 *
	 * @param aName the property name
	 * @param aValue the value, null to remove it
	 */
	public synchronized void setProperty(String aName, String aValue) {
		current.setProperty(aName, aValue);
	}

	/* ------------------------------- SNAPSHOTS ------------------------------- */

	/**
	 * @return a copy of the statistics of the current connection
	 */
	public synchronized SessionConnectionStatistics getCurrentStatitics() {
		return current.clone();
	}

	/**
	 * @return the statistics of the past connections of the session, oldest first, or null if there are none
	 */
	public synchronized SessionConnectionStatistics[] getHistory() {
		if (history.isEmpty())
			return null;
		SessionConnectionStatistics[] result = new SessionConnectionStatistics[history.size()];
		int i = 0;
		for (SessionConnectionStatistics connection : history)
			result[i++] = connection.clone();
		return result;
	}

	/**
	 * @return a copy of these statistics
	 */
	public synchronized SessionStatistics getStatisticsSnapshot() {
		SessionStatistics snapshot = new SessionStatistics();
		snapshot.current = current.clone();
		for (SessionConnectionStatistics connection : history)
			snapshot.history.addLast(connection.clone());
		snapshot.lastActivityTime = lastActivityTime;
		snapshot.dormantStartTime = dormantStartTime;
		return snapshot;
	}

	@Override
	public synchronized String toString() {
		return "SessionStatistics[current=" + current + ",history=" + history.size() + ",lastActivity=" + lastActivityTime + ",dormantStart=" + dormantStartTime + "]";
	}
}
