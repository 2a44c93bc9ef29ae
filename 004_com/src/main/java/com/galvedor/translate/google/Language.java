package com.galvedor.translate.google;

import java.util.Locale;

/**
 * The languages known without asking a translation service, e.g. as the items of a language combo box.
 * The translators ask the service for the languages it supports and fall back on these.
 */
public enum Language {
	/**
	 * No language: the service detects the source language. Its code is the empty string.
	 */
	Auto_detect("", "<auto-detect>"),
	English("en", "English"),
	French("fr", "French");

	/**
	 * The language code, e.g. "en".
	 */
	public final String langID;

	private final String description;

	private Language(String langID, String description) {
		this.langID = langID;
		this.description = description;
	}

	/**
	 * Gets a language from its code, ignoring the case.
	 *
	 * @param langID the language code, e.g. "en"
	 * @return the language, or null if the code is null, empty or not known ({@link #Auto_detect} is never returned)
	 */
	public static Language get(String langID) {
		if (langID == null || langID.isEmpty()) {
			return null;
		}
		String code = langID.toLowerCase(Locale.ROOT);
		for (Language lang : values()) {
			if (lang != Auto_detect && lang.langID.equals(code)) {
				return lang;
			}
		}
		return null;
	}

	/**
	 * @return the English name of the language
	 */
	@Override
	public String toString() {
		return description;
	}
}
