package com.galvedor.virtual;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.server.WorkerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A group of threads working for one purpose (a session, an end point, the web server): their threads share the
 * {@link ThreadData} (group type, session and loggers) returned by {@link #getCurrentThreadData()} and the context
 * class loader. Platform threads are created in a {@link ThreadGroup} of the group's name; other threads are virtual.
 */
public class VirtualThreadGroup {

	/**
	 * The thread data of the current thread, inherited by the threads it creates.
	 */
	private static final InheritableThreadLocal<ThreadData> currentThreadData = new InheritableThreadLocal<>();

	/**
	 * Gets the thread data of the current thread.
	 *
	 * @return the data, or null when the thread is not part of a group
	 */
	public static ThreadData getCurrentThreadData() {
		return currentThreadData.get();
	}

	/**
	 * Wraps a runnable so that it runs with the given thread data.
	 *
	 * @param data the thread data
	 * @param runnable the code to run
	 * @return the wrapping runnable
	 */
	static Runnable withThreadData(ThreadData data, Runnable runnable) {
		return () -> {
			currentThreadData.set(data);
			try {
				runnable.run();
			} finally {
				currentThreadData.remove();
			}
		};
	}

	private final ThreadData threadData;
	private final String name;
	private final ClassLoader classLoader;
	private final ThreadGroup threadGroup;

	/**
	 * Creates a group without session, with the loggers of the current thread.
	 *
	 * @param type the kind of group
	 * @param name the name of the group, prefix of the thread names
	 */
	public VirtualThreadGroup(ThreadGroupType type, String name) {
		this(type, name, null, null);
	}

	/**
	 * Creates a group for a session, with the loggers of the current thread.
	 *
	 * @param type the kind of group
	 * @param name the name of the group, prefix of the thread names
	 * @param sessionInfo the session of the threads, or null
	 */
	public VirtualThreadGroup(ThreadGroupType type, String name, SessionInfo sessionInfo) {
		this(type, name, sessionInfo, null);
	}

	/**
	 * Creates a group for a session, with the loggers of the current thread.
	 *
	 * @param type the kind of group
	 * @param name the name of the group, prefix of the thread names
	 * @param sessionInfo the session of the threads, or null
	 * @param classLoader the context class loader of the threads, or null for the one of the current thread
	 */
	public VirtualThreadGroup(ThreadGroupType type, String name, SessionInfo sessionInfo, ClassLoader classLoader) {
		final ThreadData current = getCurrentThreadData();
		this.threadData = new ThreadData(type, sessionInfo, current != null ? current.getLoggers() : null);
		this.name = name;
		this.classLoader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
		this.threadGroup = new ThreadGroup(name);
	}

	/**
	 * @return the thread group of the platform threads of this group
	 */
	public ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	/**
	 * Sets the maximum priority of the platform threads of this group.
	 *
	 * @param priority the priority
	 */
	public void setMaximumThreadPriority(int priority) {
		threadGroup.setMaxPriority(priority);
	}

	/**
	 * @return true when the group runs short tasks in virtual threads, see {@link #newExecutorService()}
	 */
	public boolean usesVirtualThreads() {
		return VirtualThreads.getVirtualThreads().areSupported();
	}

	/**
	 * @return a factory of platform threads of this group
	 */
	public ThreadFactory getThreadFactory() {
		final ThreadFactory factory = Thread.ofPlatform().group(threadGroup).name(name + "-", 1).factory();
		return runnable -> {
			final Thread thread = factory.newThread(withThreadData(threadData, runnable));
			thread.setContextClassLoader(classLoader);
			return thread;
		};
	}

	/**
	 * @return an executor running each task in a new virtual thread of this group
	 */
	public ExecutorService newExecutorService() {
		final ThreadFactory factory = Thread.ofVirtual().name(name + "-v", 1).factory();
		return Executors.newThreadPerTaskExecutor(runnable -> {
			final Thread thread = factory.newThread(withThreadData(threadData, runnable));
			thread.setContextClassLoader(classLoader);
			return thread;
		});
	}

	/**
	 * Starts a virtual thread of this group.
	 *
	 * @param runnable the code to run
	 * @param threadName the name of the thread
	 */
	public void startThread(Runnable runnable, String threadName) {
		final Thread thread = Thread.ofVirtual().name(name + '-' + threadName).unstarted(withThreadData(threadData, runnable));
		thread.setContextClassLoader(classLoader);
		thread.start();
	}

	/**
	 * Starts a platform thread of this group with a priority, e.g. the thread of a {@link WorkerThread}.
	 *
	 * @param runnable the code to run
	 * @param threadName the name of the thread
	 * @param priority the priority of the thread, limited by the maximum priority of the group
	 */
	public void startThread(Runnable runnable, String threadName, int priority) {
		final Thread thread = Thread.ofPlatform().group(threadGroup).name(name + '-' + threadName).daemon(true)
			.unstarted(withThreadData(threadData, runnable));
		thread.setContextClassLoader(classLoader);
		thread.setPriority(Math.min(priority, threadGroup.getMaxPriority()));
		ILog.FINE(getClass(), "Starting thread " + thread.getName());
		thread.start();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '[' + name + ", " + threadData + ']';
	}
}
