package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.Worker;

/**
 * The body of the thread processing the tasks of a {@link Worker}. It notifies the threads waiting on this object
 * once it runs ({@link #isRunning()}), runs the worker until the worker is disposed, then calls the exit handler
 * (typically disposing the owner of the worker, when the worker ended on its own).
 */
public class WorkerThread implements Runnable {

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
			worker.process();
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
	 * @return true once the thread runs: a creator waiting on this object for the thread to run waits while false
	 */
	public synchronized boolean isRunning() {
		return thread != null;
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
