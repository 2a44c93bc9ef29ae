package com.galvedor.selector;

import com.galvedor.prop.EnvProps;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Matches the language of clients in selector expressions: a language is given as an ISO 639 language code,
 * optionally followed by '-' or '_' and an ISO 3166 country code, e.g. <code>en</code> or <code>en-US</code>.
 */
public final class LanguageMatch {

	/**
	 * The English name of each ISO 3166 two-letter country code (in upper case).
	 */
	public static final Map<String, String> countryNames;

	private static final Set<String> languageCodes;

	static {
		final TreeMap<String, String> countries = new TreeMap<>();
		for (final String code : Locale.getISOCountries()) {
			countries.put(code, Locale.of("", code).getDisplayCountry(Locale.ENGLISH));
		}
		countryNames = Collections.unmodifiableMap(countries);
		languageCodes = Collections.unmodifiableSet(new HashSet<>(java.util.Arrays.asList(Locale.getISOLanguages())));
	}

	private LanguageMatch() {
	}

	/**
	 * Checks whether a language of a selector expression exists.
	 *
	 * @param language the language, e.g. <code>en</code> or <code>en-US</code>
	 * @return true when the language code (and the country code, if any) exist
	 */
	public static boolean exists(String language) {
		final String[] parts = split(language);
		return parts != null && languageCodes.contains(parts[0]) && (parts[1] == null || countryNames.containsKey(parts[1]));
	}

	/**
	 * Checks whether the language of a client matches a language of a selector expression.
	 *
	 * @param envProps the environment of the client
	 * @param language the language, e.g. <code>en</code> (any country) or <code>en-US</code>
	 * @return true when the language (and country, if given) of the client matches
	 */
	public static boolean match(EnvProps envProps, String language) {
		final String[] parts = split(language);
		if (parts == null) {
			return false;
		}
		final Locale locale = envProps.getLocale().getLocale();
		if (!parts[0].equals(locale.getLanguage())) {
			return false;
		}
		return parts[1] == null || parts[1].equals(locale.getCountry());
	}

	/**
	 * Splits a language into the lower-case language code and the upper-case country code or null.
	 */
	private static String[] split(String language) {
		if (language == null) {
			return null;
		}
		final String s = language.trim();
		if (s.isEmpty()) {
			return null;
		}
		int i = s.indexOf('-');
		if (i < 0) {
			i = s.indexOf('_');
		}
		if (i < 0) {
			return new String[] { s.toLowerCase(Locale.ENGLISH), null };
		}
		return new String[] { s.substring(0, i).toLowerCase(Locale.ENGLISH), s.substring(i + 1).toUpperCase(Locale.ENGLISH) };
	}
}
