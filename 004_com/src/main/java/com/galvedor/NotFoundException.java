package com.galvedor;

/**
 * Thrown when a looked up item (user, group, file, component, property...) is not found.
 */
public class NotFoundException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message the detail message
   */
  public NotFoundException(String message) {
    super(message);
  }

  /**
   * @param message the detail message
   * @param cause the failure that caused the item not to be found
   */
  public NotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
