package com.galvedor.gyro.history;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * Custom forward operation of an application history entry, used instead of restoring the focus.
 */
public interface IAppHistoryForward {

  /**
   * Checks whether the forward operation can be performed.
   *
   * @param entry The history entry.
   * @param senderSession The client session requesting it.
   * @return <code>null</code> if enabled, otherwise the reason why not.
   */
  String isForwardEnabled(IAppHistoryEntry entry, IClientSessionGyro senderSession);

  /**
   * Performs the forward operation.
   *
   * @param entry The history entry.
   * @param senderSession The client session requesting it.
   * @param callback To be notified when the operation has completed.
   * @return <code>null</code> if started, otherwise the reason why not.
   */
  String performForward(IAppHistoryEntry entry, IClientSessionGyro senderSession, IAppHistoryOperationCompleted callback);
}
