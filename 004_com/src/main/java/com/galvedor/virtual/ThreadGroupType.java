package com.galvedor.virtual;

/**
 * The kind of the threads of a thread group, i.e. what they serve.
 */
public enum ThreadGroupType {

	/** Threads of a server session (server, license manager, server monitor, external module end points). */
	SERVER_SESSION,

	/** Threads of a client session (JavaScript or Java client, designer). */
	CLIENT_SESSION,

	/** Threads of an application session. */
	APP_SESSION,

	/** Threads of a VirtualSpace Viewer session. */
	VSVIEWER_SESSION,

	/** Threads of a server end point (its worker). */
	SERVER_END_POINT,

	/** Threads of the web server's request pool. */
	WEB_SERVER
}
