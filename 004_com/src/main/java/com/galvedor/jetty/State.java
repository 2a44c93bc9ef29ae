package com.galvedor.jetty;

/**
 * State of the connector of a web server port (see {@link com.galvedor.comm.IPortController#getState()}).
 */
public enum State
{
	/** The connector is not created. */
	UNINITIALIZED,

	/** The connector is starting. */
	STARTING,

	/** The connector is started, its listening socket is not open. */
	STARTED,

	/** The connector's listening socket is open. */
	OPEN,

	/** The connector's listening socket is closed. */
	CLOSED,

	/** The connector is stopping. */
	STOPPING,

	/** The connector is stopped. */
	STOPPED,

	/** The connector failed. */
	FAILED
}
