package com.galvedor;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant lock usable in a try-with-resources statement:
 * <pre>
 * try (AutoLock l = lock.lock()) {
 *   // guarded code
 * }
 * </pre>
 * {@link #lock()} acquires the lock and {@link #close()} releases it. The owning thread may acquire it again
 * (each acquisition is released by its own close).
 */
public final class AutoLock implements AutoCloseable {

  private final ReentrantLock lock = new ReentrantLock();

  public AutoLock() {
  }

  /**
   * Acquires the lock, waiting for it if another thread holds it.
   * @return this instance, to be closed to release the lock
   */
  public AutoLock lock() {
    lock.lock();
    return this;
  }

  /**
   * Releases the lock once.
   * @throws IllegalMonitorStateException if the current thread does not hold the lock
   */
  @Override
  public void close() {
    lock.unlock();
  }

  @Override
  public String toString() {
    return "AutoLock[" + lock + "]";
  }
}
