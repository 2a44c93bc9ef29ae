package com.galvedor.translate;

import com.galvedor.text.KString;

/**
 * A translation service (e.g. Google Translate, Azure Cognitive Services) as used by the framework: its
 * configuration state, the languages it handles and the translation of texts.
 * <p>
 * Language IDs are given as codes such as "en" or "fr" (any case); a <code>null</code> source language
 * means that the service detects it.
 */
public interface ITranslator {
	/**
	 * Gets the name of the service, e.g. "Google Translate".
	 *
	 * @return the name
	 */
	String getName();

	/**
	 * Tells whether the translator is configured (e.g. with its key) and can be used.
	 *
	 * @return null when ready, otherwise the reason why it is not
	 */
	String getReadyState();

	/**
	 * Forgets the configuration (e.g. the key) of the translator: it is no longer ready.
	 */
	void deconfigure();

	/**
	 * Asks the service for the languages it supports and keeps them; on failure a warning is logged
	 * and the languages known without the service are used.
	 */
	void updateSupportedLanguages();

	/**
	 * Gets the code that the service uses for a language.
	 *
	 * @param langID the language ID, any case
	 * @return the code of the service, or null if the language is not known
	 */
	String getLanguageCode(String langID);

	/**
	 * Tells whether the service handles a language.
	 *
	 * @param lang the language ID, any case
	 * @return true if the language is supported
	 */
	boolean isLanguageHandled(String lang);

	/**
	 * Gets the description of a language, e.g. "French".
	 *
	 * @param langCode the language code, or null for the detection of the source language
	 * @return the description ("&lt;auto-detect&gt;" for null, a text saying so for an unsupported language)
	 */
	String getLanguageDescription(String langCode);

	/**
	 * Tells whether a text can be translated from a language to another.
	 *
	 * @param srcLang the source language, or null to detect it
	 * @param tgtLang the target language
	 * @return true if both languages are handled
	 */
	boolean canTranslate(String srcLang, String tgtLang);

	/**
	 * Translates a text.
	 *
	 * @param kstr the text, plain or HTML
	 * @param srcLang the source language, or null to detect it
	 * @param tgtLang the target language
	 * @return the translation
	 * @throws TranslationException if the translator is not configured or the request is incomplete
	 * @throws RequestException if the request to the service fails
	 */
	Translation translate(KString kstr, String srcLang, String tgtLang) throws TranslationException, RequestException;
}
