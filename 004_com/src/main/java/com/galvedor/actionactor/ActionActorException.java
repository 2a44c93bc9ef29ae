package com.galvedor.actionactor;

/**
 * Thrown when an action actor cannot create or run the process node of a VS action, e.g. when the Java actor
 * class cannot be instantiated.
 */
public class ActionActorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason of the failure
	 */
	public ActionActorException(String message) {
		super(message);
	}

	/**
	 * @param message the reason of the failure
	 * @param cause   the exception that caused the failure
	 */
	public ActionActorException(String message, Throwable cause) {
		super(message, cause);
	}
}
