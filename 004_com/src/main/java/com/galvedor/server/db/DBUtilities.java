package com.galvedor.server.db;

import com.galvedor.IFileURLResolver;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.jdbc.IDBConnectionPool;
import com.galvedor.jdbc.JDBCHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Utilities for accessing the galvedor database.
 * 
 */
public class DBUtilities {

	/**
	 * Default database directory.
	 */
	public static final String DEFAULT_DATABASE_DIRECTORY = "db";

	/**
	 * <code>true</code> when the database server starts automatically (default value), or <code>false</code> otherwise.<br>
	 */
	private static boolean serverAutoStart = true;
	
	/**
	 * <code>true</code> allows table creation, <code>false</code> does not allow.<br>
	 * <b>Attention:</b> if disabled, then the tables must exist before the application starts.
	 */
	private static boolean autoCreate = true;
	
	/**
	 * The database server host.
	 */
	private static String serverHost = "localhost";
	
	/**
	 * The database server port.
	 */
	private static int serverPort = 1527;
	
	/**
	 * Path to the galvedor database directory.
	 */
	private static String databaseDirectory = DEFAULT_DATABASE_DIRECTORY;
		
	/**
	 * The connection pool.
	 */
	private static IDBConnectionPool connectionPool;
	
	/**
	 * The file URL resolver.
	 */
	private static IFileURLResolver fileURLResolver = new IFileURLResolver() { };
	
	/**
	 * The flavor of database we are connecting to.
	 */
	private static IDBConnectionPool.Flavor flavor = IDBConnectionPool.Flavor.FLAVOR_UNKNOWN;

	/**
	 * Directory containing the database configuration file,<br>
	 * <code>null</code> to use the internal Derby database.<br>
	 */
	private static File confDirectory;
	
	/**
	 * Existence of base tables while the server starts.
	 * <code>0</code>: not yet created<br>
	 * <code>1</code>: ready<br>
	 * <code>-1</code>: creation of the connection pool failed.<br>
	 */
	private static int serverDatabaseReady;
	
	/**
	 * Returns the flavor of database we are connected to.
	 * @return flavor of database we are connected to.
	 */
	public static IDBConnectionPool.Flavor getJDBCFlavor() {
		// Stays FLAVOR_UNKNOWN until getConnectionPool creates a pool.
		return flavor;
	}

	/**
	 * Sets the directory containing the database configuration file <code>dbconf.properties</code>.<br>
	 * <b>You must call this method before first use of database</b>.<br>
	 * @param confDir the path to directory containing the database configuration file
	 * @throws FileNotFoundException if the directory or the configuration file does not exist
	 */
	public static void setDBConfDir(String confDir) throws FileNotFoundException {
		// Both checks run before the assignment, so a failing call keeps the previous directory.
		// The value is read only when the pool is first created.
		final File confDirFile = Utilities.getCanonicalFile(confDir);
		if (! confDirFile.isDirectory())
			throw new FileNotFoundException("Database configuration directory \"" + confDirFile.getPath() + "\" is not found");
		// Check that the database configuration file is present
		final File confFile = new File(confDirFile, "dbconf.properties");
		if (! confFile.isFile())
			throw new FileNotFoundException("Database configuration file \"" + confFile.getPath() + "\" is not found");
		// Set it afterwards
		confDirectory = confDirFile;
	}

	/**
	 * Sets the file URL resolver responsible of converting <code>URL</code> objects to <code>File</code><br>
	 * instances.
	 * @param fileURLResolver the file URL resolver (<code>null</code> not accepted)
	 */
	public static void setFileURLResolver(IFileURLResolver fileURLResolver) {
		// Null is rejected with NullPointerException.
		DBUtilities.fileURLResolver = Objects.requireNonNull(fileURLResolver);
	}

	/**
	 * <b>For apps only:</b> Sets whether auto-create table feature is enabled (<code>true</code>) or disabled (<code>false</code>).<br>
	 * <b>You must call this method before connection pool open.</b><br>
	 * @param enabled the new value
	 */
	public static void setAutoCreate(boolean enabled) {
		// Read only when the pool is first created; later changes do not affect an existing pool.
		autoCreate = enabled;
	}
	
	/**
	 * <b>For apps only:</b> Sets whether auto-start feature is enabled (<code>true</code>) or disabled (<code>false</code>).<br>
	 * <b>You must call this method before connection pool open.</b><br>
	 * @param enabled the new value
	 */
	public static void setServerAutoStart(boolean enabled) {
		serverAutoStart = enabled;
	}
	
	/**
	 * <b>For apps only:</b> Sets the host for the server database.<br>
	 * <b>You must call this method before connection pool open.</b><br>
	 * @param serverHost the new value (must be non empty)
	 * @throws NullPointerException if the value is <code>null</code>
	 * @throws IllegalArgumentException if the value is an empty string
	 */
	public static void setServerHost(java.lang.String serverHost) {
		if (null == serverHost)
			throw new NullPointerException("host is null");
		if (serverHost.isEmpty())
			throw new IllegalArgumentException("Host name is empty for Client Derby driver");
		DBUtilities.serverHost = serverHost;
	}
	
	/**
	 * Gets the database server host.
	 * @return the database server host.
	 */
	public static String getServerHost() {
		return serverHost;
	}

	/**
	 * <b>For apps only:</b> Sets the port for the server database.<br>
	 * <b>You must call this method before connection pool open.</b><br>
	 * @param serverPort the new value (must be between 1 and 65534)
	 * @throws IllegalArgumentException if the value is out of bounds
	 */
	public static void setServerPort(int serverPort) {
		// Accepts 1 to 65534; 65535 is rejected.
		if ((serverPort < 1) || (serverPort > 65534))
			throw new IllegalArgumentException("Port must be 1 to 65534 for Client Derby driver");
		DBUtilities.serverPort = serverPort;
	}
	
	/**
	 * Gets the database server port.
	 * @return the database server port.
	 */
	public static int getServerPort() {
		return serverPort;
	}

	/**
	 * <b>For apps only:</b> Sets the database directory.<br>
	 * By default, the name of such directory is {@link #DEFAULT_DATABASE_DIRECTORY}.<br>
	 * <b>You must call this method before first use of database.</b><br>
	 * @param databaseDirectory the path of the database directory
	 * @throws FileNotFoundException if an inexistent or non-directory file is specified
	 * @throws IOException 
	 */
	public static void setDirectory(String databaseDirectory) throws FileNotFoundException, IOException {
		// Do some sanity checks first
		final File dbDir = (new File(databaseDirectory)).getCanonicalFile();
		if (! dbDir.exists())
			throw new FileNotFoundException("Database directory \"" + dbDir.getPath() + "\" does not exist");
		if (! dbDir.isDirectory())
			throw new FileNotFoundException("Database directory \"" + dbDir.getPath() + "\" is not a directory");
		// Stores the canonical path. The default "db" stays relative until this is called.
		DBUtilities.databaseDirectory = dbDir.getPath();
	}

	/**
	 * Gets the currently used database directory.
	 * @return the currently used database directory.
	 */
	public static String getDatabaseDirectory() {
		return databaseDirectory;
	}

	/**
	 * Registers a pool proxy and assigns the connection pool to it.<br>
	 * @param serverProxy the proxy (non <code>null</code>)
	 * @throws SQLException 
	 * @throws SecurityException if the proxy class is not in <code>com.galvedor</code> package
	 */
	public static void registerPoolProxy(IDBPoolProxy serverProxy) throws SQLException {
		//
		// A little bit of security
		String className = serverProxy.getClass().getName();
		// Only the proxy's class name is checked. Lambdas and anonymous classes declared under
		// com.galvedor packages pass.
		if (! className.startsWith("com.galvedor."))
			throw new SecurityException("Access denied");
		// Pass our connection pool to the proxy
		serverProxy.assignConnectionPool(resolveConnectionPool());
	}

	/**
	 * Resolves the connection pool from the arguments that have been set.
	 * @return the database connection pool
	 * @throws SQLException 
	 */
	private static synchronized IDBConnectionPool resolveConnectionPool() throws SQLException {
		// Synchronized on the class, like getConnectionPool, so pool creation happens once.
		return getConnectionPool(fileURLResolver);
	}
	
	/**
	 * Gets the shared connection pool.
	 * @param URLResolver the URL resolver
	 * @return the connection pool
	 * @throws SQLException if failed loading the connection pool
	 */
	public static synchronized IDBConnectionPool getConnectionPool(IFileURLResolver URLResolver) throws SQLException {
		// Created lazily once. On any failure the field stays null, so the next call retries, and
		// serverDatabaseReady becomes -1 unless an earlier call set it to 1.
		if (connectionPool == null) {
			try {
				final long t0 = System.currentTimeMillis();
				IDBConnectionPool newConnectionPool;
				//
				try {
					// The returned directory is used only for the internal Derby pool; a set
					// confDirectory takes precedence.
					final File confDirFile = JDBCHelper.initialize(URLResolver);
					//
					newConnectionPool =
						(confDirectory != null)?
							JDBCHelper.from("iiziServer Database", confDirectory)
						:	JDBCHelper.from("iiziServer Database",
								// Internal galvedor driver
								new DerbyImpl(
									confDirFile,
									new File(DBUtilities.getDatabaseDirectory()),
									serverAutoStart,
									serverHost,
									serverPort,
									"iiziServer",
									autoCreate,
									"iiziServer",
									"iizi"
								)
							)
					;
				} catch (Throwable e) {
					// Wrap everything
					throw new SQLException("Failed creating iiziServer database pool", e);
				}
				//
				flavor = newConnectionPool.getFlavor();
				//
				// Test that a connection can be obtained
				String step = "createPool";
				// Probe connection so a pool that cannot connect is never published. A null
				// connection is tolerated.
				try {
					Connection c = newConnectionPool.getConnection();
					if (c != null)
						c.close();
				} catch (Exception e) {
					throw new SQLException("Failed creating database connection pool (" + step + ")", e);
				}
				// SUBSCRIPTIONS is the only marker checked. If it exists, the base script is not
				// run at all.
				if (autoCreate) {
					//
					// Create tables if needed
					try (
						Connection conn = newConnectionPool.getConnection();
					) {
						// Create base tables if needed
						if (! isSubscriptionTableCreated(conn)) {
							ILog.INFO(DBUtilities.class, "Creating internal server database tables");
							createBaseTables(conn);
							conn.commit();
						}
					} catch(SQLException e) {
						throw new SQLException("Failed creating tables", e);
					}
				}
				// Set the new connection pool
				DBUtilities.connectionPool = newConnectionPool;
				ILog.FINE(DBUtilities.class, "Database connection pool " + connectionPool.getName() + " created @" + (System.currentTimeMillis() - t0) + "ms");
				serverDatabaseReady = 1;
			} finally {
				// Check the status
				if (serverDatabaseReady == 0) // not created: now mark the status
					serverDatabaseReady = -1;
			}
		}
		//
		return connectionPool;
	}

	/**
	 * Returns <code>true</code> when subscriptions table is created.
	 * @param connection the connection to the database
	 * @return <code>true</code> when subscriptions table is created
	 */
	private static boolean isSubscriptionTableCreated(Connection connection) {
		return isTableCreated(connection, "IZS", "SUBSCRIPTIONS");
	}

	/**
	 * Returns <code>true</code> when a specific table is created.
	 * @param conn the connection to the database
	 * @param schemaPerformingTest the schema that should contain the table to check
	 * @param tableToTest the table to check
	 * @return <code>true</code> when the specified table is created
	 */
	public static boolean isTableCreated(Connection conn, String schemaPerformingTest, String tableToTest) {
		try (
				Statement st = conn.createStatement();
			) {
				// WHERE 1=0 returns no rows but fails when the table is missing. Any SQLException,
				// whatever its cause, is reported as not created.
				ResultSet res = st.executeQuery("SELECT * FROM " + schemaPerformingTest + "." + tableToTest + " WHERE 1=0");
				res.close();
				return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Returns the galvedor server database readiness.<br>
	 * @return galvedor server database readiness.
	 */
	public static int getServerDatabaseReady() {
		return serverDatabaseReady;
	}

	/**
	 * Returns a connection to galvedor server database through the connection pool.
	 * @return the connection
	 * @throws SQLException
	 */
	public static Connection getPooledConnection() throws SQLException {
		return resolveConnectionPool().getConnection();
	}
	
	/**
	 * Creates the base tables from the bundled SQL resource.
	 * @param connection the connection to use
	 * @throws SQLException 
	 */
	private static synchronized void createBaseTables(Connection connection) throws SQLException {
		//
		// Create required tables from SQL file
		String baseClassRef = (DBUtilities.class).getName().replace('.', '/');
		// Resolves to a resource in this class's package, e.g.
		// "com/galvedor/server/db/createBaseTables.sql".
		String relFileName = baseClassRef.substring(0, baseClassRef.lastIndexOf('/') + 1) + "createBaseTables.sql";
		// Load the text file
		ILog.INFO(DBUtilities.class, "Creating base tables from SQL file " + relFileName);
		ClassLoader loader = (DBUtilities.class).getClassLoader();
		InputStream stream = loader.getResourceAsStream(relFileName);
		if (stream == null)
			throw new SQLException("Failed opening \"" + relFileName + "\"");
		try {
			createTables(connection, stream);
		} finally {
			// Close failures are ignored so they cannot hide the result of createTables.
			try { stream.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Prepares and executes the specified table creation statements.<br>
	 * Text following -- on a line is discarded as a comment.<br>
	 * Statements may be written in UTF-8 and indented using any number of spaces.<br> 
	 * @param connection the connection to use (committed after each statement)
	 * @param stream the stream to UTF-8 SQL statements
	 * @throws SQLException 
	 */
	public static synchronized void createTables(Connection connection, InputStream stream) throws SQLException {
		// Use UTF-8 always
		createTables(flavor, connection, stream, StandardCharsets.UTF_8, 4096);
	}

	/**
	 * Prepares and executes the specified table creation statements.<br>
	 * Text following -- on a line is discarded as a comment.<br>
	 * Statements may be indented using any number of spaces.<br> 
	 * @param Flavor the database flavor (<code>FLAVOR_UNKNOWN</code> not accepted if a &lt;FLAVOR_???&gt;: prefix is found)
	 * @param connection the connection to use (committed after each statement)
	 * @param stream the stream to SQL statements
	 * @param charset the character set of SQL file
	 * @param varcharThreshold the VARCHAR length used for plain TEXT columns
	 * @throws SQLException 
	 */
	public static synchronized void createTables
		(
			IDBConnectionPool.Flavor Flavor,
			Connection connection,
			InputStream stream,
			Charset charset,
			int varcharThreshold
		)
			throws SQLException
	{
		// Called through the one-argument overload with the current flavor, UTF-8 and a threshold
		// of 4096.
		String schemaPerformingTest = null;
		String latestTableToCreate = null;
		boolean createNewTable = true;
		final String AUTO_INCREMENT = "GENERATED BY DEFAULT AS IDENTITY";
		StringBuilder sb = new StringBuilder();
		try (
			// Read using the given charset
			BufferedReader rdr = new BufferedReader(new InputStreamReader(stream, charset))
		) {
			String line;
			while ((line = rdr.readLine()) != null) {
				// Any "--" ends the line, including one inside quoted text.
				int iComment = line.indexOf("--");
				if (iComment >= 0)
					line = line.substring(0, iComment);
				line = line.trim();
				//
				if (Flavor == IDBConnectionPool.Flavor.FLAVOR_MYSQL) {
					// Translate the auto-generated keys
						// ID int unsigned GENERATED BY DEFAULT AS IDENTITY, appID BIGINT,
						int iAutoComma = line.indexOf(AUTO_INCREMENT);
						// Only the first occurrence per line, and not at column 0. For example,
						// "ID int GENERATED BY DEFAULT AS IDENTITY," becomes "ID int
						// AUTO_INCREMENT,".
						if (iAutoComma > 0)
							line = line.substring(0, iAutoComma) + "AUTO_INCREMENT" + line.substring(iAutoComma + AUTO_INCREMENT.length());
				} // if MYSQL flavor
				//
				// Translate TEXT VARCHAR for database flavors
				if (Flavor == IDBConnectionPool.Flavor.FLAVOR_DERBY) {
					// Translated TEXT(...) into VARCHAR(...)
					int iTextA = line.indexOf("TEXT(");
					// For example, "name TEXT(200)," becomes "name VARCHAR(200),"; only the first
					// occurrence is changed.
					if (iTextA > 0)
						line = line.substring(0, iTextA) + "VARCHAR(" + line.substring(iTextA + 5);
					// Translated TEXT into VARCHAR(varcharThreshold)
					iTextA = line.indexOf("TEXT ");
					int iTextB = line.indexOf("TEXT");
					if ((iTextA < 0) && (iTextB > 0)) iTextA = iTextB;
					// A bare TEXT takes the threshold; with 4096, "note TEXT," becomes "note
					// VARCHAR(4096),".
					if (iTextA > 0)
						line = line.substring(0, iTextA) + "VARCHAR(" + varcharThreshold + ")" + line.substring(iTextA + 4);
					// Translated MEDIUMBLOB and LONGBLOB into BLOB
					line = line
						.replace("MEDIUMBLOB", "BLOB      ")
						.replace("LONGBLOB", "BLOB      ")
 					;
				} // if DERBY flavor
				//
				while (line.indexOf(" ,") >= 0)
					line = line.replace(" ,", ",");
				//
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			// Wrap exception
			throw new SQLException("Failed loading the SQL statements to create the database tables", e);
		}
		// Statements are split on every ';', so a ';' inside quoted text also splits. The
		// delimiter is dropped, so the executed text has no trailing ';'.
		StringTokenizer stSemiColon = new StringTokenizer(sb.toString(), ";");
		while (stSemiColon.hasMoreTokens()) {
			String nextToken = stSemiColon.nextToken();
			nextToken = nextToken.trim();
			// Empty pieces, such as those between ";;", are skipped.
			if (nextToken.isEmpty()) continue;
			// Eliminate comments
			StringWriter sw = new StringWriter();
			try {
				BufferedReader rdr = new BufferedReader(new StringReader(nextToken));
				String line;
				while ((line = rdr.readLine()) != null) {
					// A second pass that drops blank lines and indentation inside the statement.
					int iComment = line.indexOf("--");
					if (iComment >= 0)
						line = line.substring(0, iComment);
					line = line.trim();
					if (line.isEmpty()) continue;
					sw.write(line);
					sw.write('\n');
				}
			} catch (IOException e) {
				// never happens here for sure
			}
			//
			// Skip everything that does not take this flavor into account
			nextToken = sw.toString().trim();
			if (nextToken.isEmpty())
				continue;
			if (nextToken.replace(';', ' ').isBlank())
				continue;
			String flavorText = "";
			int iDbFlavor = nextToken.indexOf(":");
			// A "FLAVOR_X:" prefix limits the statement to that flavor. For example,
			// "FLAVOR_MYSQL: ALTER ..." runs only for FLAVOR_MYSQL, with the prefix removed.
			if ((iDbFlavor > 0) && nextToken.startsWith("FLAVOR_")) {
				String sdbFlavor = nextToken.substring(0, iDbFlavor);
				try {
					// An unknown name stops the whole script with SQLException. Statements already
					// executed stay committed.
					IDBConnectionPool.Flavor f = IDBConnectionPool.Flavor.valueOf(sdbFlavor);
					if (f != Flavor)
						continue; // skip this statement
					nextToken = nextToken.substring(iDbFlavor + 1).trim();
					flavorText = " flavored statement for " + f;
				} catch (Throwable e) {
					// Wrap all errors
					throw new SQLException("Unknown database flavor '" + sdbFlavor + "', statement: " + nextToken);
				}
			}
			//
			// Create tables if any
			if (nextToken.startsWith("CREATE TABLE ")) {
				// Table names must be schema-qualified. "CREATE TABLE IZS.APPS (" gives schema "
				// IZS" (the space is kept) and table "APPS".
				StringTokenizer stCreate = new StringTokenizer(nextToken, " ");
				String creOT = stCreate.nextToken(); // "CREATE"
				String tabOT = stCreate.nextToken(); // "TABLE"
				schemaPerformingTest = stCreate.nextToken(".");
				latestTableToCreate = stCreate.nextToken(". ");
				//
				createNewTable = false;
				// Before creating the table, check whether it already exists
				if (isTableCreated(connection, schemaPerformingTest, latestTableToCreate)) {
					ILog.INFO(DBUtilities.class, "IGNORING CREATION OF TABLE \"" + schemaPerformingTest + "." + latestTableToCreate + "\" --> IT ALREADY EXISTS");
					continue;
				}
				createNewTable = true;
			} else {
				// Check whether the table was already created previously
				if (! createNewTable) {
					ILog.INFO(DBUtilities.class, "TABLE \"" + schemaPerformingTest + "." + latestTableToCreate + "\" ALREADY EXISTS --> IGNORING execution of" + flavorText + ":\n    " + nextToken.replace("\n", "\n    ") + ";");
					continue;
				}
			}
			ILog.INFO(DBUtilities.class, "Executing" + flavorText + ":\n    " + nextToken.replace("\n", "\n    ") + ";");
			try (
				Statement statement = connection.createStatement();
			) {
				statement.execute(nextToken);
			}
			// Each statement is committed on its own. A failing statement throws, and those before
			// it remain applied.
			connection.commit();
		}
	}
}
