package com.galvedor.gyro;

import com.galvedor.prop.PropCnr;

/**
 * Thrown by a focus veto listener to refuse a focus change.
 */
public class FocusVetoException extends FocusException {

  private static final long serialVersionUID = 1L;

  /**
   * @param property The property that refuses the focus change.
   * @param message The reason.
   */
  public FocusVetoException(PropCnr property, String message) {
    super(property, message);
  }
}
