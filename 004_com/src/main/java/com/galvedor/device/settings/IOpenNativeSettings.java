package com.galvedor.device.settings;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * Opens native settings (settings pages of the operating system) on the client device. Only clients
 * running iiziRun under Android or iOS support it; a client session returns {@link #DEFAULT_IMPL} when
 * its client has no support.
 */
public interface IOpenNativeSettings {

  /**
   * The implementation used when the client device cannot open native settings.
   */
  IOpenNativeSettings DEFAULT_IMPL = new IOpenNativeSettings() {
    @Override
    public boolean isSupported() {
      return false;
    }

    @Override
    public boolean isClient_Android() {
      return false;
    }

    @Override
    public boolean isClient_iOS() {
      return false;
    }

    @Override
    public boolean isReady() {
      return false;
    }

    @Override
    public boolean openNativeSettings(INativeSetting setting, IOpenSettingSuccess onSuccess, IOpenSettingFailure onFailure) {
      throw new IllegalArgumentException("Setting " + setting
          + " is not supported: client device is not running iiziRun under Android or iOS");
    }

    @Override
    public IClientSessionGyro getClientSession() {
      return null;
    }

    @Override
    public String toString() {
      return IOpenNativeSettings.class.getName() + "[unsupported]";
    }
  };

  /**
   * Returns true if the client device can open native settings.
   */
  boolean isSupported();

  /**
   * Returns true if the client is iiziRun running under Android.
   */
  boolean isClient_Android();

  /**
   * Returns true if the client is iiziRun running under iOS.
   */
  boolean isClient_iOS();

  /**
   * Returns true if a setting can be opened now: supported, session alive and no request pending.
   */
  boolean isReady();

  /**
   * Requests the client device to open a native setting.
   *
   * @param setting The setting to open.
   * @param onSuccess Callback notified when the setting is opened, or <code>null</code>.
   * @param onFailure Callback notified when the setting could not be opened, or <code>null</code>.
   * @return True if the request was sent to the device.
   * @throws IllegalArgumentException If the setting is not supported by the device.
   */
  boolean openNativeSettings(INativeSetting setting, IOpenSettingSuccess onSuccess, IOpenSettingFailure onFailure);

  /**
   * Returns the client session of the device.
   *
   * @return The client session, or <code>null</code> if none.
   */
  IClientSessionGyro getClientSession();
}
