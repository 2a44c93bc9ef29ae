package com.galvedor.comm;

import com.galvedor.prop.IWebServerPortConfig;

/**
 * Server settings that configure the web server.
 */
public interface IServerSettings {

	/**
	 * @return the maximum number of threads of the web server thread pool
	 */
	public int getWSMaxThreads();

	/**
	 * @return the minimum number of threads of the web server thread pool
	 */
	public int getWSMinThreads();

	/**
	 * @return the idle time-out in milliseconds of the threads of the web server thread pool
	 */
	public int getWSIdleTimeout();

	/**
	 * @return the number of reserved threads of the web server thread pool, -1 for a heuristic value
	 */
	public int getWSReservedThreads();

	/**
	 * @return the HTTP status code used to redirect plain HTTP requests to HTTPS, or 0 for no redirection
	 */
	public int getWSRedirectCodeHTTP_to_HTTPS();

	/**
	 * @return the configurations of the ports the web server listens to
	 */
	public IWebServerPortConfig[] getPortConfigurations();

	/**
	 * @return true if directory listing is allowed
	 */
	public boolean isDirectoryListingAllowed();

	/**
	 * @return true if responses are gzip-compressed (and pre-compressed <code>.gz</code> files are served)
	 */
	public boolean useGzip();

	/**
	 * @return the number of days request log files are kept, 0 or less for no request log
	 */
	public int getWSLogsRetainDays();

	/**
	 * @return the directory of the request log files, or null for no request log
	 */
	public String getWSLogDirectory();
}
