package com.galvedor;

/**
 * A task run in a {@link Worker} when triggered: triggers arriving while the task is pending are merged into one run,
 * and a trigger arriving while it runs makes it run once more afterwards.
 */
public class SingleRetriggerableTask {

	private final Worker worker;
	private final Runnable runnable;
	private int priority;
	private boolean pending;
	private Thread runningThread;

	/**
	 * Creates the task.
	 *
	 * @param worker the worker running the task
	 * @param runnable the code of the task
	 */
	public SingleRetriggerableTask(Worker worker, Runnable runnable) {
		this.worker = worker;
		this.runnable = runnable;
	}

	/**
	 * Sets the priority the task is posted to the worker with, see {@link WorkerTask#getPriority()}.
	 *
	 * @param priority the priority
	 */
	public synchronized void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Triggers the task: posts it to the worker unless it is already pending.
	 */
	public void trigger() {
		final int prio;
		synchronized (this) {
			if (pending) {
				return;
			}
			pending = true;
			prio = priority;
		}
		final boolean posted = worker.post(new WorkerTask<Object, Object, Object>(null, null, null, prio) {
			@Override
			public Object execute(Object first, Object second) {
				runTask();
				return null;
			}
		});
		if (!posted) {
			synchronized (this) {
				pending = false;
			}
		}
	}

	private void runTask() {
		synchronized (this) {
			if (!pending) {
				// Cancelled
				return;
			}
			pending = false;
			runningThread = Thread.currentThread();
		}
		try {
			runnable.run();
		} finally {
			synchronized (this) {
				runningThread = null;
			}
		}
	}

	/**
	 * Cancels the pending run of the task, if any.
	 *
	 * @param interruptIfRunning true to also interrupt the thread running the task at this moment
	 */
	public void cancelTask(boolean interruptIfRunning) {
		final Thread running;
		synchronized (this) {
			pending = false;
			running = runningThread;
		}
		if (interruptIfRunning && running != null && running != Thread.currentThread()) {
			running.interrupt();
		}
	}
}
