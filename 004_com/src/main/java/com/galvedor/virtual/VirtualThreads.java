package com.galvedor.virtual;

import com.galvedor.Loggers;
import com.galvedor.SessionInfo;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the background threads of the server and its tools: virtual threads, or platform daemon threads when a
 * priority is requested. The started threads keep the thread data ({@link ThreadData}) of the starting thread.
 */
public final class VirtualThreads implements IVirtualThreads {

	private static final VirtualThreads instance = new VirtualThreads();

	private final AtomicInteger threadNumber = new AtomicInteger();

	private VirtualThreads() {
	}

	/**
	 * @return the instance
	 */
	public static VirtualThreads getVirtualThreads() {
		return instance;
	}

	@Override
	public boolean areSupported() {
		return true;
	}

	@Override
	public ThreadFactory createThreadFactory(SessionInfo sessionInfo, Loggers loggers, String name) {
		final ThreadData data = new ThreadData(ThreadGroupType.SERVER_SESSION, sessionInfo, loggers);
		final ThreadFactory factory = Thread.ofVirtual().name(name + "-", 1).factory();
		return runnable -> factory.newThread(VirtualThreadGroup.withThreadData(data, runnable));
	}

	/**
	 * Starts a thread with the thread data of the current thread and a generated name.
	 *
	 * @param runnable the code to run
	 * @return the started thread
	 */
	public Thread startThread(Runnable runnable) {
		return startThread(runnable, null);
	}

	@Override
	public Thread startThread(Runnable runnable, String name) {
		return Thread.ofVirtual().name(threadName(name)).start(wrap(runnable));
	}

	/**
	 * Starts a platform daemon thread with a priority and the thread data of the current thread.
	 *
	 * @param runnable the code to run
	 * @param name the name of the thread, or null
	 * @param priority the priority of the thread, {@link Thread#MIN_PRIORITY} to {@link Thread#MAX_PRIORITY}
	 * @return the started thread
	 */
	public Thread startThread(Runnable runnable, String name, int priority) {
		final Thread thread = Thread.ofPlatform().name(threadName(name)).daemon(true).unstarted(wrap(runnable));
		thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
		thread.start();
		return thread;
	}

	private String threadName(String name) {
		return name != null ? name : "iizi-" + threadNumber.incrementAndGet();
	}

	private static Runnable wrap(Runnable runnable) {
		final ThreadData data = VirtualThreadGroup.getCurrentThreadData();
		return data != null ? VirtualThreadGroup.withThreadData(data, runnable) : runnable;
	}
}
