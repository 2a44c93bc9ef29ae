package com.galvedor.timeout.engine;

import com.galvedor.timeout.ITimeoutListener;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.ITimerEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The timer engine. All engines share one scheduling daemon thread; each expired timeout calls its listener in
 * a new (virtual) thread, so a slow listener does not delay the other timeouts. An engine can be disposed of,
 * which cancels its pending timeouts.
 */
public final class TimerEngine implements ITimerEngine {

  /** Upper limit of a delay, avoiding overflows of the due time: about 146 years. */
  private static final long MAX_DELAY_NANOS = Long.MAX_VALUE / 2;

  private static final AtomicInteger engineCounter = new AtomicInteger();

  private static final ScheduledThreadPoolExecutor scheduler;

  static {
    scheduler = new ScheduledThreadPoolExecutor(1, r -> {
      Thread t = new Thread(r, "TimerEngine");
      t.setDaemon(true);
      return t;
    });
    scheduler.setRemoveOnCancelPolicy(true);
  }

  private static TimerEngine systemInstance;

  /**
   * Gets the engine shared by the whole system. If it has been disposed of, a new one replaces it.
   * @return the system engine
   */
  public static synchronized ITimerEngine getSystemInstance() {
    TimerEngine engine = systemInstance;
    if (engine == null || engine.isDisposed())
      systemInstance = engine = new TimerEngine("system");
    return engine;
  }

  /**
   * Creates a private engine, to be disposed of by its owner.
   * @return the new engine
   */
  public static ITimerEngine newInstance() {
    return new TimerEngine("private-" + engineCounter.incrementAndGet());
  }

  private final String name;

  private final Object lock = new Object();

  private final HashSet<Task> pendingTasks = new HashSet<>();

  private boolean disposed;

  private TimerEngine(String name) {
    this.name = name;
  }

  @Override
  public ITimeoutTask registerTimeout(long delay, String name, ITimeoutListener listener) {
    Objects.requireNonNull(listener, "listener");
    long delayNanos = Math.min(TimeUnit.MILLISECONDS.toNanos(Math.max(delay, 0L)), MAX_DELAY_NANOS);
    Task task = new Task(name, listener, System.nanoTime() + delayNanos);
    synchronized (lock) {
      if (disposed)
        throw new IllegalStateException("TimerEngine " + this.name + " is disposed of");
      pendingTasks.add(task);
      task.future = scheduler.schedule(task::expire, delayNanos, TimeUnit.NANOSECONDS);
    }
    return task;
  }

  @Override
  public void dispose() {
    ArrayList<Task> tasks;
    synchronized (lock) {
      if (disposed)
        return;
      disposed = true;
      tasks = new ArrayList<>(pendingTasks);
      pendingTasks.clear();
      for (Task task : tasks)
        task.state = Task.CANCELED;
    }
    for (Task task : tasks)
      task.future.cancel(false);
  }

  @Override
  public boolean isDisposed() {
    synchronized (lock) {
      return disposed;
    }
  }

  @Override
  public String toString() {
    synchronized (lock) {
      return "TimerEngine[" + name + ",pending=" + pendingTasks.size() + (disposed ? ",DISPOSED]" : "]");
    }
  }

  /** A registered timeout; its state is guarded by the engine's lock. */
  private final class Task implements ITimeoutTask {

    static final int PENDING = 0, EXPIRED = 1, CANCELED = 2;

    private final String name;

    private final ITimeoutListener listener;

    private final long dueNanos;

    private int state = PENDING;

    private ScheduledFuture<?> future;

    Task(String name, ITimeoutListener listener, long dueNanos) {
      this.name = name;
      this.listener = listener;
      this.dueNanos = dueNanos;
    }

    private void expire() {
      synchronized (lock) {
        if (state != PENDING)
          return;
        state = EXPIRED;
        pendingTasks.remove(this);
      }
      Thread.ofVirtual().name(name != null ? "Timeout-" + name : "Timeout").start(listener::onTimeout);
    }

    @Override
    public void cancel() {
      ScheduledFuture<?> f;
      synchronized (lock) {
        if (state != PENDING)
          return;
        state = CANCELED;
        pendingTasks.remove(this);
        f = future;
      }
      f.cancel(false);
    }

    @Override
    public boolean isCanceled() {
      synchronized (lock) {
        return state == CANCELED;
      }
    }

    @Override
    public long getRemainingTime() {
      return TimeUnit.NANOSECONDS.toMillis(dueNanos - System.nanoTime());
    }

    @Override
    public String toString() {
      return "TimeoutTask[" + name + ",remaining=" + getRemainingTime() + "ms" + (isCanceled() ? ",CANCELED]" : "]");
    }
  }
}
