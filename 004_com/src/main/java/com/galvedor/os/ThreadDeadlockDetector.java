package com.galvedor.os;

import com.galvedor.ILog;
import com.galvedor.Utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Routinely checks for threads that are deadlocked 
 * waiting on locks or monitors held by each other, 
 * and logs them together with their stack traces.
 */
public class ThreadDeadlockDetector
{
	private static final ThreadMXBean threadMXBean =
		ManagementFactory.getThreadMXBean()
	;
	
	// Daemon timer running the periodic checks
	
	private static Timer deadlockCheckTimer;
	
	public static ThreadMXBean getThreadMXBean()
	{
		return threadMXBean;
	}

	/**
	 * Begins the detection of deadlocks.
	 * <p>
	 * If it was already started, nothing happen.
	 * 
	 * @return {@code true} if it was effectively started by this call.
	 */
	public static boolean startDeadlockCheck()
	{
		return startDeadlockCheck(60_000);
	}

	/**
	 * Begins the detection of deadlocks.
	 * <p>
	 * If it was already started, nothing happen.
	 * 
	 * @return {@code true} if it was effectively started by this call.
	 */
	public static boolean startDeadlockCheck(
			final long checkIntervalMillis
		)
	{
		final Timer timer;
		
		// Only the start/stop state is guarded; the local timer lets scheduling proceed outside
		// the lock.
		synchronized (ThreadDeadlockDetector.class)
		{
			if (deadlockCheckTimer != null)
			{
				return false;
			}
			
			deadlockCheckTimer = 
				
				timer =
				
				new Timer(true)
			;
		}
			
		ILog.INFO(
			ThreadDeadlockDetector.class,
			"Deadlock detection started: checking interval is " + 
			Utilities.formatEnglishDuration(checkIntervalMillis)
		);

		// The first check runs immediately, then every interval; the default is 60_000 ms, one
		// minute.
		timer.scheduleAtFixedRate(
			new TimerTask()
			{
				@Override
				public void run()
				{
					checkForDeadlocks();
				}
			}, 
			new Date(), 
			checkIntervalMillis
		);
		
		return true;
	}
	
	/**
	 * Stops the detection of deadlocks.
	 * <p>
	 * If it was already stopped, nothing happen.
	 * 
	 * @return {@code true} if it was effectively stopped by this call.
	 */
	public static boolean stopDeadlockCheck()
	{
		synchronized (ThreadDeadlockDetector.class)
		{
			if (deadlockCheckTimer == null)
			{
				return false;
			}
			
			deadlockCheckTimer.cancel();
			deadlockCheckTimer = null;
		}

		ILog.INFO(
			ThreadDeadlockDetector.class, 
			"Deadlock detection stopped"
		);

		return true;
	}
	
	public static void checkForDeadlocks()
	{
		final ThreadMXBean threadMXBean =
			getThreadMXBean()
		;
		
		// Each search is wrapped separately, so an exception from the first, such as
		// UnsupportedOperationException where synchronizer monitoring is unsupported, does not
		// skip the monitor-only search.
		try
		{
			reportDeadlockedThreads(
				threadMXBean,
				threadMXBean.findDeadlockedThreads()
			);
		}
		catch (final Throwable t)
		{
			// Ignored
		}

		try
		{
			reportDeadlockedThreads(
				threadMXBean,
				threadMXBean.findMonitorDeadlockedThreads()
			);
		}
		catch (final Throwable t)
		{
			// Ignored
		}
	}
	
	private static void reportDeadlockedThreads(
			final ThreadMXBean threadMXBean,
			final long[] ids
		)
	{
		// The bean returns null when nothing is deadlocked; an empty array is treated the same.
		if (
				(ids != null) &&
				(ids.length > 0)
			)
		{
			final Thread[] threads =
				new Thread[ids.length]
			;
			
			for (int i = 0; i < threads.length; i++)
			{
				threads[i] = findThreadById(
					threadMXBean.getThreadInfo(ids[i])
				);
			}
			
			final StringBuilder builder =
				new StringBuilder(
					"DEADLOCKED THREADS DETECTED: count = " + 
					threads.length
				)
				.append('\n')
			;

			for (int i = 0; i < threads.length; i++)
			{
				final Thread thread =
					threads[i]
				;
				
				// The thread ended between detection and lookup, so only its ID can be logged.
				if (thread == null)
				{
					builder.append(
						"\n - Unknown thread ID " + ids[i]
					);
				}
				else
				{
					builder.append(
						"\n - Thread: " + thread
					);
					
					// Captured now, not at detection, so the trace may differ from the deadlock
					// moment.
					final StackTraceElement[] stackTrace =
						thread.getStackTrace()
					;
					
					for (final StackTraceElement e : stackTrace)
					{
						builder.append(
							"\n     " + e
						);
					}
				}
			}
			
			ILog.SEVERE(
				ThreadDeadlockDetector.class,
				builder.toString()
			);
		}
	}
	
	private static Thread findThreadById(
			final ThreadInfo info
		)
	{
		final long id = info.getThreadId();
		
		// Linear search over every live thread; null when no live thread has this ID.
		for (final Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.threadId() == id)
			{
				return t;
			}
		}
		
		return null;
	}
}
