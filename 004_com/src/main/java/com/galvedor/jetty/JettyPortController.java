/*
 * Wraps one Jetty ServerConnector so a port can be started, opened, closed, stopped, restarted and
 * removed through IPortController. Each action first checks the connector's current state and
 * returns a message explaining why it cannot proceed, or null when it did proceed or, with apply
 * false, would proceed; this lets a caller validate an action without changing anything. The
 * connector, its configuration and the restart action are not set by the constructor, and every
 * method treats a null connector as uninitialized.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.IWebServerPortConfig;

import java.io.IOException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Controls a Jetty {@linkplain ServerConnector}'s state.
 */
class JettyPortController implements IPortController
{
	private final Server server;
	final IWebServerPortConfig portConfigSource;
	ServerConnector connector;
	PortConfig configuration;
	Runnable restartAction;
	private final String portDescription;

	JettyPortController(Server server, IWebServerPortConfig portConfigSource)
	{
		this.server = server;
		this.portConfigSource = portConfigSource;
		this.portDescription = portConfigSource.getPortDescription();
	}

	@Override
	public PortConfig getConfiguration()
	{
		return configuration;
	}

	@Override
	public State getState()
	{
		// The field is read once into a local so every check and the final call see the same
		// connector.
		ServerConnector sc = connector;
		if (sc == null)
			return State.UNINITIALIZED;

		// Order matters because Jetty's flags overlap: failure wins over everything, a started
		// connector that is open reports OPEN rather than STARTED, and CLOSED is returned only
		// when none of the flags hold.
		if (sc.isFailed())
			return State.FAILED;

		if (sc.isOpen())
			return State.OPEN;

		if (sc.isStarting())
			return State.STARTING;

		if (sc.isStopping())
			return State.STOPPING;

		if (sc.isStopped())
			return State.STOPPED;

		if (sc.isStarted())
			return State.STARTED;

		return State.CLOSED;
	}
	/**
	 * Calls {@link ServerConnector#start()} if {@code apply} is {@code true}, otherwise only the state is checked.
	 */
	@Override
	public String start(boolean apply)
	{
		ServerConnector sc = connector;
		if (sc == null)
			return "Connector " + portDescription + " not initialized";

		if (sc.isStarting())
			return "Cannot start connector " + portDescription + ", currently in starting state";
		if (sc.isStarted())
			return "Cannot start connector " + portDescription + ", already started";

		try
		{
			if (apply)
				sc.start();
		}
		catch (Exception e)
		{
			String msg = "Failed starting connector " + portDescription;
			ILog.SEVERE(getClass(), msg, e);
			return msg + ": " + e.getMessage();
		}
		// Null here means the start happened or, with apply false, that the state checks passed.
		return null;
	}

	@Override
	public String open(boolean apply)
	{
		ServerConnector sc = connector;
		if (sc == null)
			return "Connector " + portDescription + " is not initialized";
		// Only an already open connector is refused; opening is attempted in any lifecycle state.
		if (sc.isOpen())
			return "Connector " + portDescription + " is already open";

		try
		{
			if (apply)
				sc.open();
		}
		catch (IOException e)
		{
			String msg = "Failed opening connector " + portDescription;
			ILog.SEVERE(getClass(), msg, e);
			return msg + ": " + e.getMessage();
		}
		return null;
	}

	@Override
	public String close(boolean apply)
	{
		ServerConnector sc = connector;
		if (sc == null)
			return "Connector " + portDescription + " not initialized";

		if (!sc.isOpen())
			return "Connector " + portDescription + " is not open";

		if (apply)
			connector.close();
		return null;
	}

	@Override
	public void restart()
	{
		if (restartAction != null)
			restartAction.run();
		else
			ILog.WARNING(getClass(), "The connector " + portDescription + " does not support restarting");
	}

	@Override
	public String stop(boolean apply)
	{
		ServerConnector sc = connector;
		if (sc == null)
			return "Connector " + portDescription + " not initialized";

		if (sc.isStopping())
			return "Cannot stop connector " + portDescription + ", currently in stopping state";
		if (sc.isStopped())
			return "Cannot stop connector " + portDescription + ", already stopped";

		try
		{
			if (apply)
				sc.stop();
		}
		catch (Exception e)
		{
			String msg = "Failed stopping connector " + portDescription;
			ILog.SEVERE(getClass(), msg, e);
			return msg + ": " + e.getMessage();
		}
		return null;
	}

	@Override
	public void dispose()
	{
		ServerConnector sc = connector;
		if (sc != null)
		{
			// The connector is stopped only if running, and it is removed from the server even
			// when stopping fails, because that exception is only logged.
			if (sc.isRunning())
				try
				{
					sc.stop();
				}
				catch (Exception e)
				{
					String msg = "Failed stopping connector " + portDescription;
					ILog.SEVERE(getClass(), msg, e);
				}
			server.removeConnector(sc);
		}
	}
}
