package com.galvedor.text;

import com.galvedor.event.RefreshEvent;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;

import java.util.LinkedHashMap;

/**
 * The text table tag of a plain {@link KString}: <code>{tt="table/key"}</code>. It is replaced by the text of the
 * entry <code>key</code> of the text table <code>table</code>, in the target language of the context when the
 * text table has a table derived for that language.
 */
public class KStringPLAINTextTableTag extends KStringPLAINTag<KStringProp>
{
	/**
	 * @param reference the reference of the text table entry, e.g. <code>"texts/title"</code>
	 * @param inputString the source of the KString holding the tag
	 * @param textPosition the position of the tag in the text of the KString
	 * @param attributes the attributes of the tag
	 */
	public KStringPLAINTextTableTag(String reference, String inputString, int textPosition, LinkedHashMap<?, ?> attributes)
	{
		super("tt", reference, textPosition, attributes);
	}

	@Override
	public Class<KStringProp> getReferenceClass()
	{
		return KStringProp.class;
	}

	@Override
	public String getPLAINString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		KString kstring = getTextTableKString(this, kstringInfoProvider);
		if (kstring == null)
		{
			return getUnresolvedText();
		}
		return kstring.getPLAINString(kstringInfoProvider);
	}

	@Override
	public boolean isRefreshRequired(RefreshEvent refreshEvent)
	{
		return isLanguageRefresh(refreshEvent);
	}

	/**
	 * Tells if an event is a change of the language, that changes the texts of the text table tags.
	 *
	 * @param refreshEvent the event
	 * @return true for a language change
	 */
	static boolean isLanguageRefresh(RefreshEvent refreshEvent)
	{
		return refreshEvent != null && refreshEvent.getType() == RefreshEvent.Type.LanguageCode;
	}

	/**
	 * Gets the KString of the text table entry a text table tag refers to, taken from the text table derived
	 * for the target language of the context when there is one.
	 *
	 * @param tag the tag
	 * @param kstringInfoProvider the context, or <code>null</code>
	 * @return the KString, <code>null</code> if the entry is not found
	 */
	static KString getTextTableKString(KStringTag<KStringProp> tag, IKStringInfoProvider kstringInfoProvider)
	{
		KStringProp prop = tag.getTarget(kstringInfoProvider);
		if (prop == null)
		{
			return null;
		}
		String languageCode = (kstringInfoProvider != null) ? kstringInfoProvider.getTargetLanguageCode() : null;
		PropCnr parent = prop.getParent();
		if (languageCode != null && parent instanceof TextTable)
		{
			KStringProp languageProp = ((TextTable) parent).getKStringProp(prop.getPropName(), languageCode);
			if (languageProp != null)
			{
				prop = languageProp;
			}
		}
		return prop.getKString();
	}
}
