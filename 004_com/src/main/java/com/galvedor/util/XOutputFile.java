package com.galvedor.util;

import com.galvedor.Utilities;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output file of ISO lines: each line is written as ISO-8859-1 bytes followed by {@link #isoNewLine},
 * the counterpart of {@link XFile#readISOLine()}.
 */
public class XOutputFile implements Closeable {

	/**
	 * The byte that ends an ISO line: a line feed.
	 */
	public static final int isoNewLine = '\n';

	private final OutputStream out;

	/**
	 * Creates or truncates a file.
	 *
	 * @param fileName the file name
	 * @throws IOException if the file cannot be opened for writing
	 */
	public XOutputFile(String fileName) throws IOException {
		out = new BufferedOutputStream(new FileOutputStream(fileName));
	}

	/**
	 * Writes a line as ISO-8859-1 bytes (a character outside ISO-8859-1 is written as '?') and the line end.
	 *
	 * @param line the line, without line end
	 * @throws IOException if the write fails
	 */
	public void writeISOLine(String line) throws IOException {
		out.write(Utilities.getBytes(line));
		out.write(isoNewLine);
	}

	/**
	 * Writes the buffered lines and closes the file.
	 *
	 * @throws IOException if the write or the close fails
	 */
	@Override
	public void close() throws IOException {
		out.close();
	}
}
