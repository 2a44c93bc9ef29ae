package com.galvedor.comm;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Runtime configuration of one port of the web server, as used by its connector.
 */
public class PortConfig {

	/** The controller of the port's connector, or null if the port is not controlled. */
	public final IPortController controller;

	/** The bind address, or null to listen on all addresses. */
	public final String bind;

	/** The local listening port. */
	public final int port;

	/** True if the local port is an HTTPS port. */
	public final boolean isHTTPS;

	/** True if the port is plain HTTP locally but reached by clients through a front-end that secures it (HTTPS). */
	public final boolean isFrontEndSecured;

	/** True if clients reach the port through a secure connection, i.e. {@link #isHTTPS} or {@link #isFrontEndSecured}. */
	public final boolean isSecured;

	/** The port clients use when it differs from the local port (NAT, front-end), or 0 if none is configured. */
	public final int externalPort;

	/**
	 * Creates a port configuration.
	 *
	 * @param controller the controller of the port's connector, may be null
	 * @param bind the bind address, or null (or empty) to listen on all addresses
	 * @param port the local listening port
	 * @param isHTTPS true for an HTTPS port
	 * @param isFrontEndSecured true if a front-end secures the plain HTTP port
	 * @param externalPort the port clients use, 0 or less if it is the local port (or 443 for a front-end secured port)
	 */
	public PortConfig(IPortController controller, String bind, int port, boolean isHTTPS, boolean isFrontEndSecured, int externalPort) {
		this.controller = controller;
		this.bind = bind == null || bind.isEmpty() ? null : bind;
		this.port = port;
		this.isHTTPS = isHTTPS;
		this.isFrontEndSecured = isFrontEndSecured;
		this.isSecured = isHTTPS || isFrontEndSecured;
		this.externalPort = externalPort > 0 ? externalPort : 0;
	}

	/**
	 * @return the port as seen by the clients
	 */
	private int getRemotePort() {
		if (externalPort > 0)
			return externalPort;
		if (isFrontEndSecured && !isHTTPS)
			return 443;
		return port;
	}

	/**
	 * Gets the server name and port of a request as seen by the client, i.e. with the external port
	 * of this configuration.
	 *
	 * @param request the request
	 * @param omitDefaultPort true to leave out the port when it is the default port of the scheme
	 *            the client uses (443 for HTTPS, 80 for HTTP), false to always append it
	 * @return <code>host:port</code> or <code>host</code>; an IPv6 address is put in brackets
	 */
	public String getRemoteServerNameAndPort(HttpServletRequest request, boolean omitDefaultPort) {
		String host = request.getServerName();
		if (host.indexOf(':') >= 0 && !host.startsWith("["))
			host = '[' + host + ']';
		int remotePort = getRemotePort();
		if (omitDefaultPort && remotePort == (isSecured ? 443 : 80))
			return host;
		return host + ':' + remotePort;
	}

	/**
	 * Gets the scheme, server name and port of a request as seen by the client.
	 *
	 * @param request the request
	 * @return <code>https://host[:port]</code> or <code>http://host[:port]</code>, the port being left out when it is the default one
	 */
	public String getRemoteProtocolServerNameAndPort(HttpServletRequest request) {
		return (isSecured ? "https://" : "http://") + getRemoteServerNameAndPort(request, true);
	}

	/**
	 * Restarts the connector of the port, for example to load a renewed server identity.
	 */
	public void restartConnector() {
		IPortController portController = controller;
		if (portController != null)
			portController.restart();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(isHTTPS ? "HTTPS " : "HTTP ").append(port);
		if (bind != null)
			sb.append(", bind ").append(bind);
		if (isFrontEndSecured)
			sb.append(", front-end secured");
		if (externalPort > 0)
			sb.append(", external port ").append(externalPort);
		return sb.toString();
	}
}
