package com.galvedor.text;

/**
 * Thrown when the source of a {@link KString} cannot be parsed. It is an {@link IllegalArgumentException},
 * which the <code>KString</code> constructors turn into a {@link KStringException}.
 */
public class KStringParseException extends IllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The parsed source.
	 */
	private final String inputString;

	/**
	 * The position of the error in the source.
	 */
	private final int position;

	/**
	 * @param message the description of the error
	 * @param inputString the parsed source
	 * @param position the position of the error in the source
	 */
	public KStringParseException(String message, String inputString, int position)
	{
		super(message + " at position " + position);
		this.inputString = inputString;
		this.position = position;
	}

	/**
	 * @return the parsed source
	 */
	public String getInputString()
	{
		return inputString;
	}

	/**
	 * @return the position of the error in the source
	 */
	public int getPosition()
	{
		return position;
	}
}
