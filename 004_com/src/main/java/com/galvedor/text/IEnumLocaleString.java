package com.galvedor.text;

/**
 * A locale text, typically a constant of an enum of the texts of a module: an ID in the application's text
 * tables and an English fallback text, used when the text has no translation for the language of the session.
 */
public interface IEnumLocaleString
{
	/**
	 * @return the ID of the text in the text tables, e.g. <code>"srv.ClientAppSessionDisposed"</code>
	 */
	String getID();

	/**
	 * @return the text used when there is no translation, in English
	 */
	String getFallback();

	/**
	 * Gets the text translated for a locale context.
	 *
	 * @param localeProvider the locale context, e.g. a client or application session, or <code>null</code> for the
	 *        fallback
	 * @return the text
	 */
	default String asString(ILocaleString localeProvider)
	{
		if (localeProvider != null)
		{
			KString kstring = localeProvider.getLocaleKString(getID(), true);
			if (kstring != null)
			{
				return kstring.getPLAINString(localeProvider.getKStringInfoProvider());
			}
		}
		return getFallback();
	}
}
