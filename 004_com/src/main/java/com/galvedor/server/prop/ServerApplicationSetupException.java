package com.galvedor.server.prop;

/**
 * Thrown when a server plug-in fails to set up an application being loaded, which stops the load.
 */
public class ServerApplicationSetupException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public ServerApplicationSetupException(String message) {
		super(message);
	}

	/**
	 * @param message the description of the failure
	 * @param cause the cause of the failure
	 */
	public ServerApplicationSetupException(String message, Throwable cause) {
		super(message, cause);
	}
}
