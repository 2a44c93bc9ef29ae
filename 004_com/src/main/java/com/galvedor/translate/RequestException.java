package com.galvedor.translate;

import java.io.IOException;

/**
 * Thrown when a request to a translation service fails: the service replied with an error status,
 * the connection failed or the reply is not in the expected format.
 */
public class RequestException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public RequestException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause of the failure
	 */
	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
