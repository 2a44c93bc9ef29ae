package com.galvedor.server.prop;

import com.galvedor.comm.IServerSettings;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IWebServerPortConfig;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.app.AppFactory;

import java.util.Collections;
import java.util.Map;

/**
 * The settings of the server, loaded from the server configuration file (<code>config.iiziServer</code>): web server
 * and its ports ({@link WebServerPortConfig} children), server configuration environments
 * ({@link ServerConfigEnvProps} children), mail senders, database, session parameters and limits of the server
 * services. Values not configured take their defaults.
 */
public class ServerSettings extends PropCnr implements IServerSettings {

	/** Name of the external host name of the web server. */
	public static final String EXTERNAL_HOST_NAME = "externalHostName";
	/** Name of the default server configuration environment name. */
	public static final String DEFAULT_ENVIRONMENT = "defaultEnv";
	/** Name of the comma-separated plug-ins of the server. */
	public static final String PLUGINS = "plugins";
	/** Name of the map of the web server directory aliases to their directories. */
	public static final String DIRECTORY_ALIASES = "directoryAliases";
	/** Name of the root directory of the file providers. */
	public static final String FILE_PROVIDER_ROOT = "fileProviderRoot";
	/** Name of the maximum number of web server threads. */
	public static final String WS_MAX_THREADS = "wsMaxThreads";
	/** Name of the minimum number of web server threads. */
	public static final String WS_MIN_THREADS = "wsMinThreads";
	/** Name of the idle time-out of the web server threads, in milliseconds. */
	public static final String WS_IDLE_TIMEOUT = "wsIdleTimeout";
	/** Name of the number of reserved web server threads. */
	public static final String WS_RESERVED_THREADS = "wsReservedThreads";
	/** Name of the HTTP status code of the redirections from HTTP to HTTPS. */
	public static final String WS_REDIRECT_CODE = "wsRedirectCode";
	/** Name of the flag allowing directory listings. */
	public static final String WS_DIRECTORY_LISTING = "wsDirectoryListing";
	/** Name of the flag enabling gzip compression. */
	public static final String WS_GZIP = "wsGzip";
	/** Name of the number of days the request logs are kept, 0 for no request log. */
	public static final String WS_LOGS_RETAIN_DAYS = "wsLogsRetainDays";
	/** Name of the directory of the request logs. */
	public static final String WS_LOG_DIRECTORY = "wsLogDirectory";
	/** Name of the flag enabling file uploads. */
	public static final String FILE_UPLOAD = "fileUpload";
	/** Name of the maximum size of an uploaded file, in megabytes. */
	public static final String MAX_UPLOAD_FILE_SIZE = "maxUploadFileSize";
	/** Name of the number of sent transactions kept for reconnections. */
	public static final String MAX_TRANSACTION_QUEUE = "maxTransactionQueue";
	/** Name of the heart-beat time-out of the sessions, in milliseconds. */
	public static final String HEARTBEAT_TIMEOUT = "heartBeatTimeout";
	/** Name of the time a paused session is kept for a reconnection, in milliseconds. */
	public static final String DORMANT_TIMEOUT = "dormantTimeout";
	/** Name of the idle time-out of the sessions, in milliseconds, -1 for none. */
	public static final String IDLE_TIMEOUT = "idleTimeout";
	/** Name of the write cache parameters of the end points: minimum length, maximum length, count. */
	public static final String CACHE_MIN_LENGTH = "cacheMinLength";
	/** Name of the maximum length of the cached strings. */
	public static final String CACHE_MAX_LENGTH = "cacheMaxLength";
	/** Name of the number of cached strings. */
	public static final String CACHE_COUNT = "cacheCount";
	/** Name of the maximum geolocation history size per user. */
	public static final String MAX_GEOLOCATION_HISTORY = "maxGeolocationHistory";
	/** Name of the maximum age of the server keys, in days. */
	public static final String MAX_SERVER_KEY_AGE = "maxServerKeyAge";
	/** Name of the maximum age of the files of the database file caches, in milliseconds. */
	public static final String DB_CACHE_MAX_FILE_AGE = "dbCacheMaxFileAge";
	/** Name of the maximum number of files of the database file caches. */
	public static final String DB_CACHE_MAX_FILE_COUNT = "dbCacheMaxFileCount";
	/** Name of the urlbox.io API key of the web thumbnails. */
	public static final String URLBOX_API_KEY = "urlboxIOAPIKey";
	/** Name of the maximum number of concurrent web thumbnail requests. */
	public static final String MAX_THUMBNAIL_REQUESTS = "maxThumbnailRequests";

	private static final PasswordPolicy userPasswordPolicy = new PasswordPolicy();

	/**
	 * Default constructor.
	 */
	public ServerSettings() {
	}

	/**
	 * @param atom the name of the settings
	 */
	public ServerSettings(Atom atom) {
		super(atom);
	}

	/**
	 * Sets the description of the server.
	 *
	 * @param description the description
	 */
	public void setDescription(String description) {
		setString(Atom.DESCR, description);
	}

	/**
	 * @return the root directory of the web server, or null when not configured
	 */
	public String getRootDirectory() {
		return getString(Atom.ROOT);
	}

	/**
	 * @param rootDirectory the root directory of the web server
	 */
	public void setRootDirectory(String rootDirectory) {
		setString(Atom.ROOT, rootDirectory);
	}

	/**
	 * @return the external host name (or URL) of the web server, or null when not configured
	 */
	public String getExternalHostName() {
		return getString(EXTERNAL_HOST_NAME);
	}

	/**
	 * @param externalHostName the external host name (or URL) of the web server
	 */
	public void setExternalHostName(String externalHostName) {
		setString(EXTERNAL_HOST_NAME, externalHostName);
	}

	/**
	 * @return the comma-separated plug-ins of the server, empty if none
	 */
	public String getPlugins() {
		return getString(PLUGINS, "");
	}

	/**
	 * @return the directory of each web server directory alias
	 */
	public Map<String, String> getWebServerDirectoryAliases() {
		final StringMapProp map = getProp(DIRECTORY_ALIASES, StringMapProp.class);
		return map != null ? map.getHashMap() : Collections.emptyMap();
	}

	/**
	 * @return the root directory of the file providers
	 */
	public String getFileProviderRoot() {
		return getString(FILE_PROVIDER_ROOT, "fileProvider");
	}

	// ---------------------------------------------------------------------------------------------
	// Server configuration environments
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return the name of the server configuration environment of the applications that name none
	 */
	public String getDefaultServerConfigurationEnvironmentName() {
		return getString(DEFAULT_ENVIRONMENT, "default");
	}

	/**
	 * @return the server configuration environments
	 */
	public ServerConfigEnvProps[] getServerConfigEnvironments() {
		return getProps(ServerConfigEnvProps.class);
	}

	/**
	 * Gets a server configuration environment.
	 *
	 * @param name the name of the environment
	 * @return the environment, or null when not configured
	 */
	public ServerConfigEnvProps getServerConfigEnvironment(String name) {
		return getProp(name, ServerConfigEnvProps.class);
	}

	/**
	 * Notifies the plug-ins of the environment of an application that the application is loaded.
	 *
	 * @param appFactory the application
	 * @throws ServerApplicationSetupException when a plug-in refuses the application
	 */
	public void onApplicationLoad(AppFactory appFactory) throws ServerApplicationSetupException {
		final ServerConfigEnvProps env = appFactory.getServerConfigEnvProps();
		if (env != null) {
			env.loadApplication(appFactory);
		}
	}

	/**
	 * Notifies the plug-ins of the environment of an application that the application is unloaded.
	 *
	 * @param appFactory the application
	 */
	public void onApplicationUnload(AppFactory appFactory) {
		final ServerConfigEnvProps env = appFactory.getServerConfigEnvProps();
		if (env != null) {
			env.unloadApplication(appFactory);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Web server
	// ---------------------------------------------------------------------------------------------

	@Override
	public int getWSMaxThreads() {
		return getInt(WS_MAX_THREADS, 200);
	}

	@Override
	public int getWSMinThreads() {
		return getInt(WS_MIN_THREADS, 8);
	}

	@Override
	public int getWSIdleTimeout() {
		return getInt(WS_IDLE_TIMEOUT, 60000);
	}

	@Override
	public int getWSReservedThreads() {
		return getInt(WS_RESERVED_THREADS, -1);
	}

	@Override
	public int getWSRedirectCodeHTTP_to_HTTPS() {
		return getInt(WS_REDIRECT_CODE, 0);
	}

	@Override
	public IWebServerPortConfig[] getPortConfigurations() {
		return getProps(IWebServerPortConfig.class);
	}

	@Override
	public boolean isDirectoryListingAllowed() {
		return getBool(WS_DIRECTORY_LISTING, false);
	}

	@Override
	public boolean useGzip() {
		return getBool(WS_GZIP, true);
	}

	@Override
	public int getWSLogsRetainDays() {
		return getInt(WS_LOGS_RETAIN_DAYS, 0);
	}

	@Override
	public String getWSLogDirectory() {
		return getString(WS_LOG_DIRECTORY, "logs");
	}

	/**
	 * @return true when files may be uploaded to the web server
	 */
	public boolean isFileUploadEnabled() {
		return getBool(FILE_UPLOAD, false);
	}

	/**
	 * @return the maximum size of an uploaded file, in megabytes
	 */
	public int getMaximumUploadFileSize() {
		return getInt(MAX_UPLOAD_FILE_SIZE, 10);
	}

	// ---------------------------------------------------------------------------------------------
	// Sessions and end points
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return the number of sent transactions kept for the resending after a reconnection
	 */
	public int getMaxTransactionQueue() {
		return Math.max(1, getInt(MAX_TRANSACTION_QUEUE, 256));
	}

	/**
	 * @return the time without heart-beat after which a heart-beat is sent, in milliseconds
	 */
	public long getHeartBeatTimeout() {
		return Math.max(1000L, getLong(HEARTBEAT_TIMEOUT, 30000L));
	}

	/**
	 * @return the time a paused session is kept for a reconnection, in milliseconds
	 */
	public long getDormantTimeout() {
		return Math.max(1000L, getLong(DORMANT_TIMEOUT, 120000L));
	}

	/**
	 * @return the time without activity after which a session is disposed of, in milliseconds, or -1 for none
	 */
	public long getIdleTimeout() {
		return getLong(IDLE_TIMEOUT, -1L);
	}

	/**
	 * @return the parameters of the string write cache of the end points: minimum string length, maximum string
	 *         length and number of strings
	 */
	public int[] getCacheParams() {
		return new int[] { getInt(CACHE_MIN_LENGTH, 4), getInt(CACHE_MAX_LENGTH, 256), getInt(CACHE_COUNT, 512) };
	}

	// ---------------------------------------------------------------------------------------------
	// Services
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return the password policy of the users
	 */
	public PasswordPolicy getUserPasswordPolicy() {
		return userPasswordPolicy;
	}

	/**
	 * @return the maximum number of locations kept in the geolocation history of a user
	 */
	public int getMaximumGeolocationHistorySizePerUser() {
		return getInt(MAX_GEOLOCATION_HISTORY, 100);
	}

	/**
	 * @return the maximum age of the server keys, in days
	 */
	public int getMaximumServerKeyAge() {
		return Math.max(1, getInt(MAX_SERVER_KEY_AGE, 30));
	}

	/**
	 * @return the maximum age of the files of the database file caches, in milliseconds
	 */
	public long getDBCacheMaxFileAge() {
		return getLong(DB_CACHE_MAX_FILE_AGE, 30L * 24 * 3600 * 1000);
	}

	/**
	 * @return the maximum number of files of a database file cache
	 */
	public int getDBCacheMaxFileCount() {
		return getInt(DB_CACHE_MAX_FILE_COUNT, 10000);
	}

	/**
	 * @return the urlbox.io API key of the web thumbnails, empty when not configured
	 */
	public String getUrlboxIOAPIKey() {
		return getString(URLBOX_API_KEY, "");
	}

	/**
	 * @return the maximum number of concurrent web thumbnail requests
	 */
	public int getMaxConcurrentThumbnailsRequests() {
		return Math.max(1, getInt(MAX_THUMBNAIL_REQUESTS, 4));
	}

	@Override
	public ServerSettings clone() {
		try {
			return (ServerSettings) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}
}
