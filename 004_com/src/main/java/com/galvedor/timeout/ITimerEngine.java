package com.galvedor.timeout;

/**
 * Calls listeners after given delays.
 */
public interface ITimerEngine {

  /**
   * Registers a timeout.
   * @param delay the delay in milliseconds, zero or negative for as soon as possible
   * @param name the name of the timeout (for the thread calling the listener), may be <code>null</code>
   * @param listener the listener to call when the timeout expires
   * @return the task, to cancel the timeout or get the remaining time
   * @throws IllegalStateException if the engine is disposed of
   */
  ITimeoutTask registerTimeout(long delay, String name, ITimeoutListener listener);

  /**
   * Disposes of the engine: the pending timeouts are canceled and no new ones can be registered.
   */
  void dispose();

  /**
   * @return <code>true</code> if the engine is disposed of
   */
  boolean isDisposed();
}
