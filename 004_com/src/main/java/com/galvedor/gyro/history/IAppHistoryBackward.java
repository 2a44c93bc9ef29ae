package com.galvedor.gyro.history;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * Custom backward operation of an application history entry, used instead of restoring the focus.
 */
public interface IAppHistoryBackward {

  /**
   * Checks whether the backward operation can be performed.
   *
   * @param entry The history entry.
   * @param senderSession The client session requesting it.
   * @return <code>null</code> if enabled, otherwise the reason why not.
   */
  String isBackwardEnabled(IAppHistoryEntry entry, IClientSessionGyro senderSession);

  /**
   * Performs the backward operation.
   *
   * @param entry The history entry.
   * @param senderSession The client session requesting it.
   * @param callback To be notified when the operation has completed.
   * @return <code>null</code> if started, otherwise the reason why not.
   */
  String performBackward(IAppHistoryEntry entry, IClientSessionGyro senderSession, IAppHistoryOperationCompleted callback);

  /**
   * Returns true if the given operation does the same as this one, so that two history entries are equal.
   */
  default boolean equalsOperation(IAppHistoryBackward other) {
    return equals(other);
  }
}
