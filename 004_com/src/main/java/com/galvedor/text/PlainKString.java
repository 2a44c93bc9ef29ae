package com.galvedor.text;

/**
 * A plain text {@link KString}: a text without HTML, that may contain <code>{tt="table/key"}</code> and
 * <code>{vs="space/field"}</code> tags when tag processing is used.
 */
public class PlainKString extends KString
{
	/**
	 * @param text the text (the source with the tags when <code>useTags</code> is true)
	 * @param useTags true to parse the <code>{...}</code> tags of the text, <code>"{{"</code> being a
	 *        <code>'{'</code> character
	 * @throws KStringException if the tags cannot be parsed
	 */
	public PlainKString(String text, boolean useTags) throws KStringException
	{
		super(Type.PLAIN, text, useTags);
	}

	@Override
	public PlainKString toPlainKString()
	{
		return this;
	}

	@Override
	public PlainKString clone()
	{
		return (PlainKString) super.clone();
	}
}
