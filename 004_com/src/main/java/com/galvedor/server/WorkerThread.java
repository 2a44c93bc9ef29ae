package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.Worker;

/**
 * The body of the thread processing the tasks of a {@link Worker}. It notifies the threads waiting on this object
 * once it runs, runs the worker until the worker is disposed, then calls the exit handler (typically disposing the
 * owner of the worker, when the worker ended on its own).
 */
public class WorkerThread implements Runnable {

	/**
	 * How long the thread keeps notifying the threads waiting for it to run, in milliseconds.
	 */
	private static final long STARTUP_NOTIFY_MILLIS = 50L;

	private final Worker worker;
	private final Runnable onExit;
	private Thread thread;
	private boolean exited;

	/**
	 * Creates the body of a worker thread.
	 *
	 * @param worker the worker to run
	 * @param onExit called when the worker has stopped, or null
	 */
	public WorkerThread(Worker worker, Runnable onExit) {
		this.worker = worker;
		this.onExit = onExit;
	}

	@Override
	public void run() {
		synchronized (this) {
			thread = Thread.currentThread();
			notifyAll();
		}
		try {
			// The creator waits on this object after starting the thread, possibly after the first notification:
			// notify again for a short time so that it is not left waiting
			final long end = System.currentTimeMillis() + STARTUP_NOTIFY_MILLIS;
			while (System.currentTimeMillis() < end && !worker.isDisposed()) {
				synchronized (this) {
					notifyAll();
					wait(10L);
				}
			}
			worker.process();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Worker thread failed", t);
		} finally {
			synchronized (this) {
				exited = true;
				notifyAll();
			}
			if (onExit != null) {
				try {
					onExit.run();
				} catch (Throwable t) {
					ILog.SEVERE(getClass(), "Worker thread exit handler failed", t);
				}
			}
		}
	}

	/**
	 * Waits until the thread has exited. Returns immediately when called from the thread itself or when the thread was
	 * never started.
	 */
	public void awaitExit() {
		synchronized (this) {
			if (thread == null || thread == Thread.currentThread()) {
				return;
			}
			while (!exited) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
