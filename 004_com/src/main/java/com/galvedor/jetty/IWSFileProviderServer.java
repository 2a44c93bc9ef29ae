package com.galvedor.jetty;

import java.io.File;

/**
 * Provides files served by the web server for external URL paths (the <code>/$$...</code> resource paths).
 */
public interface IWSFileProviderServer
{
	/**
	 * Gets the file for a path of the web server.
	 *
	 * @param path the path in the context, starting with '/'; a query part is ignored
	 * @return the file, or null if the path is not provided
	 */
	public File getFileResourceFromExternalURL(String path);
}
