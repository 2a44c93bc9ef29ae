package com.galvedor.gyro;

/**
 * Listener notified after the focus of a focus engine has changed.
 */
public interface IFocusListener {

  /**
   * Called after the focus has moved to another component.
   *
   * @param event The focus event describing the new and previous focus components.
   */
  void onFocusChanged(FocusEvent event);
}
