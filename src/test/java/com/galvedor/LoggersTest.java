package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logging: the lines {@link Loggers} writes for {@link ILog} on the console streams it took when logging
 * started (SEVERE on the error stream), with the level, the time, the logger, the shortened class, the thread and the
 * message with its parameters; and the entries it hands to a redirector instead, for the default loggers and for
 * loggers of their own level. A level over 7 is refused.
 */
class LoggersTest {

	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@BeforeAll
	static void captureTheConsole() {
		PrintStream systemOut = System.out;
		PrintStream systemErr = System.err;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
		try {
			ILog.setLogLevel(ILog.INFO); // logging starts: the console streams are taken
		} finally {
			System.setOut(systemOut);
			System.setErr(systemErr);
		}
	}

	private static String since(ByteArrayOutputStream stream, int mark) {
		byte[] bytes = stream.toByteArray();
		return new String(bytes, mark, bytes.length - mark, StandardCharsets.UTF_8);
	}

	@Test
	void consoleLinesNameTheLevelTheClassTheThreadAndTheMessage() {
		String thread = Thread.currentThread().toString().substring(6);
		int outMark = out.size();
		int errMark = err.size();
		ILog.INFO(LoggersTest.class, "copied {} of {} files", 3, 7);
		ILog.FINE(LoggersTest.class, "not logged at level INFO");
		ILog.SEVERE(LoggersTest.class, "copy failed", "disk full");

		String info = since(out, outMark);
		assertTrue(info.matches("\\[INFO\\]    \\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  <system>  <ci\\.LoggersTest>  \\Q" + thread
				+ "\\E  copied 3 of 7 files\\R"), info);
		String severe = since(err, errMark);
		assertTrue(severe.startsWith("[SEVERE]  ") && severe.endsWith("  copy failed: [disk full]" + System.lineSeparator()), severe);
	}

	@Test
	void aRedirectorGetsTheEntriesOfEachLoggersLevel() {
		List<LogEntry> entries = new ArrayList<>();
		boolean[] flushed = { false };
		assertTrue(Loggers.setRedirector(new ILoggerRedirector() {
			@Override public void onEventLogged(LogEntry entry) { entries.add(entry); }
			@Override public void disposeAndFlush() { flushed[0] = true; }
		}));
		int console = out.size();
		Loggers child = new Loggers("child");
		child.setLogLevel(ILog.WARNING);

		ILog.INFO(LoggersTest.class, "default level");
		child.logInternal(null, ILog.INFO, "cls", "under the child's level", null);
		child.logInternal(null, ILog.WARNING, "cls", "{} files left", new Object[] { 2, "/tmp/a", "/tmp/b" });
		child.setLogLevel(0); // the level of ILog again
		child.logInternal(null, ILog.INFO, "cls", "at the ILog level", null);
		assertTrue(Loggers.setRedirector(null));

		assertTrue(flushed[0]);
		assertEquals(console, out.size(), "nothing on the console");
		assertEquals(List.of("default level", "2 files left\n - 1 = [/tmp/a]\n - 2 = [/tmp/b]", "at the ILog level"),
				entries.stream().map(LogEntry::getMessage).toList());
		assertEquals(List.of("<system>", "child", "child"), entries.stream().map(LogEntry::getLoggerName).toList());
		assertEquals(List.of(ILog.INFO, ILog.WARNING, ILog.INFO), entries.stream().map(LogEntry::getLevel).toList());
		assertEquals("ci.LoggersTest", entries.get(0).getClassName());
		assertFalse(Loggers.setRedirector(null), "no redirector to replace");

		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> child.setLogLevel(8));
		assertEquals("Invalid log level (0-7): 8", refused.getMessage());
	}
}
