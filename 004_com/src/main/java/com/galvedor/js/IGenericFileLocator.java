package com.galvedor.js;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Resolves a class resource URL to a file of the file system, for class loaders whose URLs are not
 * plain <code>file:</code> URLs (e.g. bundle URLs). See {@link JSFiles#setFileLocator(IGenericFileLocator)}.
 */
@FunctionalInterface
public interface IGenericFileLocator {

	/**
	 * Converts a resource URL to a file.
	 *
	 * @param url the resource URL
	 * @return the file of the resource
	 * @throws IOException if the URL cannot be converted to a file
	 */
	File toFileURL(URL url) throws IOException;
}
