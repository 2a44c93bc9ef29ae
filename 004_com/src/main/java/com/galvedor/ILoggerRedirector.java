package com.galvedor;

/**
 * Receives the logged events instead of the console, set with {@link Loggers#setRedirector(ILoggerRedirector)}.
 */
public interface ILoggerRedirector {

  /**
   * Called for each logged event, in the logging thread.
   * @param entry the event
   */
  void onEventLogged(LogEntry entry);

  /**
   * Called when this redirector is replaced: writes out what is pending and releases the resources.
   */
  void disposeAndFlush();
}
