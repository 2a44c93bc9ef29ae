package com.galvedor.comm;

/**
 * Codes of the management transactions of the session protocol. Management transactions travel
 * with serial {@link #MT_SERIAL} and each management sub-transaction starts with the byte
 * {@link #MT_CODE} followed by one of the <code>MT_*</code> sub-codes.
 */
public interface GManagementConstants {

	/** The serial of a message that carries management sub-transactions. */
	public static final int MT_SERIAL = 0;

	/** The first byte of every management sub-transaction. */
	public static final int MT_CODE = 127;

	/** Client to server: log entry, followed by the log level (byte) and the text (string). */
	public static final int MT_CLIENT_LOG = 1;

	/**
	 * Server to client: session created, followed by the session ID (string), the dormant time-out
	 * in seconds (unsigned) and the public key of the server (32 bytes) when the session uses one.
	 */
	public static final int MT_SESSION_CREATED = 10;

	/**
	 * Reconnection: the server sends the receive serial (ushort) and the count of transactions it
	 * resends (unsigned); the client acknowledges with the same code once reconnected.
	 */
	public static final int MT_RECONNECT = 11;

	/** Server to client: one transaction resent after a reconnection. */
	public static final int MT_RESEND_TRANS = 12;

	/** Client to server: the client requests the disposal of the session. */
	public static final int MT_DISPOSE_REQUEST = 13;

	/** Client to server: encrypted authentication information (password). */
	public static final int MT_AUTHENTICATION = 14;

	/** Ping, followed by the sender's time in nanoseconds (long64). */
	public static final int MT_PING = 250;

	/** Pong, followed by the nanoseconds (long64) of the ping it answers. */
	public static final int MT_PONG = 251;

	/** The receive serial (ushort) of the sender, appended to each data transaction. */
	public static final int MT_RECEIVE_SERIAL = 252;
}
