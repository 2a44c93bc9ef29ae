package com.galvedor.app;

/**
 * Thrown when the build of an application is canceled through its progress monitor; the build stops without
 * reporting an error.
 */
public class CancelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception for a canceled build.
	 */
	public CancelException() {
		super("Canceled");
	}
}
