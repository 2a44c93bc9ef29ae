package com.galvedor.geo;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * Listener notified of the device locations received from client sessions.
 */
public interface ILocationListener {

  /**
   * Called when a new location of a client device is received.
   *
   * @param clientSession The client session whose device reported the location.
   * @param location The new device location.
   */
  void onLocationChanged(IClientSessionGyro clientSession, DeviceLocation location);
}
