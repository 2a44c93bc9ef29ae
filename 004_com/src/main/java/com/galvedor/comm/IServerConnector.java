package com.galvedor.comm;

/**
 * A web server connector serving one configured port; lets request handlers find the
 * configuration of the port a request came in on.
 */
public interface IServerConnector {

	/**
	 * @return the runtime configuration of the connector's port
	 */
	public PortConfig getPortConfig();
}
