package com.galvedor.gyro;

/**
 * Listener called before the focus of a focus engine changes, that can refuse the change.
 */
public interface IFocusVetoListener {

  /**
   * Called before the focus moves to another component.
   *
   * @param event The focus event describing the requested and the current focus components.
   * @throws FocusVetoException To refuse the focus change.
   */
  void onFocusVetoChanged(FocusEvent event) throws FocusVetoException;
}
