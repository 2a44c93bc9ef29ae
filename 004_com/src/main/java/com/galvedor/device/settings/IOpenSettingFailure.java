package com.galvedor.device.settings;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * Callback notified when a native setting could not be opened on the client device.
 */
public interface IOpenSettingFailure {

  /**
   * Called when the setting could not be opened.
   *
   * @param clientSession The client session of the device, or <code>null</code> if it is disposed.
   * @param setting The setting that was requested.
   * @param error The reason of the failure.
   */
  void onFailure(IClientSessionGyro clientSession, INativeSetting setting, OpenSettingError error);
}
