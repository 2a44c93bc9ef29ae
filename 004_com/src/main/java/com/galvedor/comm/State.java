package com.galvedor.comm;

/**
 * State of a socket or WebSocket communication.
 */
public enum State {

	/** Created, not opened yet. */
	UNINITIALIZED,

	/** Connecting to the peer. */
	CONNECTING,

	/** Negotiating the connection through a proxy. */
	PROXY_SETUP,

	/** Performing the TLS handshake. */
	SECURING,

	/** The connection is established. */
	CONNECTED,

	/** The connection is established and open for data. */
	OPEN,

	/** Closing, pending output may still be sent. */
	CLOSING,

	/** Closed. */
	CLOSED
}
