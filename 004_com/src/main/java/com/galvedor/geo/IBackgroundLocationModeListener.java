package com.galvedor.geo;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * Listener notified when the background location mode of a client device changes.
 */
public interface IBackgroundLocationModeListener {

  /**
   * Called when the background location mode of a client device was turned on or off.
   *
   * @param clientSession The client session of the device.
   * @param active True if the device now tracks the location in the background.
   */
  void onBackgroundLocationModeChanged(IClientSessionGyro clientSession, boolean active);
}
