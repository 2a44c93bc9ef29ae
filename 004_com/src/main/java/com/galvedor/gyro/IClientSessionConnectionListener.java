package com.galvedor.gyro;

/**
 * Listener notified when client sessions connect to or are disposed of from an application session.
 */
public interface IClientSessionConnectionListener {

  /**
   * Called when a client session has connected to the application session.
   *
   * @param appSession The application session.
   * @param clientSession The new client session.
   */
  void onClientConnection(IAppSessionGyro appSession, IClientSessionGyro clientSession);

  /**
   * Called when a client session of the application session has been disposed of.
   *
   * @param appSession The application session.
   * @param clientSession The disposed client session.
   */
  void onClientDisposed(IAppSessionGyro appSession, IClientSessionGyro clientSession);
}
