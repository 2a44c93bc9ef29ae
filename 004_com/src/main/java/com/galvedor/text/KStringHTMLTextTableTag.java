package com.galvedor.text;

import com.galvedor.event.RefreshEvent;
import com.galvedor.prop.KStringProp;

import java.util.LinkedHashMap;

/**
 * The text table tag of an HTML {@link KString}: <code>&lt;iz tt="table/key"&gt;</code>. It is replaced by the
 * text of the entry <code>key</code> of the text table <code>table</code>, in the target language of the context
 * when the text table has a table derived for that language. In the HTML editor of the designer the tag is an
 * <code>&lt;input&gt;</code> element showing the text.
 */
public class KStringHTMLTextTableTag extends KStringHTMLTag<KStringProp>
{
	/**
	 * @param textPosition the position of the tag in the text of the KString
	 * @param tagIndex the index of the tag name in the supported tag names
	 * @param tagName the tag name
	 * @param attributes the attributes, with the reference in <code>tt</code>
	 * @param reference the reference of the text table entry
	 */
	KStringHTMLTextTableTag(int textPosition, int tagIndex, String tagName, LinkedHashMap<String, String> attributes, String reference)
	{
		super(textPosition, tagIndex, tagName, attributes, false, reference);
	}

	@Override
	public Class<KStringProp> getReferenceClass()
	{
		return KStringProp.class;
	}

	@Override
	public String getHTMLTagText(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		return builder.append("<iz tt=\"").append(HTMLUtilities.escapeTagValueString(getReference())).append("\">").toString();
	}

	@Override
	public String getHTMLString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		KString kstring = KStringPLAINTextTableTag.getTextTableKString(this, kstringInfoProvider);
		if (kstring == null)
		{
			return HTMLUtilities.escapeString("{tt=?'" + getReference() + "'?}", true);
		}
		return kstring.getHTMLString(kstringInfoProvider);
	}

	@Override
	public String getHTMLTagTextForEditor(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		return builder.append("<input type=\"button\" tt=\"").append(HTMLUtilities.escapeTagValueString(getReference()))
				.append("\" value=\"").append(HTMLUtilities.escapeTagValueString(getPLAINString(new StringBuilder(), kstringInfoProvider)))
				.append("\" readonly>").toString();
	}

	@Override
	public String getPLAINString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		KString kstring = KStringPLAINTextTableTag.getTextTableKString(this, kstringInfoProvider);
		if (kstring == null)
		{
			return "{tt=?'" + getReference() + "'?}";
		}
		return kstring.getPLAINString(kstringInfoProvider);
	}

	@Override
	public boolean isRefreshRequired(RefreshEvent refreshEvent)
	{
		return KStringPLAINTextTableTag.isLanguageRefresh(refreshEvent);
	}

	@Override
	public boolean willLoseFormatting()
	{
		return false;
	}
}
