/*
 * Copies a text stream, such as a child process's stdout or stderr, into the logger line by line
 * on a background thread started by the constructor. Each line is logged at the level fixed at
 * construction. The loop ends at end of stream, on a read failure, or when the closed flag is seen
 * before the next read. close then marks the redirector closed, wakes closeWait callers and closes
 * the stream.
 */
package com.galvedor;

import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogStreamRedirector {

  /**
   * Only level-1 lines are filtered, and only the two ANTLR version-mismatch messages are dropped.
   * Every other line is logged.
   */
  public static boolean shouldIgnore(final int level, final String text) {
    return level == 1
        && (text.startsWith("ANTLR Tool version ") && text.contains(" used for code generation does not match the current runtime version ")
            || text.startsWith("ANTLR Runtime version ") && text.contains(" used for parser compilation does not match the current runtime version "));
  }

  public static void createStreamReadirector(final int level, String msgClassName, final Process process) {
    new LogStreamRedirector(level, msgClassName, process.getInputStream());
  }

  /**
   * stdout is logged at level 3 and stderr at level 1, the most severe level.
   */
  public static void createStreamReadirectors(final String msgClassName, final Process process) {
    new LogStreamRedirector(3, msgClassName, process.getInputStream());
    new LogStreamRedirector(1, msgClassName, process.getErrorStream());
  }

  private final InputStream stream;
  private boolean closed;

  public LogStreamRedirector(int level, String msgClassName, InputStream stream) {
    this(level, msgClassName, null, stream);
  }

  public LogStreamRedirector(final int level, final String msgClassName, final String threadNamePrefix, InputStream stream) {
    this.stream = stream;
    VirtualThreads.getVirtualThreads().startThread(()->{
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
        for (;;) {
          if (closed)
            break;
          final String text = reader.readLine();
          if (text == null)
            break;
          if (shouldIgnore(level, text))
            continue;
          // A non-empty prefix is glued directly before the line text.
          Loggers.log(level, msgClassName, threadNamePrefix == null || threadNamePrefix.isEmpty() ? text : threadNamePrefix + text);
        }
      } catch (Throwable tw) {
        ILog.WARNING(getClass(), "Failed reading input stream for " + msgClassName, tw);
      }
      // Runs however the loop ended, including after a caught failure, so closeWait callers are
      // always woken.
      close();
    }, msgClassName, 4);
  }

  public boolean closeWait() throws InterruptedException {
    return closeWait(-1);
  }

  /**
   * A negative timeout waits without limit, because 0 means no limit to wait. The result is the
   * state on waking, so a timeout or a spurious wake-up can return false.
   */
  public boolean closeWait(final long timeout) throws InterruptedException {
    synchronized(this) {
      if (closed)
        return true;
      // a negative timeout waits without limit
      this.wait(timeout < 0 ? 0 : timeout);
      return closed;
    }
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    synchronized(this) {
      if (closed)
        return;
      // The flag is set under the lock before notifyAll, so a woken waiter reads true. The stream
      // is closed outside the lock, and a failure to close is ignored.
      closed = true;
      this.notifyAll();
    }
    try {
      stream.close();
    } catch (IOException ignore) {
    }
  }

}
