package com.galvedor.text;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.event.RefreshEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;

import java.util.LinkedHashMap;

/**
 * The virtual space tag of a plain {@link KString}: <code>{vs="space/field"}</code>. It is replaced by the value
 * of the virtual space field as a string; in a client session the field of the session's virtualized virtual
 * space is used.
 */
public class KStringPLAINVirtualSpaceTag extends KStringPLAINTag<VSField>
{
	/**
	 * @param reference the reference of the virtual space field
	 * @param inputString the source of the KString holding the tag
	 * @param textPosition the position of the tag in the text of the KString
	 * @param attributes the attributes of the tag
	 */
	public KStringPLAINVirtualSpaceTag(String reference, String inputString, int textPosition, LinkedHashMap<?, ?> attributes)
	{
		super("vs", reference, textPosition, attributes);
	}

	@Override
	public Class<VSField> getReferenceClass()
	{
		return VSField.class;
	}

	@Override
	public String getPLAINString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider)
	{
		VSField field = null;
		IClientSessionGyro session = IClientSessionGyro.getSessionInstance();
		String reference = getReference();
		if (session != null && reference != null && !reference.isEmpty())
		{
			GProp<?> prop = session.getVirtualizedPropFromReference(reference);
			if (prop instanceof VSField)
			{
				field = (VSField) prop;
			}
		}
		if (field == null)
		{
			field = getTarget(kstringInfoProvider);
		}
		if (field == null)
		{
			return getUnresolvedText();
		}
		String languageCode = (kstringInfoProvider != null) ? kstringInfoProvider.getTargetLanguageCode() : null;
		try
		{
			String value = field.get_String((languageCode != null) ? LocaleInfo.getLocaleInfo(languageCode) : null, true, null);
			return (value != null) ? value : "";
		}
		catch (ValueConversionException e)
		{
			ILog.WARNING(getClass(), "Failed converting the value of a virtual space tag", reference, e);
			return getUnresolvedText();
		}
	}

	@Override
	public boolean isRefreshRequired(RefreshEvent refreshEvent)
	{
		// The value is formatted for the language
		return KStringPLAINTextTableTag.isLanguageRefresh(refreshEvent);
	}
}
