package com.galvedor.translate.google;

/**
 * A language supported by Google Translate, as listed by its "languages" request.
 */
public class LanguageInfo {
	/**
	 * The language code, e.g. "en" or "zh-TW".
	 */
	public final String langID;

	/**
	 * The name of the language in the language asked for in the request.
	 */
	public final String name;

	/**
	 * @param langID the language code
	 * @param name the name of the language
	 */
	public LanguageInfo(String langID, String name) {
		this.langID = langID;
		this.name = name;
	}

	@Override
	public String toString() {
		return name + " (" + langID + ")";
	}
}
