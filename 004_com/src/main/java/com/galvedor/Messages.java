package com.galvedor;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message texts of the framework, from the resource bundle <code>com/galvedor/messages.properties</code>.
 */
public class Messages {

  private static final String BUNDLE_NAME = "com.galvedor.messages";

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  protected Messages() {
  }

  /**
   * Returns a message text; with arguments, the text is a {@link MessageFormat} pattern
   * (<code>{0}</code>, <code>{1}</code>...) formatted with them.
   * @param key the message key
   * @param arguments the arguments of the message pattern, if any
   * @return the message text, or <code>!key!</code> if the key is not found
   */
  public static String getString(String key, Object... arguments) {
    final String text;
    try {
      text = RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
    if (arguments == null || arguments.length == 0)
      return text;
    return MessageFormat.format(text, arguments);
  }
}
