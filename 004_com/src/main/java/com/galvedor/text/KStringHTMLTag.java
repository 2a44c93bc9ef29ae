package com.galvedor.text;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An HTML tag of an HTML {@link KString}: an opening tag with its attributes, a closing tag, or a self-closed
 * (SVG) tag. The tag name is one of the tag names that KStrings support; the IIZI tag <code>&lt;iz&gt;</code>
 * and the image tag <code>&lt;img&gt;</code> refer to properties and are created as
 * {@link KStringHTMLTextTableTag} and {@link KStringHTMLImageTag}.
 *
 * @param <T> the type of the property the tag refers to
 */
public class KStringHTMLTag<T> extends KStringTag<T>
{
	/**
	 * The tags that end a line in the plain text of an HTML KString.
	 */
	private static final Set<String> LINE_TAGS = Set.of("BR", "P", "DIV", "PRE", "LI", "DT", "DD", "TR", "UL", "OL", "DL", "TABLE",
			"CAPTION", "H1", "H2", "H3", "H4", "H5", "H6", "BLOCKQUOTE", "ADDRESS", "ARTICLE", "ASIDE", "DETAILS", "SUMMARY",
			"FIGCAPTION", "FIGURE", "FOOTER", "HEADER", "MAIN", "NAV", "SECTION", "HR");

	/**
	 * Creates a closing tag, e.g. <code>&lt;/b&gt;</code>.
	 *
	 * @param textPosition the position of the tag in the text of the KString
	 * @param tagIndex the index of the tag name in the supported tag names
	 */
	public KStringHTMLTag(int textPosition, int tagIndex)
	{
		super(textPosition);
		this.ordinal = tagIndex;
		this.isClosed = true;
		this.isSelfClosed = false;
		this.tagName = KString.TAG_NAMES[tagIndex].toLowerCase();
		this.attributes = null;
	}

	/**
	 * Creates an opening or self-closed tag.
	 *
	 * @param textPosition the position of the tag in the text of the KString
	 * @param tagIndex the index of the tag name in the supported tag names
	 * @param tagName the tag name as written in the source
	 * @param attributes the attributes, or <code>null</code>
	 * @param isSelfClosed true for a self-closed tag, <code>&lt;circle ... /&gt;</code>
	 * @param reference the reference of a reference tag, or <code>null</code>
	 */
	protected KStringHTMLTag(int textPosition, int tagIndex, String tagName, LinkedHashMap<String, String> attributes, boolean isSelfClosed,
			String reference)
	{
		super(textPosition, reference);
		this.ordinal = tagIndex;
		this.isClosed = false;
		this.isSelfClosed = isSelfClosed;
		this.tagName = tagName;
		this.attributes = (attributes != null && !attributes.isEmpty()) ? new LinkedHashMap<String, String>(attributes) : null;
	}

	/**
	 * Creates the tag for an opening or self-closed tag of the source of an HTML KString.
	 *
	 * @param textPosition the position of the tag in the text of the KString
	 * @param tagIndex the index of the tag name in the supported tag names
	 * @param attributes the attributes (names in lower case), or <code>null</code>
	 * @param inputString the source of the KString
	 * @param tagNamePosition the position of the tag name in the source
	 * @param isSelfClosed true for a self-closed tag
	 * @param forEditor true when the KString is created for the HTML editor, where the <code>&lt;iz&gt;</code>
	 *        tags are <code>&lt;input&gt;</code> elements
	 * @return the tag
	 */
	public static KStringHTMLTag<?> create(int textPosition, int tagIndex, LinkedHashMap<String, String> attributes, String inputString,
			int tagNamePosition, boolean isSelfClosed, boolean forEditor)
	{
		String upperName = KString.TAG_NAMES[tagIndex];
		String tagName = upperName.toLowerCase();
		int end = tagNamePosition + upperName.length();
		if (inputString != null && tagNamePosition >= 0 && end <= inputString.length())
		{
			String sourceName = inputString.substring(tagNamePosition, end);
			if (sourceName.equalsIgnoreCase(upperName))
			{
				tagName = sourceName; // keeps the case of SVG tag names, e.g. linearGradient
			}
		}
		switch (upperName)
		{
			case "IMG":
			{
				return new KStringHTMLImageTag(textPosition, tagIndex, tagName, attributes);
			}
			case "IZ":
			{
				String reference = (attributes != null) ? attributes.get("tt") : null;
				if (reference != null)
				{
					if (forEditor)
					{
						// The value of the editor's <input> element is the resolved text, not part of the tag
						attributes = new LinkedHashMap<String, String>(attributes);
						attributes.remove("value");
						attributes.remove("readonly");
						attributes.remove("type");
					}
					return new KStringHTMLTextTableTag(textPosition, tagIndex, "iz", attributes, reference);
				}
				return new KStringHTMLTag<Object>(textPosition, tagIndex, "iz", attributes, false, null);
			}
			default:
			{
				return new KStringHTMLTag<Object>(textPosition, tagIndex, tagName, attributes, isSelfClosed, null);
			}
		}
	}

	/**
	 * @param name the attribute name (lower case)
	 * @return the attribute value (without character entities), <code>null</code> if the tag has no such
	 *         attribute
	 */
	public String getAttribute(String name)
	{
		return (attributes != null) ? attributes.get(name) : null;
	}

	@Override
	public String getHTMLTagText(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		return appendTag(builder, attributes).toString();
	}

	/**
	 * Appends the source of the tag with the given attributes.
	 *
	 * @param builder the builder
	 * @param tagAttributes the attributes to write, or <code>null</code>
	 * @return the builder
	 */
	protected StringBuilder appendTag(StringBuilder builder, Map<String, String> tagAttributes)
	{
		builder.append('<');
		if (isClosed)
		{
			return builder.append('/').append(tagName).append('>');
		}
		builder.append(tagName);
		if (tagAttributes != null)
		{
			for (Map.Entry<String, String> entry : tagAttributes.entrySet())
			{
				builder.append(' ').append(entry.getKey()).append("=\"").append(HTMLUtilities.escapeTagValueString(entry.getValue())).append('"');
			}
		}
		return builder.append(isSelfClosed ? "/>" : ">");
	}

	@Override
	public String getHTMLString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		return getHTMLTagText(builder, kstringInfoProvider);
	}

	/**
	 * Gets the source of the tag for the HTML editor of the designer.
	 *
	 * @param builder a builder that may be used (it is empty)
	 * @param kstringInfoProvider the context, or <code>null</code>
	 * @return the HTML of the tag for the editor
	 */
	public String getHTMLTagTextForEditor(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		return getHTMLTagText(builder, kstringInfoProvider);
	}

	@Override
	public String getPLAINString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		String upperName = KString.TAG_NAMES[ordinal];
		if (ordinal == KString.BR_TAG_INDEX || (isClosed && LINE_TAGS.contains(upperName)) || upperName.equals("HR"))
		{
			return "\n";
		}
		if (isClosed && (upperName.equals("TD") || upperName.equals("TH")))
		{
			return "\t";
		}
		return "";
	}

	@Override
	public String getPLAINTagText(StringBuilder builder)
	{
		return getHTMLTagText(builder, null);
	}

	@Override
	public boolean willLoseFormatting()
	{
		// A line break is kept as a new line
		return ordinal != KString.BR_TAG_INDEX;
	}

	@Override
	public KStringHTMLTag<T> clone()
	{
		@SuppressWarnings("unchecked")
		KStringHTMLTag<T> tag = (KStringHTMLTag<T>) super.clone();
		if (attributes != null)
		{
			tag.attributes = new LinkedHashMap<String, String>(attributes);
		}
		return tag;
	}

	/**
	 * The index of the tag name in the supported tag names.
	 */
	public final int ordinal;

	/**
	 * True for a closing tag, <code>&lt;/b&gt;</code>.
	 */
	public final boolean isClosed;

	private final boolean isSelfClosed;
	private final String tagName;
	private LinkedHashMap<String, String> attributes;
}
