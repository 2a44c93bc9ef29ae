package com.galvedor.comm;

import com.galvedor.nio.IWebSocketComm;

/**
 * Listener of a server side WebSocket communication, implemented by the end points that serve
 * a WebSocket connection.
 */
public interface IServerWebSocketCommListener {

	/**
	 * The WebSocket upgrade is accepted, the connection is not established yet.
	 *
	 * @param webSocketComm the communication
	 */
	public void onCommOpen(IWebSocketComm webSocketComm);

	/**
	 * The WebSocket connection is established.
	 *
	 * @param webSocketComm the communication
	 */
	public void onCommConnected(IWebSocketComm webSocketComm);

	/**
	 * Binary data is received.
	 *
	 * @param webSocketComm the communication
	 * @param data the buffer holding the data
	 * @param offset the offset of the data in the buffer
	 * @param length the length of the data
	 */
	public void onCommData(IWebSocketComm webSocketComm, byte[] data, int offset, int length);

	/**
	 * Text data is received.
	 *
	 * @param webSocketComm the communication
	 * @param text the text
	 */
	public void onCommData(IWebSocketComm webSocketComm, String text);

	/**
	 * The answer to a heart-beat is received.
	 *
	 * @param webSocketComm the communication
	 * @param duration the round trip time of the heart-beat in milliseconds
	 */
	public void onCommHeartBeat(IWebSocketComm webSocketComm, long duration);

	/**
	 * A time-out occurred.
	 *
	 * @param webSocketComm the communication
	 * @param readTimeout true for a read time-out, false for a write time-out
	 */
	public void onCommTimeout(IWebSocketComm webSocketComm, boolean readTimeout);

	/**
	 * A communication error occurred.
	 *
	 * @param webSocketComm the communication
	 * @param error the error
	 */
	public void onCommError(IWebSocketComm webSocketComm, Throwable error);

	/**
	 * The connection is closing.
	 *
	 * @param webSocketComm the communication
	 */
	public void onCommClosing(IWebSocketComm webSocketComm);

	/**
	 * The connection is closed.
	 *
	 * @param webSocketComm the communication
	 * @param closeCode the close code
	 * @param closeReason the close reason, may be null
	 */
	public void onCommClosed(IWebSocketComm webSocketComm, int closeCode, String closeReason);
}
