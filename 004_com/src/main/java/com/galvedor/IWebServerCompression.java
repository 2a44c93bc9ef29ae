package com.galvedor;

import java.io.File;

/**
 * Redirections of the web server to other files, e.g. to the compressed versions of the HTML files.
 */
public interface IWebServerCompression {

	/**
	 * Redirects a web server resource key (a file name of the web server root) to a file.
	 *
	 * @param key the resource key, e.g. <code>iiziRunDevel.root</code>
	 * @param file the file served for the key
	 */
	public void addFileRedirection(String key, File file);

	/**
	 * Redirects a file or directory of the web server root to another file or directory.
	 *
	 * @param file the file or directory requested
	 * @param target the file or directory served instead
	 */
	public void addFileRedirection(File file, File target);
}
