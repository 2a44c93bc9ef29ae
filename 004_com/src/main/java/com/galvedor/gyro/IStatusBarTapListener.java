package com.galvedor.gyro;

/**
 * Listener notified when the user taps the status bar of a mobile client device.
 */
public interface IStatusBarTapListener {

  /**
   * Called when the status bar was tapped.
   *
   * @param clientSession The client session.
   */
  void onStatusBarTapped(IClientSessionGyro clientSession);
}
