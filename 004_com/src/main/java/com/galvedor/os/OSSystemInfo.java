package com.galvedor.os;

import com.galvedor.ILog;
import com.galvedor.Utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Samples OS and JVM figures, optionally keeping a timed history of them, each entry paired with a
 * value from the given IAdditonalInformation source.
 */
public class OSSystemInfo<INFO>
{
	// The JVM runtime
	
	private static final Runtime runtime = Runtime.getRuntime();
	
	// The standard management bean
	
	private static final OperatingSystemMXBean osMXBean;
	
	// The Oracle internal stuff
	
	private static final com.sun.management.OperatingSystemMXBean sunOsMXBean;
	
	// Gather OS information platform's dependent

	static
	{
		OperatingSystemMXBean mxBean;
		try
		{
			mxBean = ManagementFactory.getOperatingSystemMXBean();
		}
		catch (final Throwable t)
		{
			mxBean = null;
			ILog.SEVERE(
				OSSystemInfo.class, 
				"Failed retrieving java.lang.management.OperatingSystemMXBean bean",
				t
			);
		}

		osMXBean = mxBean;
		// Null when the bean could not be obtained or is not the com.sun subtype, since instanceof
		// is false for null. getDetails then always returns null.
		sunOsMXBean = osMXBean instanceof com.sun.management.OperatingSystemMXBean
			? (com.sun.management.OperatingSystemMXBean)osMXBean
			: null
		;
	}
	
	// The basic information

	public static final class Basic
	{
		/**
		 * These initializers run inside the constructor, so any exception surfaces in getBasic and
		 * is turned into a null result.
		 */
		public final String osArchitecture = OSSystemInfo.osMXBean.getArch();
		public final String osName         = OSSystemInfo.osMXBean.getName();
		public final String osVersion      = OSSystemInfo.osMXBean.getVersion();
		
		private Basic()
		{
		}
	};
	
	/**
	 * Gets some basic information about the operating system.
	 */
	public static Basic getBasic()
	{
		try
		{
			if (osMXBean == null)
			{
				return null;
			}
			
			return new Basic();
		}
		catch (final Throwable t)
		{
			ILog.WARNING(
				OSSystemInfo.class, 
				"Security manager prohibits access to OS Java information",
				t
			);
			
			return null;
		}
	}

	/**
	 * Average of the system load this last minute,
	 * or -1 if the operating system bean is not available.
	 */
	public static double getSystemLoadAverage()
	{
		// The bean itself also returns a negative value when the platform cannot provide a load
		// average.
		return osMXBean != null ? osMXBean.getSystemLoadAverage()  : -1;
	}
	
	/**
	 * The number of processors available to the Java virtual machine.
	 */
	public static int getAvailableProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}
	
	/**
	 * Additional information that the Java virtual machine 
	 * can make available from the underlying operating system.
	 */
	public static final class Details
	{
		public final long totalJVMMemorySize = OSSystemInfo.runtime.totalMemory();
		public final long freeJVMMemorySize = OSSystemInfo.runtime.freeMemory();
		
		// Platform dependent stuff

		private static boolean initialized;
		private static boolean totalPhysicalMemoryAvailable;
		private static boolean freePhysicalMemoryAvailable;
		private static boolean committedVirtualMemoryAvailable;
		/**
		 * Physical memory in bytes or -1 if none.
		 */
		public final long totalPhysicalMemorySize;
		/**
		 * Free physical memory in bytes or -1 if none.
		 */
		public final long freePhysicalMemorySize;
		/**
		 * Size which is guaranteed to exist for the running 
		 * process in bytes or -1 if none.
		 */
		public final long committedVirtualMemorySize;

		private static boolean totalSwapSpaceAvailable;
		private static boolean freeSwapSpaceAvailable;
		/**
		 * Swap memory in bytes or -1 if none.
		 */
		public final long totalSwapSpaceSize;
		/**
		 * Free swap memory in bytes or -1 if none.
		 */
		public final long freeSwapSpaceSize;
		
		private static boolean systemCPULoadAvailable;
		private static boolean processCPULoadAvailable;
		private static boolean processCPUTimeAvailable;

		/**
		 * Might be in range #0.0-1.0 or -1.0 if not available
		 */
		public final double systemCPULoad;
		/**
		 * Might be in range #0.0-1.0 or -1.0 if not available
		 */
		public final double processCPULoad;
		/**
		 * Process CPU time in milliseconds or -1 if none.
		 */
		public final long processCPUTime;

		Details()
		{
			// The first Details ever built probes every value and records in the static flags
			// which ones came back non-negative. Every later Details, from any OSSystemInfo, calls
			// only those getters and puts -1 for the rest without retrying.
			if (initialized)
			{
				totalPhysicalMemorySize = totalPhysicalMemoryAvailable
					? sunOsMXBean.getTotalMemorySize()
					: -1L
				;

				freePhysicalMemorySize = freePhysicalMemoryAvailable
					? sunOsMXBean.getFreeMemorySize()
					: -1L
				;

				committedVirtualMemorySize = committedVirtualMemoryAvailable
					? sunOsMXBean.getCommittedVirtualMemorySize()
					: -1L
				;

				totalSwapSpaceSize = totalSwapSpaceAvailable
					? sunOsMXBean.getTotalSwapSpaceSize()
					: -1L
				;

				freeSwapSpaceSize = freeSwapSpaceAvailable
					? sunOsMXBean.getFreeSwapSpaceSize()
					: -1L
				;

				systemCPULoad = systemCPULoadAvailable
					? sunOsMXBean.getCpuLoad()
					: -1
				;

				processCPULoad = processCPULoadAvailable
					? sunOsMXBean.getProcessCpuLoad()
					: -1
				;

				processCPUTime = processCPUTimeAvailable
					? sunOsMXBean.getProcessCpuTime() / 1_000_000
					: -1L
				;
			}
			else
			{
				// Starts at -1 so a throwing call leaves the value marked unavailable.
				long l = -1L;
				
				try
				{
					l = sunOsMXBean.getTotalMemorySize();
				}
				catch (final Throwable t)
				{
					ILog.WARNING(
						OSSystemInfo.class, 
						"Host system does not support OS information 'totalPhysicalMemorySize': " + t
					);
				}
				
				totalPhysicalMemoryAvailable = l >= 0;
				totalPhysicalMemorySize = l;
				
				
				
				
				
				
				
				try
				{
					l = sunOsMXBean.getFreeMemorySize();
				}
				catch (final Throwable t)
				{
					// Reset is needed here because l still holds the previous reading; without it
					// a failed call would record the earlier value as available.
					l = -1L;
					ILog.WARNING(
						OSSystemInfo.class, 
						"Host system does not support OS information 'freePhysicalMemorySize': " + t
					);
				}
				
				freePhysicalMemoryAvailable = l >= 0;
				freePhysicalMemorySize = l;
				
				
				
				
				
				
				
				try
				{
					l = sunOsMXBean.getCommittedVirtualMemorySize();
				}
				catch (final Throwable t)
				{
					l = -1L;
					ILog.WARNING(
						OSSystemInfo.class, 
						"Host system does not support OS information 'committedVirtualMemorySize': " + t
					);
				}
				
				committedVirtualMemoryAvailable = l >= 0;
				committedVirtualMemorySize = l;

				
				
				
				
				
				
				try
				{
					l = sunOsMXBean.getTotalSwapSpaceSize();
				}
				catch (final Throwable t)
				{
					l = -1L;
					ILog.WARNING(
						OSSystemInfo.class, 
						"Host system does not support OS information 'totalSwapSpaceSize': " + t
					);
				}
				
				totalSwapSpaceAvailable = l >= 0;
				totalSwapSpaceSize = l;
				
				
				
				
				
				
				
				try
				{
					l = sunOsMXBean.getFreeSwapSpaceSize();
				}
				catch (final Throwable t)
				{
					l = -1L;
					ILog.WARNING(
						OSSystemInfo.class, 
						"Host system does not support OS information 'freeSwapSpaceSize': " + t
					);
				}
				
				freeSwapSpaceAvailable = l >= 0;
				freeSwapSpaceSize = l;

				

				
				
				
				
				// Same rule as l: starts at -1, and later catches reset it.
				double d = -1;
				
				try
				{
					d = sunOsMXBean.getCpuLoad();
				}
				catch (final Throwable t)
				{
					ILog.WARNING(
						OSSystemInfo.class, 
						"Host system does not support OS information 'systemCPULoad': " + t
					);
				}
				
				systemCPULoadAvailable = d >= 0;
				systemCPULoad = d;
				
				
				
				
				
				
				try
				{
					d = sunOsMXBean.getProcessCpuLoad();
				}
				catch (final Throwable t)
				{
					d = -1;
					ILog.WARNING(
						OSSystemInfo.class, 
						"Host system does not support OS information 'processCPULoad': " + t
					);
				}
				
				processCPULoadAvailable = d >= 0;
				processCPULoad = d;

				
				

				

				try
				{
					l = sunOsMXBean.getProcessCpuTime();
				}
				catch (final Throwable t)
				{
					l = -1;
					ILog.WARNING(
						OSSystemInfo.class, 
						"Host system does not support OS information 'processCPUTime': " + t
					);
				}
				
				processCPUTimeAvailable = l >= 0;
				// The bean reports nanoseconds; dividing by 1_000_000 gives milliseconds, e.g.
				// 2_500_000_000 ns becomes 2500 ms.
				processCPUTime = l >= 0 ? l / 1_000_000 : -1L;
				
				

				
				
				
				initialized = true;
			}
		}
	}

	/**
	 * Gets some informations about the operating system.
	 */
	public static Details getDetails()
	{
		try
		{
			if (sunOsMXBean == null)
			{
				return null;
			}
			
			return new Details();
		}
		catch (final Throwable t)
		{
			ILog.WARNING(
				OSSystemInfo.class, 
				"Security manager prohibits access to Oracle internal OS information",
				t
			);
			
			return null;
		}
	}

	private static final HistoryEntry<?>[] EMPTY_HISTORY = new HistoryEntry[0];
	/**
	 * 5_000 ms; 17_280 entries at this interval cover 86_400 s, one day.
	 */
	public static final long DEFAULT_INTERVAL = 
		
		5 * 1000
	;
	
	// The history
	
	private final IAdditonalInformation<INFO> additionalInfoSource;
	private Timer historyTimer;
	private final ArrayList<HistoryEntry<INFO>> history =
		new ArrayList<>()
	;
	private long historyInterval;
	// One day of entries at the default interval
	private int maxHistorySize =
		17_280
	;
	
	public static class HistoryEntry<INFO>
	{
		public final long timestamp = System.currentTimeMillis();
		public final Details details;
		public final INFO info;
		
		private HistoryEntry(
				final Details details, 
				final INFO info
			)
		{
			this.details = details;
			this.info = info;
		}
	}
	
	public OSSystemInfo(
			final IAdditonalInformation<INFO> additionalInfoSource
		)
	{
		this.additionalInfoSource = additionalInfoSource;
	}

	/**
	 * Starts system usage history gathering.
	 * 
	 * @return {@code false} if it was already running.
	 */
	public synchronized boolean startHistory(
			final long historyInterval
		)
	{
		if (historyTimer != null)
		{
			return false;
		}
		
		// A missing com.sun bean leaves history off and the existing entries untouched.
		final Details details = getDetails();
		if (details == null)
		{
			ILog.WARNING(
				this.getClass(), 
				"OS system information history is not available"
			);
			
			return false;
		}
		
		final INFO i = this.additionalInfoSource != null
			? this.additionalInfoSource.getAdditionalInformation()
			: null
		;
		final HistoryEntry<INFO> entry =
			new HistoryEntry<>(details, i)
		;
		
		// A restart discards earlier history; stopHistory alone keeps it readable.
		this.history.clear();
		this.history.add(entry);
		
		this.historyInterval = historyInterval;
		
		ILog.INFO(
			this.getClass(), 
			"OS system information history gathering every " +
			Utilities.formatEnglishDuration(historyInterval)
		);
		
		this.historyTimer = new Timer(true);
		// Daemon timer, so it never keeps the JVM alive. The first tick comes one interval after
		// the seed entry, and fixed-rate scheduling catches up after delays.
		this.historyTimer.scheduleAtFixedRate(
			new TimerTask()
			{
				@Override
				public void run()
				{
					// Gathered before taking the lock, so slow probing does not block getHistory
					// or stopHistory.
					final Details details = getDetails();
					if (details == null)
					{
						return;
					}
					
					synchronized (OSSystemInfo.this)
					{
						final INFO i = OSSystemInfo.this.additionalInfoSource != null
							? OSSystemInfo.this.additionalInfoSource.getAdditionalInformation()
							: null
						;
						
						// A loop rather than a single removal, so lowering the limit trims at
						// once; with 17_280 entries and a limit of 100, 17_181 are dropped, then
						// the add brings it back to 100.
						while (OSSystemInfo.this.history.size() >= OSSystemInfo.this.maxHistorySize)
						{
							OSSystemInfo.this.history.remove(0);
						}
						
						OSSystemInfo.this.history.add(
							new HistoryEntry<INFO>(details, i)
						);
					}
				}
			},
			new Date(entry.timestamp + historyInterval),
			historyInterval
		);
		
		return true;
	}
	
	/**
	 * Sets the maximum number of history entries.
	 * <p>
	 * Older entries will be automatically deleted
	 * when the limit is reached.
	 */
	public void setMaxHistorySize(
			final int maxSize
		)
	{
		// Accepts 100 through 99_999 inclusive; 100_000 is rejected.
		if (
				(maxSize < 100) || 
				(maxSize >= 100_000)
			)
		{
			throw new IllegalArgumentException(
				"Invalid range: 100-100_000): " + maxSize
			);
		}

		this.maxHistorySize = maxSize;
	}

	/**
	 * Gets the history gathering interval.
	 */
	public long getHistoryInterval()
	{
		return this.historyInterval;
	}
	
	/**
	 * Gets if this is gathering usage history.
	 */
	public boolean isGatheringHistory()
	{
		return this.historyTimer != null;
	}
	
	/**
	 * Stops system usage history gathering.
	 * 
	 * @return {@code false} if it was not running.
	 */
	public synchronized boolean stopHistory()
	{
		if (this.historyTimer == null)
		{
			return false;
		}
		
		this.historyTimer.cancel();
		this.historyTimer = null;
		
		return true;
	}
	
	/**
	 * Gets history entries at or after the given time in milliseconds,
	 * or all entries if the time is 0.
	 * <p>
	 * If there is not history for this time, 
	 * returns an empty array.
	 */
	@SuppressWarnings("unchecked")
	public synchronized HistoryEntry<INFO>[]
			getHistory(
					final long time
				)
	{
		final int count = this.history.size();
		if (
				(time == 0)
			)
		{
			return this.history.toArray(
				new HistoryEntry[count]
			);
		}
		
		// Finds the first entry at or after time and returns it and everything after, relying on
		// entries being appended oldest first.
		int i = 0;
		while (i < count)
		{
			if (
					(this.history.get(i).timestamp >= time)
				)
			{
				break;
			}
			
			i++;
		}

		// The shared zero-length array has no elements to change, so one instance serves every
		// call.
		if (i == count)
		{
			// No entry at or after the given time
			
			return
				(HistoryEntry<INFO>[])
				EMPTY_HISTORY
			;
		}
		
		// A fresh array, so later additions or removals do not change what the caller holds.
		final HistoryEntry<INFO>[] history =
			new HistoryEntry[count - i]
		;
		
		int index = 0;
		while (i < count)
		{
			history[index++] = this.history.get(i++);
		}
		
		return history;
	}
}
