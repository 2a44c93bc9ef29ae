package com.galvedor.gyro;

/**
 * Listener notified when an application session is disposed of.
 */
public interface IAppSessionDisposeListener {

  /**
   * Called when the application session is disposed of.
   *
   * @param appSession The disposed application session.
   */
  void onDispose(IAppSessionGyro appSession);
}
