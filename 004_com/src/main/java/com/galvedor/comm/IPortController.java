package com.galvedor.comm;

/**
 * Controls the connector of one web server port. The methods taking an <code>apply</code> flag
 * check whether the operation is possible in the current state and, when <code>apply</code> is
 * true, perform it.
 */
public interface IPortController {

	/**
	 * @return the runtime configuration of the port
	 */
	public PortConfig getConfiguration();

	/**
	 * @return the current state of the port's connector
	 */
	public com.galvedor.jetty.State getState();

	/**
	 * Starts the connector.
	 *
	 * @param apply true to start it, false to only check that it can be started
	 * @return null on success, otherwise a message telling why it cannot or failed to start
	 */
	public String start(boolean apply);

	/**
	 * Opens the connector's listening socket.
	 *
	 * @param apply true to open it, false to only check that it can be opened
	 * @return null on success, otherwise a message telling why it cannot or failed to open
	 */
	public String open(boolean apply);

	/**
	 * Closes the connector's listening socket.
	 *
	 * @param apply true to close it, false to only check that it can be closed
	 * @return null on success, otherwise a message telling why it cannot be closed
	 */
	public String close(boolean apply);

	/**
	 * Stops the connector.
	 *
	 * @param apply true to stop it, false to only check that it can be stopped
	 * @return null on success, otherwise a message telling why it cannot or failed to stop
	 */
	public String stop(boolean apply);

	/**
	 * Restarts the connector, reloading its configuration (for example a renewed server identity).
	 */
	public void restart();

	/**
	 * Stops the connector and removes it from its server.
	 */
	public void dispose();
}
