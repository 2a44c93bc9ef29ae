/*
 * Collects all text from a stream on a background thread, adding '\n' after every line. Each line
 * can also be echoed, indented, to a print adapter. getOutput blocks until the stream ends or
 * reading fails, then appends everything collected to the caller's builder.
 */
package com.galvedor;

import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OutputReader {

  private final StringBuilder output = new StringBuilder();

  private boolean finished;

  public OutputReader(final InputStream inputStream) {
    this(inputStream, null);
  }

  public OutputReader(final InputStream inputStream, final IPrintAdapter console) {
    VirtualThreads.getVirtualThreads().startThread(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
        String line;
        while ((line = reader.readLine()) != null) {
          output.append(line).append('\n');
          // A failing echo is ignored so that it cannot stop collection.
          if (console != null) try { console.println("          "+line); } catch (Throwable ignore) {}
        }
      } catch (Exception ignore) {
      }
      // finished is set under the lock before notifyAll, so a blocked getOutput wakes and sees it.
      synchronized (OutputReader.this) {
        finished = true;
        OutputReader.this.notifyAll();
      }
    }, "OutputReader", 4);
  }

  public synchronized void getOutput(final StringBuilder builder) {
    // Interrupts are swallowed, so the caller keeps waiting until the reader thread finishes.
    while (!finished) {
      try {
        this.wait();
      } catch (Exception ignore) {
      }
    }
    builder.append(output.toString());
  }

}
