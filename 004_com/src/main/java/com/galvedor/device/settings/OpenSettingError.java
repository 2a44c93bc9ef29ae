package com.galvedor.device.settings;

/**
 * The reason why a native setting could not be opened on the client device.
 */
public enum OpenSettingError {
  /**
   * Another request to open a native setting is pending.
   */
  BUSY,
  /**
   * The client session is disposed.
   */
  DISPOSED,
  /**
   * The device failed to open the setting.
   */
  ERROR;
}
