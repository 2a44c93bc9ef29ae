package com.galvedor.device;

/**
 * The sensitive device parameter holding the encoded auto sign-in information of an application
 * (authentication provider, remembered user name and password, sign-in permissions) saved on the device.
 */
public final class DeviceAutoSignIn extends DeviceParameter {

  /**
   * The name of the device parameter.
   */
  public static final String NAME = "autoSignIn";

  /**
   * Constructs the parameter to request the saved auto sign-in information from the device.
   */
  public DeviceAutoSignIn() {
    super(NAME, true);
  }

  /**
   * Constructs the parameter to save auto sign-in information on the device.
   *
   * @param value The encoded auto sign-in information.
   */
  public DeviceAutoSignIn(String value) {
    super(NAME, value, true);
  }
}
