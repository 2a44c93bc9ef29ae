package com.galvedor.gyro.history;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;

/**
 * The backward/forward history of an application session.
 */
public interface IAppHistory {

  /**
   * Returns the application session of this history.
   */
  IAppSessionGyro getAppSessionGyro();

  /**
   * Returns the number of entries.
   */
  int getEntryCount();

  /**
   * Returns the entries, the oldest first.
   */
  IAppHistoryEntry[] getEntries();

  /**
   * Returns the current index: the entries below it can be performed backward, the entries from it forward.
   */
  int getIndex();

  /**
   * Removes the backward entries.
   *
   * @param includeCurrent True to remove the current (latest backward) entry too.
   * @return True if entries were removed.
   */
  boolean clearBackwardEntries(boolean includeCurrent);

  /**
   * Removes the forward entries.
   *
   * @return True if entries were removed.
   */
  boolean clearForwardEntries();

  /**
   * Checks whether a backward operation can be performed.
   *
   * @param senderSession The client session requesting it.
   * @return <code>null</code> if enabled, otherwise the reason why not.
   */
  String isBackwardEnabled(IClientSessionGyro senderSession);

  /**
   * Checks whether a forward operation can be performed.
   *
   * @param senderSession The client session requesting it.
   * @return <code>null</code> if enabled, otherwise the reason why not.
   */
  String isForwardEnabled(IClientSessionGyro senderSession);

  /**
   * Performs a backward operation.
   *
   * @param senderSession The client session requesting it.
   * @param callback Notified when the operation has completed.
   * @return <code>null</code> if started, otherwise the reason why not.
   */
  String performBackward(IClientSessionGyro senderSession, IAppHistoryOperationCompleted callback);

  /**
   * Performs a forward operation.
   *
   * @param senderSession The client session requesting it.
   * @param callback Notified when the operation has completed.
   * @return <code>null</code> if started, otherwise the reason why not.
   */
  String performForward(IClientSessionGyro senderSession, IAppHistoryOperationCompleted callback);
}
