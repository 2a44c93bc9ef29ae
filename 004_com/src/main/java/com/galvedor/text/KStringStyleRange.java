package com.galvedor.text;

import java.util.Objects;

/**
 * A range of the source of a {@link KString} with the style it is shown in by an editor: the kinds of range
 * are those that the parser marks (text, character entity, tag delimiter, attribute name and value, error).
 */
public final class KStringStyleRange
{
	/**
	 * The kinds of source range.
	 */
	public enum Style
	{
		TEXT, ENTITY, TAG_DELIMITER, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, ERROR
	}

	/**
	 * The style of the range.
	 */
	public final Style style;

	/**
	 * The position of the first character of the range in the source.
	 */
	public final int start;

	/**
	 * The number of characters of the range.
	 */
	public final int length;

	/**
	 * @param style the style of the range
	 * @param start the position of the first character in the source
	 * @param length the number of characters
	 * @throws IllegalArgumentException if <code>start</code> or <code>length</code> is negative
	 */
	public KStringStyleRange(Style style, int start, int length)
	{
		if (start < 0 || length < 0)
		{
			throw new IllegalArgumentException("Invalid range: start=" + start + ", length=" + length);
		}
		this.style = Objects.requireNonNull(style, "style");
		this.start = start;
		this.length = length;
	}

	@Override
	public String toString()
	{
		return "KStringStyleRange[" + style + "," + start + "," + length + "]";
	}
}
