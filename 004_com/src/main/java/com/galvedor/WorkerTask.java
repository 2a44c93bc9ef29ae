package com.galvedor;

import java.util.concurrent.CompletionException;

/**
 * A task posted to a {@link Worker}: when run, it calls {@link #execute(Object, Object)} with the two arguments
 * given at construction and keeps the result.
 *
 * @param <T1> the type of the first argument (e.g. a request or context)
 * @param <T2> the type of the second argument (e.g. the transaction to process)
 * @param <T3> the type of the result
 */
public abstract class WorkerTask<T1, T2, T3> implements Runnable {

  private final T1 first;

  private final T2 second;

  private final int priority;

  private volatile T3 result;

  /**
   * Creates a task with <code>null</code> arguments and priority 0.
   */
  public WorkerTask() {
    this(null, null, null, 0);
  }

  /**
   * @param first the first argument of {@link #execute(Object, Object)}
   * @param second the second argument of {@link #execute(Object, Object)}
   * @param initialResult the result until the task has been executed
   * @param priority the priority of the task in the worker's queue, higher first
   */
  public WorkerTask(T1 first, T2 second, T3 initialResult, int priority) {
    this.first = first;
    this.second = second;
    this.result = initialResult;
    this.priority = priority;
  }

  /**
   * Performs the task.
   * @param first the first argument given at construction
   * @param second the second argument given at construction
   * @return the result
   * @throws Exception when the task fails
   */
  public abstract T3 execute(T1 first, T2 second) throws Exception;

  /**
   * Executes the task and keeps its result.
   * @throws CompletionException wrapping a checked exception thrown by {@link #execute(Object, Object)}
   */
  @Override
  public final void run() {
    try {
      result = execute(first, second);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new CompletionException("Worker task failed: " + this, e);
    }
  }

  /**
   * @return the priority of the task in the worker's queue, higher first
   */
  public final int getPriority() {
    return priority;
  }

  /**
   * @return the result of the last execution, or the initial result if not executed
   */
  public final T3 getResult() {
    return result;
  }

  @Override
  public String toString() {
    return getClass().getName() + "[priority=" + priority + "]";
  }
}
