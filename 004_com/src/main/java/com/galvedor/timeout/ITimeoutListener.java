package com.galvedor.timeout;

/**
 * Called when a timeout registered with {@link ITimerEngine#registerTimeout(long, String, ITimeoutListener)}
 * expires.
 */
@FunctionalInterface
public interface ITimeoutListener {

  /**
   * Called once when the timeout expires, unless it has been canceled before. It is called in its own thread,
   * not in the thread that registered the timeout.
   */
  void onTimeout();
}
