package com.galvedor.comm;

/**
 * WebSocket close codes used by the session protocol: the standard codes of RFC 6455 and the
 * application codes 4000-4005 of the IIZI session protocol. The close reason sent along with an
 * application code has the form <code>iz!&lt;code&gt;</code> or <code>iz!&lt;code&gt;!&lt;text&gt;</code>.
 */
public interface GCloseCodes {

	/** Normal closure. */
	public static final int CLOSE_NORMAL = 1000;

	/** The end point is going away (server shutdown, browser page left). */
	public static final int CLOSE_GOING_AWAY = 1001;

	/** Protocol error. */
	public static final int CLOSE_PROTOCOL_ERROR = 1002;

	/** Data of a type that cannot be accepted was received. */
	public static final int CLOSE_UNSUPPORTED_DATA = 1003;

	/** No status code was present (never sent on the wire). */
	public static final int CLOSE_NO_STATUS = 1005;

	/** The connection was closed abnormally without a close frame (never sent on the wire). */
	public static final int CLOSE_ABNORMAL = 1006;

	/** Message data was not consistent with the message type, for example non UTF-8 text. */
	public static final int CLOSE_INVALID_PAYLOAD = 1007;

	/** A message violated the policy of the end point. */
	public static final int CLOSE_POLICY_VIOLATION = 1008;

	/** A message was too big to process. */
	public static final int CLOSE_MESSAGE_TOO_BIG = 1009;

	/** The client expected the server to negotiate an extension that it did not. */
	public static final int CLOSE_MANDATORY_EXTENSION = 1010;

	/** The server met an unexpected condition. */
	public static final int CLOSE_SERVER_ERROR = 1011;

	/** The service is restarting. */
	public static final int CLOSE_SERVICE_RESTART = 1012;

	/** The service is overloaded, try again later. */
	public static final int CLOSE_TRY_AGAIN_LATER = 1013;

	/** A gateway or proxy received an invalid response from the upstream server. */
	public static final int CLOSE_BAD_GATEWAY = 1014;

	/** The TLS handshake failed (never sent on the wire). */
	public static final int CLOSE_TLS_HANDSHAKE = 1015;

	/** The session is paused: the connection is closed, the client may reconnect to the session later. */
	public static final int CLOSE_PAUSE = 4000;

	/** Reconnection refused: the session to reconnect to has been disposed of. */
	public static final int CLOSE_RECONNECT_DISPOSED = 4001;

	/** Reconnection refused: the session is already being reconnected, or could not be paused. */
	public static final int CLOSE_RECONNECT_REFUSED = 4002;

	/** Reconnection refused: the transactions to resend are no longer in the back-log. */
	public static final int CLOSE_RECONNECT_BACKLOG = 4003;

	/** The server closed the client, the reason carries the HTML text to show. */
	public static final int CLOSE_CLIENT_CLOSED = 4004;

	/** The server closed the client because of its authentication, the reason carries the message. */
	public static final int CLOSE_AUTHENTICATION = 4005;

	/**
	 * Gets a description of a close code.
	 *
	 * @param aCode the close code
	 * @return the description, or null if the code is not known
	 */
	public static String getCloseCodeDescription(int aCode) {
		switch (aCode) {
			case CLOSE_NORMAL:
				return "Normal closure";
			case CLOSE_GOING_AWAY:
				return "Going away";
			case CLOSE_PROTOCOL_ERROR:
				return "Protocol error";
			case CLOSE_UNSUPPORTED_DATA:
				return "Unsupported data";
			case CLOSE_NO_STATUS:
				return "No status code";
			case CLOSE_ABNORMAL:
				return "Abnormal closure";
			case CLOSE_INVALID_PAYLOAD:
				return "Invalid frame payload data";
			case CLOSE_POLICY_VIOLATION:
				return "Policy violation";
			case CLOSE_MESSAGE_TOO_BIG:
				return "Message too big";
			case CLOSE_MANDATORY_EXTENSION:
				return "Mandatory extension missing";
			case CLOSE_SERVER_ERROR:
				return "Internal server error";
			case CLOSE_SERVICE_RESTART:
				return "Service restart";
			case CLOSE_TRY_AGAIN_LATER:
				return "Try again later";
			case CLOSE_BAD_GATEWAY:
				return "Bad gateway";
			case CLOSE_TLS_HANDSHAKE:
				return "TLS handshake failure";
			case CLOSE_PAUSE:
				return "Session paused";
			case CLOSE_RECONNECT_DISPOSED:
				return "Reconnection refused, session disposed of";
			case CLOSE_RECONNECT_REFUSED:
				return "Reconnection refused";
			case CLOSE_RECONNECT_BACKLOG:
				return "Reconnection refused, transactions no longer available";
			case CLOSE_CLIENT_CLOSED:
				return "Client closed by server";
			case CLOSE_AUTHENTICATION:
				return "Authentication closure";
			default:
				return null;
		}
	}
}
