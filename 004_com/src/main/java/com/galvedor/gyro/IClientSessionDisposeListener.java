package com.galvedor.gyro;

/**
 * Listener notified when a client session is disposed of.
 */
public interface IClientSessionDisposeListener {

  /**
   * Called when the client session is disposed of.
   *
   * @param clientSession The disposed client session.
   */
  void onDispose(IClientSessionGyro clientSession);
}
