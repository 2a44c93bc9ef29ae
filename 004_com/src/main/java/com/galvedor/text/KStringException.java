package com.galvedor.text;

/**
 * Thrown when a {@link KString} cannot be created or formatted, e.g. for an invalid HTML or plain text string.
 */
public class KStringException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public KStringException(String message)
	{
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the parse failure
	 */
	public KStringException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
