package com.galvedor.device.settings;

/**
 * A native setting (settings page) of the client device operating system that an application
 * can ask the device to open.
 */
public interface INativeSetting {

  /**
   * Gets the type of the setting.
   *
   * @return <code>0</code> for a setting available on both Android and iOS, <code>1</code> for an
   *         Android setting, <code>2</code> for an iOS setting.
   */
  int getType();

  /**
   * Gets the operation opening the setting on Android devices.
   *
   * @return The native operation, or <code>null</code> if the setting does not exist on Android.
   */
  default String getNativeOp_Android() {
    return null;
  }

  /**
   * Gets the operation opening the setting on iOS devices.
   *
   * @return The native operation, or <code>null</code> if the setting does not exist on iOS.
   */
  default String getNativeOp_iOS() {
    return null;
  }
}
