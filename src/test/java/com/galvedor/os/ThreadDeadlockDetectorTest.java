package com.galvedor.os;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

import com.galvedor.ILog;
import com.galvedor.ILoggerRedirector;
import com.galvedor.LogEntry;
import com.galvedor.Loggers;

/**
 * Diagnostics: the periodic check of {@link ThreadDeadlockDetector} finds the deadlock of two test threads,
 * each holding the lock the other one waits for, and logs both threads with their stacks as SEVERE; starting the check
 * a second time does nothing.
 */
class ThreadDeadlockDetectorTest {

	@Test
	void aDeadlockOfTwoThreadsIsLoggedWithTheirStacks() throws Exception {
		LinkedBlockingQueue<LogEntry> log = new LinkedBlockingQueue<>();
		Loggers.setRedirector(new ILoggerRedirector() {
			@Override public void onEventLogged(LogEntry entry) { log.add(entry); }
			@Override public void disposeAndFlush() { }
		});
		ReentrantLock first = new ReentrantLock();
		ReentrantLock second = new ReentrantLock();
		CountDownLatch bothHold = new CountDownLatch(2);
		Thread a = lockBoth("deadlock-a", first, second, bothHold);
		Thread b = lockBoth("deadlock-b", second, first, bothHold);
		try {
			assertTrue(ThreadDeadlockDetector.startDeadlockCheck(100));
			assertFalse(ThreadDeadlockDetector.startDeadlockCheck(100), "already checking");

			LogEntry report;
			do {
				report = log.poll(20, TimeUnit.SECONDS);
				assertNotNull(report, "no deadlock reported");
			} while (!report.getMessage().startsWith("DEADLOCKED THREADS DETECTED"));
			String message = report.getMessage();
			assertTrue(report.getLevel() == ILog.SEVERE && message.startsWith("DEADLOCKED THREADS DETECTED: count = 2\n"), message);
			assertTrue(message.contains("\n - Thread: " + a) && message.contains("\n - Thread: " + b), message);
			assertTrue(message.contains(ThreadDeadlockDetectorTest.class.getName() + ".lambda$"), message);
		} finally {
			ThreadDeadlockDetector.stopDeadlockCheck();
			a.interrupt();
			b.interrupt();
			Loggers.setRedirector(null);
		}
		assertFalse(ThreadDeadlockDetector.stopDeadlockCheck(), "already stopped");
	}

	/** A thread that takes one lock, then the other one once both threads hold their first lock */
	private static Thread lockBoth(String name, ReentrantLock held, ReentrantLock wanted, CountDownLatch bothHold) {
		Thread thread = new Thread(() -> {
			held.lock();
			try {
				bothHold.countDown();
				bothHold.await();
				wanted.lockInterruptibly();
				wanted.unlock();
			} catch (InterruptedException e) {
				// released by the test
			} finally {
				held.unlock();
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
