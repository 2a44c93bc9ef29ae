package com.galvedor.text;

/**
 * Static helper methods to escape texts for HTML and to replace HTML character entities.
 */
public class HTMLUtilities
{
	protected HTMLUtilities()
	{
	}

	/**
	 * Escapes a text for the content of an HTML element: <code>&amp;</code>, <code>&lt;</code> and
	 * <code>&gt;</code> are replaced by their character entities, and non-breaking spaces by
	 * <code>&amp;nbsp;</code>.
	 * <p>
	 * With <code>plainText</code>, the text is a plain text whose layout is kept when it is shown as HTML:
	 * line breaks (<code>\n</code>, <code>\r\n</code> or <code>\r</code>) become <code>&lt;br&gt;</code>,
	 * spaces that HTML would collapse (those following a space or starting a line) become
	 * <code>&amp;nbsp;</code>, and double quotes are escaped too, so that the result may also be used
	 * in a double-quoted attribute value.
	 *
	 * @param text the text
	 * @param plainText true for a plain text, false for the text of HTML (whose white space is already
	 * HTML white space, e.g. in a <code>&lt;pre&gt;</code> element)
	 * @return the escaped text
	 */
	public static String escapeString(String text, boolean plainText)
	{
		StringBuilder builder = new StringBuilder(text.length() + 16);
		appendEscaped(builder, text, plainText);
		return builder.toString();
	}

	/**
	 * Escapes a text for an attribute value (quoted with double or single quotes): <code>&amp;</code>,
	 * <code>&lt;</code>, <code>&gt;</code>, <code>"</code> and <code>'</code> are replaced by character
	 * references. Also used for texts inserted in HTML pages.
	 *
	 * @param value the value
	 * @return the escaped value
	 */
	public static String escapeTagValueString(String value)
	{
		StringBuilder builder = null;
		for (int i = 0, n = value.length(); i < n; i++)
		{
			char ch = value.charAt(i);
			String replacement;
			switch (ch)
			{
				case '&':
					replacement = "&amp;";
					break;
				case '<':
					replacement = "&lt;";
					break;
				case '>':
					replacement = "&gt;";
					break;
				case '"':
					replacement = "&quot;";
					break;
				case '\'':
					replacement = "&#39;";
					break;
				default:
					if (builder != null)
					{
						builder.append(ch);
					}
					continue;
			}
			if (builder == null)
			{
				builder = new StringBuilder(n + 16).append(value, 0, i);
			}
			builder.append(replacement);
		}
		return (builder != null) ? builder.toString() : value;
	}

	/**
	 * Escapes, in place, the HTML text of a builder in which the positions of tags are marked with
	 * <code>'\0'</code> characters: the text is escaped as {@link #escapeString(String, boolean)
	 * escapeString(text, false)} does, and the marks are kept.
	 *
	 * @param builder the marked text
	 */
	public static void escapeMarkedText(StringBuilder builder)
	{
		String text = builder.toString();
		builder.setLength(0);
		appendEscaped(builder, text, false);
	}

	/**
	 * Escapes, in place, the HTML text of a builder in which the positions of tags are marked with
	 * <code>'\0'</code> characters, for debug output: as {@link #escapeMarkedText(StringBuilder)}, and the
	 * characters that would not be visible are shown: line feeds, carriage returns and tabs as
	 * <code>\n</code>, <code>\r</code> and <code>\t</code>, other control characters as
	 * <code>&#92;u<i>XXXX</i></code>.
	 *
	 * @param builder the marked text
	 */
	public static void escapeMarkedDebugText(StringBuilder builder)
	{
		String text = builder.toString();
		builder.setLength(0);
		StringBuilder escaped = new StringBuilder(text.length() + 16);
		appendEscaped(escaped, text, false);
		for (int i = 0, n = escaped.length(); i < n; i++)
		{
			char ch = escaped.charAt(i);
			if (ch >= ' ' || ch == '\0')
			{
				builder.append(ch);
			}
			else if (ch == '\n')
			{
				builder.append("\\n");
			}
			else if (ch == '\r')
			{
				builder.append("\\r");
			}
			else if (ch == '\t')
			{
				builder.append("\\t");
			}
			else
			{
				builder.append(String.format("\\u%04X", (int) ch));
			}
		}
	}

	/**
	 * Replaces the character references of a text, e.g. of an attribute value, by their characters:
	 * the named ones of HTML 4 / XHTML 1.0 (<code>&amp;amp;</code>, <code>&amp;eacute;</code>,
	 * <code>&amp;euro;</code>...) and the numeric ones (<code>&amp;#233;</code>,
	 * <code>&amp;#xE9;</code>). Unknown or malformed references are kept as they are.
	 *
	 * @param text the text
	 * @return the text with the references replaced
	 */
	public static String replaceCharacterEntities(String text)
	{
		int amp = text.indexOf('&');
		if (amp < 0)
		{
			return text;
		}
		int length = text.length();
		StringBuilder builder = new StringBuilder(length);
		int start = 0;
		while (amp >= 0)
		{
			int semicolon = text.indexOf(';', amp + 1);
			if (semicolon < 0)
			{
				break;
			}
			String replacement = resolveReference(text.substring(amp + 1, semicolon));
			if (replacement != null)
			{
				builder.append(text, start, amp).append(replacement);
				start = semicolon + 1;
				amp = text.indexOf('&', start);
			}
			else
			{
				amp = text.indexOf('&', amp + 1);
			}
		}
		return builder.append(text, start, length).toString();
	}

	/** Returns the characters of a reference name (between '&amp;' and ';'), or null if it is not valid. */
	private static String resolveReference(String name)
	{
		if (name.length() > 1 && name.charAt(0) == '#')
		{
			int radix = 10;
			int digitsStart = 1;
			char ch = name.charAt(1);
			if (ch == 'x' || ch == 'X')
			{
				radix = 16;
				digitsStart = 2;
			}
			if (digitsStart >= name.length() || name.length() - digitsStart > 8)
			{
				return null;
			}
			int codePoint = 0;
			for (int i = digitsStart; i < name.length(); i++)
			{
				int digit = Character.digit(name.charAt(i), radix);
				if (digit < 0)
				{
					return null;
				}
				codePoint = codePoint * radix + digit;
			}
			if (!Character.isValidCodePoint(codePoint) || (codePoint >= 0xD800 && codePoint <= 0xDFFF))
			{
				return null;
			}
			return new String(Character.toChars(codePoint));
		}
		return HTMLCharacterEntities.getChars(name);
	}

	/** Appends the escaped text; '\0' tag marks are kept as they are. */
	private static void appendEscaped(StringBuilder builder, String text, boolean plainText)
	{
		boolean lineStart = true;
		for (int i = 0, n = text.length(); i < n; i++)
		{
			char ch = text.charAt(i);
			switch (ch)
			{
				case '&':
					builder.append("&amp;");
					break;
				case '<':
					builder.append("&lt;");
					break;
				case '>':
					builder.append("&gt;");
					break;
				case '\u00a0':
					builder.append("&nbsp;");
					break;
				case '"':
					builder.append(plainText ? "&quot;" : "\"");
					break;
				case '\r':
				case '\n':
					if (plainText)
					{
						if (ch == '\r' && i + 1 < n && text.charAt(i + 1) == '\n')
						{
							i++;
						}
						builder.append("<br>");
						lineStart = true;
						continue;
					}
					builder.append(ch);
					break;
				case ' ':
					if (plainText && (lineStart || text.charAt(i - 1) == ' '))
					{
						builder.append("&nbsp;");
					}
					else
					{
						builder.append(ch);
					}
					break;
				default:
					builder.append(ch);
					break;
			}
			lineStart = false;
		}
	}
}
