/*
 * A Jetty server connector that carries the PortConfig it was created for, so servlets reach the
 * port settings through IServerConnector from the connector that accepted a request.
 */
package com.galvedor.jetty;

import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.PortConfig;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

class PortServerConnector extends ServerConnector implements IServerConnector
{
	private final PortConfig portConfig;

	PortServerConnector(PortConfig portConfig, Server server, ConnectionFactory... factories)
	{
		super(server, factories);
		this.portConfig = portConfig;
	}

	@Override
	public PortConfig getPortConfig()
	{
		return portConfig;
	}
}
