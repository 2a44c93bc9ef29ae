package com.galvedor.prop;

import java.util.Locale;

/**
 * The languages an application is configured for: each child {@link StringProp} is named by a language code
 * (e.g. <code>en</code>, <code>fr-CA</code>) and holds its description. The first one is the default language.
 * An application without configured languages accepts any language.
 */
public class AppLanguages extends PropCnr
{
	/**
	 * The result of mapping a requested language to a configured one.
	 */
	public static class Result
	{
		/** The requested language code. */
		public final String requestedLanguage;

		/** The configured language code it maps to, the default language if the language is unknown. */
		public final String language;

		/** True if neither the language nor its primary language is configured. */
		public final boolean isUnknownLanguage;

		protected Result(String requestedLanguage, String language, boolean isUnknownLanguage)
		{
			this.requestedLanguage = requestedLanguage;
			this.language = language;
			this.isUnknownLanguage = isUnknownLanguage;
		}

		@Override
		public String toString()
		{
			return isUnknownLanguage ? "language '"+requestedLanguage+"' (unknown, default '"+language+"')"
					: "language '"+requestedLanguage+"' (mapped to '"+language+"')";
		}
	}

	protected AppLanguages()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public AppLanguages(Atom atom)
	{
		super(atom);
	}

	/**
	 * @return The configured language codes, the default language first
	 */
	public String[] getLanguageCodes()
	{
		StringProp[] props = getProps(StringProp.class);
		String[] codes = new String[props.length];
		for(int index = props.length; --index>=0;)
			codes[index] = props[index].getPropName();
		return codes;
	}

	/**
	 * Maps a requested language to a configured language: the same language code (case insensitive, '_' and '-'
	 * alike), otherwise a configured language of the same primary language (e.g. <code>fr</code> for
	 * <code>fr-CA</code> or the reverse).
	 *
	 * @param languageCode The requested language code
	 * @return The result
	 */
	public Result mapLanguage(String languageCode)
	{
		String[] codes = getLanguageCodes();
		if(codes.length==0)
			return new Result(languageCode, languageCode, false);
		if(languageCode==null||languageCode.isBlank())
			return new Result(languageCode, codes[0], true);

		String requested = normalize(languageCode);
		for(String code:codes)
		{
			if(normalize(code).equals(requested))
				return new Result(languageCode, code, false);
		}

		String primary = primary(requested);
		for(String code:codes)
		{
			if(normalize(code).equals(primary))
				return new Result(languageCode, code, false);
		}
		for(String code:codes)
		{
			if(primary(normalize(code)).equals(primary))
				return new Result(languageCode, code, false);
		}
		return new Result(languageCode, codes[0], true);
	}

	private static String normalize(String code)
	{
		return code.trim().replace('_', '-').toLowerCase(Locale.ROOT);
	}

	private static String primary(String normalizedCode)
	{
		int index = normalizedCode.indexOf('-');
		return (index<0) ? normalizedCode : normalizedCode.substring(0, index);
	}
}
