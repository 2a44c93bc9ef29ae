package com.galvedor.app;

/**
 * Thrown when an application cannot be built, e.g. when its definition contains errors. The message describes
 * the failure for the user.
 */
public class BuildException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public BuildException(String message) {
		super(message);
	}
}
