package com.galvedor.server.db;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.jdbc.IDBConnectionPool;
import com.galvedor.server.app.DBApp;
import com.galvedor.util.MemoryJarFile;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

/**
 * Static functions to access database and tables.
 * 
 */
public class DBFunctions {

	/**
	 * The instance.
	 */
	private static DBFunctions instance;
	
	/**
	 * Returns the instance of the DB functions.
	 * @return the instance of the DB functions.
	 * @throws SQLException 
	 */
	public static DBFunctions getInstance() throws SQLException {
		// Reads the field once into a local, then re-checks it under the class lock, so at most
		// one constructor call succeeds. If the constructor throws, the field stays null and the
		// next call tries again.
		DBFunctions instance = DBFunctions.instance;
		if (instance == null) {
			synchronized(DBFunctions.class) {
				instance = DBFunctions.instance;
				if (instance == null)
					instance = DBFunctions.instance = new DBFunctions();
			}
		}
		return instance;
	}
	
	/**
	 * The connectionPool.
	 */
	private IDBConnectionPool connectionPool;
	
	/**
	 * Creates an instance of the DB Functions.
	 * @throws SQLException
	 */
	private DBFunctions() throws SQLException {
		// The lambda's class is declared in this package, so its name starts with "com.galvedor."
		// and passes the check in registerPoolProxy. The pool is created or reused and assigned
		// before the constructor returns.
		DBUtilities.registerPoolProxy(pool -> DBFunctions.this.connectionPool = pool);
	}

	/**
	 * Open a database connection from connection pool.
	 * @return an open db connection
	 * @throws SQLException
	 */
	Connection openConnection() throws SQLException {
		// The pool was assigned by the proxy callback in the constructor.
		return connectionPool.getConnection();
	}

	/**
	 * Executes specified operation using a new pooled connection.<br>
	 * If the connection is not in auto-commit mode, it is committed before the operation runs.<br>
	 * @param operation the DB operation
	 * @return the operation output
	 * @throws SQLException 
	 * @throws NotFoundException 
	 */
	public static <RESULT> RESULT execute(DBOperation<RESULT> operation) throws SQLException, NotFoundException {
		return execute(null, operation);
	}

	/**
	 * Executes specified operation using the given connection, or a new pooled connection.<br>
	 * If a new connection is not in auto-commit mode, it is committed before the operation runs.<br>
	 * @param connection Existing connection to use or <code>null</code> to create one
	 * @param operation the DB operation
	 * @return the operation output
	 * @throws SQLException 
	 * @throws NotFoundException 
	 */
	public static <RESULT> RESULT execute(Connection connection, DBOperation<RESULT> operation) throws SQLException, NotFoundException {
		// A caller-supplied connection is neither committed nor closed here; the caller owns it.
		if (connection != null)
			return operation.run(connection);
		try (
			Connection c = getInstance().openConnection()
		) {
			// Ends any open transaction before the operation starts. No commit follows the
			// operation, so the operation commits its own changes. The pooled connection is closed
			// on return or on an exception.
			if (! c.getAutoCommit()) c.commit();
			return operation.run(c);
		}
	}

	/**
	 * Retrieves the numeric application ID based on its name ID.
	 * @param appNameID the application name ID
	 * @return the numeric application ID
	 * @throws NotFoundException 
	 * @throws SQLException 
	 */
	public static long getAppID(String appNameID) throws NotFoundException, SQLException {
		return getAppID(null, appNameID);
	}

	/**
	 * Retrieves the numeric application ID based on its name ID.
	 * @param connection Existing connection to use or <code>null</code> to create one
	 * @param appNameID the application name ID
	 * @return the numeric application ID
	 * @throws NotFoundException 
	 * @throws SQLException 
	 */
	public static long getAppID(Connection connection, String appNameID) throws NotFoundException, SQLException {
		// Lowercases with Locale.ENGLISH so the result does not depend on the default locale.
		// Stored app_name_id values must be lowercase to match.
		final String nameID = appNameID.toLowerCase(Locale.ENGLISH);
		return execute(connection, (conn) -> {
			try (
				PreparedStatement pstat = conn.prepareStatement("SELECT aid from IZS.APPS where app_name_id=?");
			) {
				pstat.setString(1, nameID);
				try (
					ResultSet rs = pstat.executeQuery();
				) {
					// Only the first row is used. No row becomes NotFoundException rather than a
					// zero ID.
					if (! rs.next())
						throw new NotFoundException("Application name ID '" + nameID + "' is not found");
					return rs.getLong(1);
				}
			}
		});
	}

	/**
	 * Returns enabled apps whose default version row is enabled and approved (approval 0), in
	 * app_id order. App IDs in the given set, which must not be null, are skipped. Per-app
	 * failures are logged and skipped, not thrown.
	 */
	public static DBApp[] getEnabledApps(Set<String> loadTheseInsteadOfDBs) throws SQLException {
		ILog.INFO(DBFunctions.class, "Retrieving enabled apps from database");
		// One-element array because the lambda cannot assign a captured local.
		final int [] countLoaded = new int[1];
		final ArrayList<DBApp> apps = new ArrayList<>();
		final long nanoBefore = System.nanoTime();
		//
		execute((conn) -> {
			try (
				ResultSet resultSet =
					conn.prepareStatement(
						//   1        2    3       4           5
						"SELECT enabled,aid,app_id,def_version,created FROM IZS.APPS ORDER BY app_id"
					)
					.executeQuery();
			) {
				while (resultSet.next()) {
					//
					// Read the enabled status
					boolean mainEnabled = resultSet.getBoolean(1);
					// Disabled rows are skipped without a log entry.
					if (! mainEnabled)
						continue;
					final long appNumID = resultSet.getLong(2);
					final String appID = resultSet.getString(3);
					final String useVersion = resultSet.getString(4);
					final long timestamp = resultSet.getLong(5);
					//
					// Ignore the database entry if it was loaded from command line
					if (loadTheseInsteadOfDBs.contains(appID)) {
						// The command-line copy wins; the database row is only reported.
						ILog.WARNING(
							DBFunctions.class,
							"App ID \"" + appID + "\" version \"" + useVersion + "\" found in database but overridden by server command line app loading: ignoring the database app entry from " + Utilities.formatDate(timestamp)
						);
						continue;
					}
					//
					// Read the selected default instance
					try (
						PreparedStatement pstat =
							conn.prepareStatement(
								//   1      2        3        4           5     6    7
								"SELECT enabled,approval,unapproved,environment,created,path,jar FROM IZS.APP_INSTANCE where aid=" + appNumID + " AND version=?"
							);
					) {
						pstat.setString(1, useVersion);
						try (
							ResultSet rs = pstat.executeQuery();
						) {
							// A missing version row is logged and the app is left out; the loop
							// continues.
							if (! rs.next()) {
								ILog.SEVERE(
									DBFunctions.class,
									"App ID \"" + appID + "\" version \"" + useVersion + "\" not found in database, database app entry from " + Utilities.formatDate(timestamp)
								);
							} else if (! rs.getBoolean(1)) { // if enabled
								//
								// Log the disabled default instance
								ILog.INFO(
									DBFunctions.class,
									"Ignoring loading of App ID \"" + appID + "\" version \"" + useVersion + "\": it is not enabled"
								);
							} else {
								
								//
								// The application instance is enabled:
								// check the approval
								int approved = rs.getInt(2); // approval
								// Only approval 0 loads. 1 to 3 have names, and any other value is
								// logged as a number. The continue closes rs and pstat through
								// try-with-resources.
								if (approved != 0) {
									//
									// Log the warning that the application instance is not approved
									String approvedText;
									switch (approved) {
									case 1:
										approvedText = "waiting";
										break;
									case 2:
										approvedText = "processing";
										break;
									case 3:
										approvedText = "rejected";
										break;
									default:
										approvedText = "unknown (" + approved + ")";
									}
									String appInstInfo = approvedText;
									String unapproved = rs.getString(3);
									// The rejection reason is appended only when the column is not
									// NULL.
									if (unapproved != null)
										appInstInfo += ", reason = " + unapproved;
									//
									ILog.INFO(
										DBFunctions.class,
										"Ignoring loading of App ID \"" + appID + "\" version \"" + useVersion + "\": approval state = " + appInstInfo
									);
									continue;
								}
								//
								// Load the application instance
								String env = rs.getString(4);
								long created = rs.getLong(5);
								String path = rs.getString(6);
								Blob blob = rs.getBlob(7); // jar
								MemoryJarFile jarFile = null;
								// A NULL jar still adds the app with a null jarFile, but it is not
								// counted in countLoaded.
								if (blob != null) {
									final long nanoReadBefore = System.nanoTime();
									try (
										JarInputStream inputStream = new JarInputStream(blob.getBinaryStream(), true);
									) {
										jarFile = MemoryJarFile.createJarFile(inputStream, false, null, created);
									} catch (IOException e) {
										ILog.SEVERE(DBFunctions.class, "Failed loading App ID \"" + appID + "\" version \"" + useVersion + "\" from database", e);
										// An unreadable jar skips the app entirely; it is not
										// added to the list.
										continue;
									}
									// Nanoseconds divided by 1000000 truncate to milliseconds,
									// e.g. 2999999 ns logs as 2ms.
									ILog.INFO(
										DBFunctions.class,
										"Loaded App ID \"" + appID + "\" version \"" + useVersion + "\" from database in " + ((System.nanoTime() - nanoReadBefore) / 1000000L) + "ms, entry created " + Utilities.formatDate(created)
									);
									// Counts only apps whose jar was read from the database, so it
									// can be less than apps.size().
									++countLoaded[0];
								}
								// Finally, add the app to the list
								apps.add(
									new DBApp(appID, appNumID, created, useVersion, env, path, jarFile)
								);
							}
						}
					}
				}
			}
			// The result is unused; apps and countLoaded carry the output.
			return null;
		});
		//
		// Return the enabled apps
		final int count = apps.size();
		String appInfo = "";
		// The timing suffix appears only when at least one jar was read. It covers the whole query
		// loop, not only the jar reads.
		if (countLoaded[0] > 0)
			appInfo = " (loaded " + countLoaded[0] + " from it in " + ((System.nanoTime() - nanoBefore) / 1000000L) + "ms)";
		ILog.INFO(DBFunctions.class, "Found " + count + " enabled and approved App IDs from database" + appInfo + ": " + apps.stream().map((app)-> app.appID).collect(Collectors.joining(", ")));
		return apps.toArray(new DBApp[count]);
	}
}
