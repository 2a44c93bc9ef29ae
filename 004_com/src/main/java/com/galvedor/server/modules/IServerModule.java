package com.galvedor.server.modules;

import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;

/**
 * A server module loaded with the <code>-module</code> option of the production server.
 *
 * @param <T> the type of the objects the end point constructor of the module handles
 */
public interface IServerModule<T> {

	/**
	 * @return the name of the module
	 */
	public String getModuleName();

	/**
	 * @return the description of the module
	 */
	public String getModuleDescripion();

	/**
	 * Initializes the module when it is added to the server.
	 *
	 * @param server the server
	 * @return the end point constructor of the module to register, or null if the module has no end points
	 * @throws Exception when the module cannot be initialized
	 */
	public IEndPointConstructor<T> initialize(IServer server) throws Exception;

	/**
	 * Called when the server has started and is ready to serve requests.
	 *
	 * @param server the server
	 */
	public void onServerReady(IServer server);

	/**
	 * Disposes the module when it is removed or the server is disposed.
	 */
	public void dispose();

	/**
	 * Offers a command line option unknown to the server to the module.
	 *
	 * @param args all arguments of the command line
	 * @param option the option
	 * @param index the index of the first parameter of the option in <code>args</code>
	 * @return the number of parameters consumed (at least 1 when the option is taken), or 0 if the option is unknown
	 */
	public default int processServerArg(String[] args, String option, int index) {
		return 0;
	}
}
