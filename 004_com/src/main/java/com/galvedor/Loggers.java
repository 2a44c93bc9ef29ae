/*
 * Routes log messages. The static log methods pick the Loggers attached to the current virtual
 * thread's data, or else a shared "<system>" instance. That instance filters by level, then either
 * hands a LogEntry to the global redirector or prints a formatted line to the captured console
 * streams. Levels run from 1 (most severe) to 7; out-of-range levels become 3. An instance level
 * of 0 defers to ILog's level. Messages fill "{}" placeholders from their parameters, and surplus
 * parameters are listed after the text.
 */
package com.galvedor;

import com.galvedor.log.ConsoleRedirector;
import com.galvedor.virtual.ThreadData;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.PrintStream;

public class Loggers {
  
  /** Display names of the log levels 1-7 */
  private static String[] levelNames = {
      Messages.getString("ILog.SEVERE"),
      Messages.getString("ILog.WARNING"),
      Messages.getString("ILog.INFO"),
      Messages.getString("ILog.CONFIG"),
      Messages.getString("ILog.FINE"),
      Messages.getString("ILog.FINER"),
      Messages.getString("ILog.FINEST")
    };

  static {
    // The padding width is the longest level name, but at least 7 characters, so that "UNKNOWN"
    // also fits. With all names at most 7 long, "INFO" is followed by 3 pad spaces.
    int maxlen = 7;
    for (int i = 6; i >= 0; --i)
      maxlen = Math.max(maxlen, levelNames[i].length());
    StringBuilder indentBuilder = new StringBuilder();
    while (maxlen-- > 0)
      indentBuilder.append(' ');
    indent = indentBuilder.toString();
    prependString = "";
  }

  /**
   * Assigned in the static block above, which Java allows for a static final field declared later.
   */
  private static final String indent;

  public static final String INDENT = "          ";

  /**
   * Put in front of every console line. It is empty unless changed from outside.
   */
  public static String prependString;

  public static String getLevelString(int level) {
    return level > 0 && level <= 7 ? levelNames[level-1] : "UNKNOWN";
  }

  public static String getLevelStringFormatted(int level) {
    final String s = level > 0 && level <= 7 ? levelNames[level-1] : "UNKNOWN";
    // substring cannot go out of range, because indent is at least as long as every name,
    // including "UNKNOWN".
    return '[' + s +"] " + Loggers.indent.substring(s.length()); 
  }

  private final static Loggers defaultLoggers = new Loggers("<system>");
  
  private static ILoggerRedirector redirector;
  
  private static PrintStream stdoutStream;
  
  private static PrintStream stderrStream;

  /**
   * Until this runs, get_stdout and get_stderr fall back to System.out and System.err.
   */
  static void initStreams() {
    PrintStream[] streams = ConsoleRedirector.intialize();
    stdoutStream = streams[0];
    stderrStream = streams[1];
  }

  public static void stdout_println(String txt) {
    get_stdout().println(txt);
  }

  public static void stderr_println(String txt) {
    get_stderr().println(txt);
  }

  public static PrintStream get_stdout() {
    final PrintStream stream = stdoutStream;
    return stream != null ? stream : System.out;
  }
  public static PrintStream get_stderr() {
    final PrintStream stream = stderrStream;
    return stream != null ? stream : System.err;
  }

  public static Loggers getDefault() {
    return defaultLoggers;
  }
  
  public static ILoggerRedirector getRedirector() {
    return redirector;
  }
  
  /**
   * Returns false when the same redirector is already set. The previous one is disposed and
   * flushed outside the lock so that its flush cannot block other callers of this method.
   */
  public static boolean setRedirector(ILoggerRedirector redirect) {
    ILoggerRedirector prev;
    synchronized(Loggers.class) {
      prev = redirector;
      if (redirect == prev)
        return false;
      redirector = redirect;
    }
    if (prev != null)
      prev.disposeAndFlush();
    return true;
  }

  public static Loggers getCurrent() {
    final ThreadData currentThreadData = VirtualThreadGroup.getCurrentThreadData();
    if (currentThreadData != null) {
      final Loggers loggers = currentThreadData.getLoggers();
      if (loggers != null)
        return loggers;
    }
    return defaultLoggers;
  }

  public static void log(int level, String classname, String message) {
    getCurrent().logInternal(null, level, classname, message, (Object[])null);
  }

  public static void log(int level, String classname, String message, Object param1) {
    // A null param1 means no parameters, so the message prints unchanged instead of as "msg:
    // [null]".
    getCurrent().logInternal(null, level, classname, message, param1 != null ? new Object[]{param1} : null);
  }

  public static void log(int level, String classname, String message, Object param1, Object param2) {
    // A null param2 is dropped. For example, ("a {} b {}", x, null) keeps only x and prints "a x b
    // {}".
    getCurrent().logInternal(null, level, classname, message, param2 != null ? new Object[]{param1, param2} : param1 != null ? new Object[]{param1} : null);
  }

  public static void log(int level, String classname, String message, Object ... params) {
    getCurrent().logInternal(null, level, classname, message, params);
  }

  /**
   * The forced variants skip the level threshold but still map bad levels to 3.
   */
  public static void logForced(int level, String classname, String message) {
    getCurrent().logInternalForced(null, level, classname, message, null);
  }

  public static void logForced(int level, String classname, String message, Object param1) {
    getCurrent().logInternalForced(null, level, classname, message, param1 != null ? new Object[]{param1} : null);
  }

  public static void logForced(int level, String classname, String message, Object param1, Object param2) {
    getCurrent().logInternalForced(null, level, classname, message, param2 != null ? new Object[]{param1, param2} : param1 != null ? new Object[]{param1} : null);
  }

  public static void logForced(int level, String classname, String message, Object ... params) {
    getCurrent().logInternalForced(null, level, classname, message, params);
  }

  private final String childPrefix;

  private int logLevel;

  private final String name;

  public Loggers() {
    this(null);
  }
  
  public Loggers(String name) {
    this.name = name == null ? "" : name;
    // The name followed by two spaces separates it from the class name on console lines. It is
    // empty for an unnamed instance.
    childPrefix = name == null ? "" : name+"  ";
  }
  
  public String getName() {
    return name;
  }
  
  /**
   * 0 is accepted and means "use ILog's level".
   */
  public void setLogLevel(final int level) {
    if (level < 0 || level > 7)
      throw new IllegalArgumentException("Invalid log level (0-7): "+level);
    logLevel = level;
  }

  public int getLogLevel() {
    int level = logLevel;
    return level != 0 ? level : ILog.getLogLevel();
  }
  
  public void logInternal(Thread t, int level, String classname, String message, Object[] params) {
    // Out-of-range levels are treated as 3 before the threshold test. For example, level 9 against
    // a threshold of 3 is logged as INFO.
    if (level < 1 || level > 7)
      level = 3;
    if (level > getLogLevel())
      return;
    logInternalForced(t, level, classname, message, params);
  }
  
  public void logInternalForced(Thread t, int level, String classname, String message, Object[] params) {
    // Messages from this class name are dropped even when forced.
    if("cz.vutbr.web.csskit.antlr4.SimplePreparator".equals(classname))
      return;

    final long eventTime = System.currentTimeMillis();
    if (level < 1 || level > 7)
      level = 3;
    if (t == null)
      t = Thread.currentThread();
    // Drops the first six characters of Thread.toString(), which for a platform thread is the word
    // "Thread".
    final String threadName = t.toString().substring(6);

    final ILoggerRedirector r = redirector;
    if (r != null) {
      // The redirector receives the logger name and the raw fields. The level label, date and
      // prefixes are used only for console output.
      r.onEventLogged(new LogEntry(eventTime, level, name, classname, threadName, formatMessage(message, "", params)));
    } else {
      StringBuilder b = new StringBuilder(prependString)
          .append(getLevelStringFormatted(level))
          .append(Utilities.formatDate(eventTime))
          .append("  ")
          .append(childPrefix)
          .append('<').append(classname).append(">  ").append(threadName)
          .append("  ").append(formatMessage(message, INDENT, params));
      if (level == 1)
        get_stderr().println(b.toString());
      else
        get_stdout().println(b.toString());
    }
  }
  
  /**
   * With one parameter and no "{}", the result is "fmt: [p]". Otherwise each parameter fills the
   * next "{}". Leftover placeholders stay literal, and surplus parameters are numbered on new
   * lines. For example, "a {}" with [1, 2] gives "a 1\n - 1 = [2]".
   */
  private String formatMessage(String fmt, String indent, Object[] params) {
    if (fmt == null)
      fmt = "";
    final int pn;
    if (params == null || (pn = params.length) == 0)
      return fmt;

    final StringBuilder b = new StringBuilder();
    if (pn == 1 && fmt.indexOf("{}") < 0)
      return b.append(fmt).append(": [").append(Utilities.toString(params[0])).append("]").toString();

    int j = 0, n = 0, x;
    for (Object param : params) {
      x = fmt.indexOf("{}", j);
      if (x < 0) {
        b.append(fmt.substring(j)).append("\n - ").append(++n).append(" = [").append(Utilities.toString(param)).append(']');
        // Moving j to the end makes each further surplus parameter append only its numbered line.
        j = fmt.length();
        continue;
      }
      b.append(fmt, j, x).append(Utilities.toString(param));
      j = x+2;
    }
    b.append(fmt.substring(j));
    return b.toString();
  }

}
