package com.galvedor.translate;

import com.galvedor.text.KString;

/**
 * The result of a translation by an {@link ITranslator}: the original text, its language, the translated
 * text and the target language.
 */
public class Translation {
	/**
	 * The translator that made the translation.
	 */
	public final ITranslator translator;

	/**
	 * The original text as given to the translator.
	 */
	public final KString original;

	/**
	 * The raw string of the original text, as sent to the service.
	 */
	public final String originalText;

	/**
	 * The language of the original text: the one asked for, or the one the service detected
	 * (empty when the service did not tell).
	 */
	public final String sourceLang;

	/**
	 * The translated text, in the format of the original (plain or HTML).
	 */
	public final String translatedText;

	/**
	 * The target language.
	 */
	public final String targetLang;

	/**
	 * @param translator the translator that made the translation
	 * @param original the original text
	 * @param originalText the raw string of the original text
	 * @param sourceLang the language of the original text
	 * @param translatedText the translated text
	 * @param targetLang the target language
	 */
	public Translation(ITranslator translator, KString original, String originalText, String sourceLang,
			String translatedText, String targetLang) {
		this.translator = translator;
		this.original = original;
		this.originalText = originalText;
		this.sourceLang = sourceLang;
		this.translatedText = translatedText;
		this.targetLang = targetLang;
	}

	@Override
	public String toString() {
		return "Translation[" + sourceLang + "->" + targetLang + " by " + (translator != null ? translator.getName() : null)
				+ ": " + translatedText + "]";
	}
}
