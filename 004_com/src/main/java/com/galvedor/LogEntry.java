package com.galvedor;

/**
 * A logged event, as passed to an {@link ILoggerRedirector}.
 */
public final class LogEntry {

  private final long eventTime;

  private final int level;

  private final String loggerName;

  private final String className;

  private final String threadName;

  private final String message;

  /**
   * @param eventTime the time of the event in epoch milliseconds
   * @param level the log level, 1 (SEVERE) ... 7 (FINEST)
   * @param loggerName the name of the logger ("" for the default one)
   * @param className the (shortened) name of the logging class
   * @param threadName the description of the logging thread
   * @param message the formatted message
   */
  public LogEntry(long eventTime, int level, String loggerName, String className, String threadName, String message) {
    this.eventTime = eventTime;
    this.level = level;
    this.loggerName = loggerName;
    this.className = className;
    this.threadName = threadName;
    this.message = message;
  }

  public long getEventTime() {
    return eventTime;
  }

  public int getLevel() {
    return level;
  }

  public String getLoggerName() {
    return loggerName;
  }

  public String getClassName() {
    return className;
  }

  public String getThreadName() {
    return threadName;
  }

  public String getMessage() {
    return message;
  }
}
