package com.galvedor.device.settings;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * Callback notified when the client device has opened a native setting.
 */
public interface IOpenSettingSuccess {

  /**
   * Called when the setting has been opened on the device.
   *
   * @param clientSession The client session of the device.
   * @param setting The opened setting.
   */
  void onSuccess(IClientSessionGyro clientSession, INativeSetting setting);
}
