package com.galvedor.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tag of a plain {@link KString}: <code>{name=value attribute=value ...}</code>, e.g.
 * <code>{tt="texts/title"}</code>. The first attribute names the tag and holds its reference; the value of an
 * attribute is quoted with <code>"</code> or <code>'</code> (a doubled quote is a quote character) or unquoted.
 */
public abstract class KStringPLAINTag<T> extends KStringTag<T>
{
	/**
	 * @param tagName the tag name (the name of the first attribute), e.g. <code>"tt"</code>
	 * @param reference the value of the first attribute
	 * @param textPosition the position of the tag in the text of the KString
	 * @param attributes all the attributes of the tag (the first one included), or <code>null</code>
	 */
	protected KStringPLAINTag(String tagName, String reference, int textPosition, LinkedHashMap<?, ?> attributes)
	{
		super(textPosition, reference);
		this.tagName = tagName;
		this.attributes = new LinkedHashMap<String, String>();
		if (attributes != null)
		{
			for (Map.Entry<?, ?> entry : attributes.entrySet())
			{
				this.attributes.put(String.valueOf(entry.getKey()), (entry.getValue() != null) ? entry.getValue().toString() : "");
			}
		}
	}

	@Override
	public String getPLAINTagText(StringBuilder builder)
	{
		builder.append('{').append(tagName).append('=');
		appendQuoted(builder, getReference());
		for (Map.Entry<String, String> entry : attributes.entrySet())
		{
			if (!entry.getKey().equals(tagName))
			{
				builder.append(' ').append(entry.getKey()).append('=');
				appendQuoted(builder, entry.getValue());
			}
		}
		return builder.append('}').toString();
	}

	private static void appendQuoted(StringBuilder builder, String value)
	{
		builder.append('"');
		if (value != null)
		{
			builder.append(value.replace("\"", "\"\""));
		}
		builder.append('"');
	}

	@Override
	public String getHTMLString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		return HTMLUtilities.escapeString(getPLAINString(builder, kstringInfoProvider), true);
	}

	@Override
	public String getHTMLTagText(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		return HTMLUtilities.escapeString(getPLAINTagText(builder), true);
	}

	/**
	 * Gets the text shown for a reference that is not found: <code>{name=?'reference'?}</code>.
	 *
	 * @return the text
	 */
	protected String getUnresolvedText()
	{
		return "{" + tagName + "=?'" + getReference() + "'?}";
	}

	@Override
	public KStringPLAINTag<T> clone()
	{
		@SuppressWarnings("unchecked")
		KStringPLAINTag<T> tag = (KStringPLAINTag<T>) super.clone();
		tag.attributes = new LinkedHashMap<String, String>(attributes);
		return tag;
	}

	private final String tagName;
	private LinkedHashMap<String, String> attributes;
}
