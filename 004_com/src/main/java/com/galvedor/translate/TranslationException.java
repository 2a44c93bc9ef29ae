package com.galvedor.translate;

/**
 * Thrown when a translation cannot be requested, e.g. because the translator is not configured
 * or the target language is not specified.
 */
public class TranslationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public TranslationException(String message) {
		super(message);
	}
}
