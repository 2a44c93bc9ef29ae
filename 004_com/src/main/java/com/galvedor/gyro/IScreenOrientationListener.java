package com.galvedor.gyro;

/**
 * Listener notified when the screen orientation of a client device changes.
 */
public interface IScreenOrientationListener {

  /**
   * Called when the screen orientation of the client changed.
   *
   * @param clientSession The client session.
   * @param orientation The new screen orientation.
   */
  void onScreenOrientationChanged(IClientSessionGyro clientSession, ScreenOrientation orientation);
}
