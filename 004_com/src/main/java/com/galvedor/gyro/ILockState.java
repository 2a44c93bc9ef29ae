package com.galvedor.gyro;

import com.galvedor.text.KString;

/**
 * A lock of the user interface of an application session. The user interface stays locked (busy) until
 * all its locks are released.
 */
public interface ILockState {

  /**
   * Returns the application session that is locked.
   */
  IAppSessionGyro getAppSessionGyro();

  /**
   * Returns the client session that requested the lock, or <code>null</code> if the lock was requested
   * by the application session.
   */
  IClientSessionGyro getClientSessionGyro();

  /**
   * Sets the message shown while the user interface is locked.
   *
   * @param text The message, or <code>null</code> for none.
   * @return True if the message changed.
   */
  boolean setMessage(KString text);

  /**
   * Sets the message shown while the user interface is locked, and the delay before it is shown.
   *
   * @param text The message, or <code>null</code> for none.
   * @param delay The delay in milliseconds (<code>-2</code> to <code>20000</code>).
   * @return True if the message changed.
   */
  boolean setMessage(KString text, int delay);

  /**
   * Sets the message shown while the user interface is locked, the delay and the progress.
   *
   * @param text The message, or <code>null</code> for none.
   * @param delay The delay in milliseconds (<code>-2</code> to <code>20000</code>).
   * @param progress The progress, <code>0</code> to <code>100</code>, or <code>-1</code> for none.
   * @return True if the message changed.
   */
  boolean setMessage(KString text, int delay, int progress);

  /**
   * Sets the progress shown while the user interface is locked.
   *
   * @param progress The progress, <code>0</code> to <code>100</code>, or <code>-1</code> for none.
   * @return True if the progress changed.
   */
  boolean setProgress(int progress);

  /**
   * Returns true if this lock has been released.
   */
  boolean isReleased();

  /**
   * Releases this lock.
   *
   * @return True if released, false if it was already released.
   */
  boolean release();

  /**
   * Creates a new lock of the same session.
   *
   * @return The new lock, or <code>null</code> if no lock can be created anymore.
   */
  ILockState createNewLock();
}
