package com.galvedor.server.app;

import com.galvedor.util.IJarFile;
import com.galvedor.util.MemoryJarFile;

/**
 * An application stored in the database (tables <code>IZS.APPS</code> and
 * <code>IZS.APP_INSTANCE</code>): the enabled and approved instance of the application's
 * default version, loaded when the server starts.
 */
public class DBApp {

	/** The application ID. */
	public final String appID;

	/** The numeric ID of the application in the database. */
	public final long aid;

	/** The creation time of the application instance, in milliseconds. */
	public final long created;

	/** The version of the application instance. */
	public final String version;

	/** The name of the server configuration environment of the application instance. */
	public final String environment;

	/** The path of the application. */
	public final String path;

	/** The application jar read from the database, or null if the instance has none. */
	public final IJarFile jar;

	/**
	 * Creates the description of an application instance from the database.
	 *
	 * @param appID the application ID
	 * @param aid the numeric ID of the application in the database
	 * @param created the creation time of the application instance, in milliseconds
	 * @param version the version of the application instance
	 * @param environment the name of the server configuration environment
	 * @param path the path of the application
	 * @param jar the application jar read from the database, or null if there is none
	 */
	public DBApp(String appID, long aid, long created, String version, String environment, String path, MemoryJarFile jar) {
		this.appID = appID;
		this.aid = aid;
		this.created = created;
		this.version = version;
		this.environment = environment;
		this.path = path;
		this.jar = jar;
	}

	@Override
	public String toString() {
		return "DBApp[appID=" + appID + ",aid=" + aid + ",version=" + version + ",environment=" + environment + ",path=" + path + (jar != null ? ",jar" : "") + "]";
	}
}
