package com.galvedor.app.builder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Convenience interface that represents a file when building applications.
 * 
 */
public interface IIFile extends IIResource {

	/**
	 * Opens the contents of the file for reading.
	 * 
	 * @param record the progress monitor of the build, or null.
	 * 
	 * @return the stream, which the caller closes.
	 * 
	 * @throws IOException if the file cannot be opened.
	 */
	InputStream openInputStream(Object record) throws IOException;

	/**
	 * Gets the size of the file.
	 * 
	 * @return the size in bytes.
	 */
	long getFileSize();

	/**
	 * Gets the time the file was last modified.
	 * 
	 * @return the time in milliseconds, or 0 if it is not known.
	 */
	long getLastModified();
}
