package com.galvedor.nio;

/**
 * Time-out handler registered with a worker. Before waiting, the worker asks each handler for
 * its remaining time-out and waits at most the smallest; when the wait ends without work, it
 * lets each handler check its time-out.
 */
public interface IWorkerTimeout {

	/**
	 * Gets the time left until the next time-out of this handler.
	 *
	 * @param now the current time in milliseconds
	 * @return the remaining time in milliseconds (0 if the time-out is due), or a negative value if no time-out is pending
	 */
	public long getRemainingTimeout(long now);

	/**
	 * Checks the time-out of this handler and acts on it if it is due.
	 *
	 * @param now the current time in milliseconds
	 */
	public void checkTimeout(long now);
}
