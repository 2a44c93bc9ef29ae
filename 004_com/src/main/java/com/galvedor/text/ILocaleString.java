package com.galvedor.text;

import com.galvedor.LocaleInfo;

/**
 * A locale context, typically a client session: its locale, the context in which KString tags are resolved and
 * the translations of the application's locale texts into its language.
 */
public interface ILocaleString
{
	/**
	 * @return the locale of the context
	 */
	LocaleInfo getLocale();

	/**
	 * @return the context in which KString tags are resolved
	 */
	IKStringInfoProvider getKStringInfoProvider();

	/**
	 * Gets the translation of a locale text into the language of the context.
	 *
	 * @param id the ID of the text, e.g. <code>"srv.ClientAppSessionDisposed"</code>
	 * @param failOnEmptyTranslation true to get <code>null</code> (instead of an empty KString) when the
	 *        translation is empty
	 * @return the translated text, <code>null</code> if there is no translation
	 */
	KString getLocaleKString(String id, boolean failOnEmptyTranslation);
}
