package com.galvedor.server;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Objects;

/**
 * A print stream whose output stream can be replaced, e.g. when the trace file changes, so that
 * <code>System.out</code> and <code>System.err</code> can stay redirected to it. It flushes on each line.
 */
public class RedirectablePrintStream extends PrintStream {

	/**
	 * @param out the output stream
	 */
	public RedirectablePrintStream(OutputStream out) {
		super(Objects.requireNonNull(out, "out"), true);
	}

	/**
	 * Flushes the current output stream and writes to the new one from now on. The current output stream
	 * is not closed. The error state is cleared.
	 *
	 * @param out the new output stream
	 */
	public void setNewOutput(OutputStream out) {
		Objects.requireNonNull(out, "out");
		synchronized (this) {
			flush();
			this.out = out;
			clearError();
		}
	}
}
