package com.galvedor.virtual;

import com.galvedor.Loggers;
import com.galvedor.SessionInfo;

import java.util.concurrent.ThreadFactory;

/**
 * Starts threads, virtual threads where the Java runtime supports them, that keep the session and loggers of the thread
 * data ({@link ThreadData}) of their creator.
 */
public interface IVirtualThreads {

	/**
	 * @return true when the Java runtime supports virtual threads
	 */
	public boolean areSupported();

	/**
	 * Creates a thread factory whose threads have the given session and loggers.
	 *
	 * @param sessionInfo the session of the threads, or null
	 * @param loggers the loggers of the threads, or null for the default loggers
	 * @param name the prefix of the thread names
	 * @return the factory
	 */
	public ThreadFactory createThreadFactory(SessionInfo sessionInfo, Loggers loggers, String name);

	/**
	 * Starts a thread with the thread data of the current thread.
	 *
	 * @param runnable the code to run
	 * @param name the name of the thread, or null
	 * @return the started thread
	 */
	public Thread startThread(Runnable runnable, String name);
}
