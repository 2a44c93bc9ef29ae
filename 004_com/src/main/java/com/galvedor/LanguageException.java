package com.galvedor;

/**
 * Thrown when a language code is not defined, or has no text table, in an application.
 */
public class LanguageException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String languageCode;

  /**
   * @param message the detail message
   * @param languageCode the language code that failed
   */
  public LanguageException(String message, String languageCode) {
    super(message);
    this.languageCode = languageCode;
  }

  /**
   * @return the language code that failed
   */
  public String getLanguageCode() {
    return languageCode;
  }
}
