package com.galvedor;

import com.galvedor.nio.WorkerNIO;

import java.io.IOException;
import java.util.PriorityQueue;

/**
 * Processes, in a single thread calling {@link #process()}, the tasks posted to it, the NIO channels registered with it
 * and the time-outs of its time-out handlers. Tasks run in order of priority ({@link WorkerTask#getPriority()}, the
 * highest first; other runnables have priority 0), then in the order they were posted.
 */
public class Worker extends WorkerNIO {

	private static final class Entry implements Comparable<Entry> {
		final Runnable task;
		final int priority;
		final long serial;

		Entry(Runnable task, long serial) {
			this.task = task;
			this.priority = task instanceof WorkerTask<?, ?, ?> wt ? wt.getPriority() : 0;
			this.serial = serial;
		}

		@Override
		public int compareTo(Entry o) {
			if (priority != o.priority) {
				return priority > o.priority ? -1 : 1;
			}
			return Long.compare(serial, o.serial);
		}
	}

	private final SessionInfo sessionInfo;
	private final PriorityQueue<Entry> queue = new PriorityQueue<>();
	private long serial;
	private volatile boolean verbose;

	/**
	 * Creates a worker.
	 *
	 * @param sessionInfo the session the tasks run for, or null
	 * @throws IOException when the selector cannot be opened
	 */
	public Worker(SessionInfo sessionInfo) throws IOException {
		this.sessionInfo = sessionInfo;
	}

	/**
	 * Sets whether each task is logged when it runs.
	 *
	 * @param verbose true to log the tasks
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Posts a task to run in the worker thread.
	 *
	 * @param task the task
	 * @return false when the worker is disposed and the task is dropped
	 */
	public boolean post(Runnable task) {
		if (task == null) {
			throw new NullPointerException("task is null");
		}
		synchronized (queue) {
			if (isDisposed()) {
				return false;
			}
			queue.add(new Entry(task, serial++));
		}
		wakeupSelector();
		return true;
	}

	/**
	 * Runs the worker in the current thread until it is disposed: the posted tasks, the NIO channels and the time-outs.
	 */
	@Override
	public void process() {
		try {
			do {
				runTasks();
				if (isDisposed()) {
					break;
				}
			} while (processOnce());
		} finally {
			synchronized (queue) {
				queue.clear();
			}
		}
	}

	private void runTasks() {
		for (;;) {
			final Entry entry;
			synchronized (queue) {
				entry = queue.poll();
			}
			if (entry == null || isDisposed()) {
				return;
			}
			if (verbose) {
				ILog.INFO(getClass(), "Running task " + entry.task);
			}
			try {
				entry.task.run();
			} catch (Throwable t) {
				ILog.SEVERE(getClass(), "Worker task failed: " + entry.task, t);
			}
		}
	}

	@Override
	protected boolean processOnce() {
		// Do not wait in the selector when tasks are pending
		synchronized (queue) {
			if (!queue.isEmpty()) {
				wakeupSelector();
			}
		}
		return super.processOnce();
	}

	@Override
	public boolean dispose() {
		final boolean result = super.dispose();
		synchronized (queue) {
			queue.clear();
		}
		return result;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[session=" + sessionInfo + (isDisposed() ? ",DISPOSED]" : "]");
	}
}
