package com.galvedor.timeout;

/**
 * A registered timeout, returned by {@link ITimerEngine#registerTimeout(long, String, ITimeoutListener)}.
 */
public interface ITimeoutTask {

  /**
   * Cancels the timeout: its listener will not be called if it has not been called yet.
   */
  void cancel();

  /**
   * @return <code>true</code> if the timeout has been canceled before it expired (also by the disposal of its
   * engine)
   */
  boolean isCanceled();

  /**
   * @return the time in milliseconds until the timeout expires, zero or negative once it has expired
   */
  long getRemainingTime();
}
