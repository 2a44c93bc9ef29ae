package com.galvedor.gyro;

import com.galvedor.Size;

/**
 * Listener notified when the screen size of a client device changes.
 */
public interface IScreenSizeListener {

  /**
   * Called when the screen size of the client changed.
   *
   * @param clientSession The client session.
   * @param size The new screen size.
   */
  void onScreenSizeChanged(IClientSessionGyro clientSession, Size size);
}
