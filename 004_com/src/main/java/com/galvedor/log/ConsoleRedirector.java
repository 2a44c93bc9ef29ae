package com.galvedor.log;

import java.io.PrintStream;

/**
 * Keeps the log's console output on the process console: captures the standard output and error streams when
 * logging starts, so that the log keeps writing to them even if <code>System.out</code> and
 * <code>System.err</code> are replaced later (e.g. by a screen output redirection to a trace file).
 */
public final class ConsoleRedirector {

  private static PrintStream[] consoleStreams;

  private ConsoleRedirector() {
  }

  /**
   * Captures the console streams at the first call; later calls return the same streams.
   * @return a new array with the console's standard output stream at index 0 and error stream at index 1
   */
  public static synchronized PrintStream[] intialize() {
    if (consoleStreams == null)
      consoleStreams = new PrintStream[] { System.out, System.err };
    return consoleStreams.clone();
  }
}
