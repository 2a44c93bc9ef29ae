package com.galvedor.gyro;

import com.galvedor.prop.PropCnr;

/**
 * Thrown when a component cannot receive the focus.
 */
public class FocusException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * The property that failed to get the focus.
   */
  private final transient PropCnr property;

  /**
   * @param property The property that failed to get the focus.
   * @param message The reason.
   */
  public FocusException(PropCnr property, String message) {
    super(message);
    this.property = property;
  }

  /**
   * Returns the property that failed to get the focus.
   *
   * @return The property, or <code>null</code> if none is given.
   */
  public PropCnr getProperty() {
    return property;
  }
}
