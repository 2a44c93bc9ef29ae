package com.galvedor.translate.google;

/**
 * A language detected by Google Translate in a text.
 */
public class DetectedLanguage {
	/**
	 * The language code, e.g. "en".
	 */
	public final String langID;

	/**
	 * True if the detection is reliable.
	 */
	public final boolean isReliable;

	/**
	 * The confidence of the detection, from 0 to 1.
	 */
	public final double confidence;

	/**
	 * @param langID the language code
	 * @param isReliable true if the detection is reliable
	 * @param confidence the confidence of the detection, from 0 to 1
	 */
	public DetectedLanguage(String langID, boolean isReliable, double confidence) {
		this.langID = langID;
		this.isReliable = isReliable;
		this.confidence = confidence;
	}

	@Override
	public String toString() {
		return "DetectedLanguage[langID=" + langID + ",isReliable=" + isReliable + ",confidence=" + confidence + "]";
	}
}
