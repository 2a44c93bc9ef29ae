package com.galvedor.jdbc;

import com.galvedor.IFileURLResolver;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.prop.PropCnr;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class to turn property settings into database connections in the form
 * of database connection pool instances.
 *
 */
public class JDBCHelper
{
    /** Resolver used to locate the JDBC drivers directory. */
    static IFileURLResolver urlResolver;
    
    /**
     * Maps a supported property key to an alternate key, which is tried when the primary key is
     * missing. For example, "url" falls back to "URL".
     */
    private static final HashMap<String, String> propertyKeyMap = new HashMap<String, String>(3);
    
    /**
     * Guarded by synchronizing on the map itself. Keys are pool names made unique by register().
     */
    private static HashMap<String, DbcpConnectionPool> connectionPools = new HashMap<String, DbcpConnectionPool>();
    
    /**
     * JAR components reside here.
     */
    static File activeDriversDir;
    
    /**
     * Key-to-key mapping from {@link DbcpConnectionPool#SUPPORTED_PROPERTIES} to
     * Eclipse IDE key names.
     */
    static
    {
        propertyKeyMap.put("classpath",         "jarList");
        propertyKeyMap.put("driverClassName",   "driverClass");
        propertyKeyMap.put("url",               "URL");
    }

    
    /**
     * Set to <tt>true</tt> to copy the JDBC drivers to the private directory on initialization.
     */
    private static boolean usePrivateDirectory;
    
    /**
     * Private user directory for JDBC drivers.
     */
    private static File privateDriversDir;
    
    /**
     * When true, found properties are printed to stderr with password values masked.
     */
    static boolean debugLogging = SystemConfig.isDevelopmentMode;
    
    /**
     * Sets up the static reference for a new directory to load JDBC driver libraries from, rather
     * than the default directory "jdbc-drivers" residing in the same class path as the iizi.com
     * API.
     * <p>
     * The private scope reference will be used when subsequent calls
     * to {@link #initialize(IFileURLResolver)} is made.
     *
     * @param value <tt>true</tt> to create the private directory if missing and to copy the
     * JDBC drivers to it on initialization.
     *
     * @return If successful then <tt>null</tt> is returned, otherwise a failure description e.g.
     * is returned such as a directory does not exist, is not a directory but a file or OS failing
     * to create the requested directory.
     */
    public static String setUsePrivateDirectory(final boolean value)
    {
        // For example, user.home /home/u gives /home/u/.iizi/jdbc-drivers.
        File p = new File(System.getProperty("user.home"), ".iizi/jdbc-drivers");
        p = Utilities.getCanonicalFile(p);
        // TEST 1: Directory exists?
        if (!p.exists())
        {
            // Create the directory?
            if (value)
            {
                try
                {
                    Files.createDirectories(p.toPath());
                }
                catch (IOException | InvalidPathException e)
                {
                    return "Failed creating user directory for JDBC drivers \"" + p + "\": " + e.getMessage();
                }
            }
            else
            {
                // Failure: no such directory
                return "Private user directory for JDBC drivers \"" + p + "\" does not exist";
            }
        }
        // TEST 2: Path to directory, and not a file?
        if (!p.isDirectory())
        {
            return "Private user directory for JDBC drivers \"" + p + "\" is not a directory but a file";
        }
        // We're good!
        usePrivateDirectory = value;
        privateDriversDir = p;
        return null;
    }

    /**
     * Determines directory where to read JDBC Jar files from.
     * 
     * @param urlResolver An interface to resolve an URL to a local file.
     * @return Absolute path to driversDir for the implementation drivers.
     * @throws IOException Means that either; a) the class loader which loaded this class
     * could not resolve the resource that denotes the default JDBC jar driver directory
     * (sub-directory "jdbc-drivers" in the application's class path), or; b) the resolver
     * failed resolving the URL to canonical resource.
     */
    public static File initialize(IFileURLResolver urlResolver)
            throws IOException
    {
        // Not initialized yet?
        if (JDBCHelper.urlResolver == null)
        {
            // Initialize the active drivers directory
            String message = "The JDBC drivers directory \"jdbc-drivers\" cannot be located";
            // Looked up through the class loader, so "jdbc-drivers" must be on the class path of
            // this class.
            URL url = JDBCHelper.class.getClassLoader().getResource("jdbc-drivers");
            File drDir = null;
            // URL for the JDBC drivers has been found?
            if (url != null)
            {
                // Is a directory?
                try
                {
                    drDir = urlResolver.resolveURL(url);
                    if (!drDir.exists())
                    {
                        message += ": resource \"" + drDir.getPath() + "\" is not found from URL " + url;
                    }
                    else if (!drDir.isDirectory())
                    {
                        message += ": resource \"" + drDir.getPath() + "\" is not a directory from URL " + url;
                    }
                    else
                    {
                        message = null;
                    }
                }
                // Failed resolving the URL to a canonical directory
                catch (Exception e)
                {
                    message += ": resource \"" + drDir + "\" is not found from URL " + url;
                }
            }
            // URL for the JDBC drivers not found!
            else
            {
                message += ": URL resource not found";
            }
            // Configure the activeDriversDir after success
            if (message == null)
            {
                activeDriversDir = drDir;
            }
            // Throw exception if some kind of failure tweaked the message
            else
            {
                throw new IOException(message);
            }
            // Set before the private directory step. Once the bundled directory resolves, later
            // calls skip all of this and just return activeDriversDir, even if the step below
            // throws.
            JDBCHelper.urlResolver = urlResolver;
        
            // Adjustments to private scope resources
            if (privateDriversDir != null)
            {
                if (!privateDriversDir.isDirectory())
                {
                    throw new FileNotFoundException("Private user directory for JDBC drivers \""
                            + privateDriversDir + "\" is not found");
                }
                // Drivers are copied only when requested. The active directory switches to the
                // private one either way.
                if (usePrivateDirectory)
                {
                    // Copy the JDBC Driver Classes to the private directory first
                    UpdateJDBCDriversDirectory.copyJDBCDriversTo(privateDriversDir, urlResolver);
                }
                activeDriversDir = privateDriversDir;
            }
        }
        
        // Finished!
        return activeDriversDir;
    }

    /**
     * Parses a comma-separated list of classpath elements (a list of directories or compressed JAR/ZIP archives).
     * This method is NOT to be used for paths with OS wildcards such as "../xyz/*". At end of operation, this method returns an URL list.
     * <p/>
     * The given list can be used for instantiating a new URLClassLoader, optionally given a specified parent.
     *
     * @param someDir The path to the directory associated with the class path declaration. Can be <tt>null</tt>, in which case
     * the class path elements are interpreted as canonical paths.
     * @param classPath list of URLs, comma separated, or <tt>null</tt> when requesting the default URL given the setting
     * of someDir.
     * @return The parsed and validated URL[].
     * @throws IOException Something failed related to I/O.
     */
    public static URL[] getClassLoaderURLs(File someDir, String classPath)
            throws IOException
    {
        Path dirPath = null;
        ArrayList<URL> urls = new ArrayList<URL>();

        // Get the directory where the driver lies and validate it
        if (someDir != null)
        {
            someDir = Utilities.getCanonicalFile(someDir);
            if (!someDir.isDirectory())
                throw new FileNotFoundException("The 'dir' parameter " + someDir.getPath() + " is not a directory");
            try {
                dirPath = someDir.toPath();
            } catch (InvalidPathException e) {
                throw new IOException("Invalid path \"" + someDir.getAbsolutePath() + "\"", e);
            }
        }

        // Process the given paths.
        if (classPath != null && !classPath.isEmpty())
        {
            // Entries are separated by commas, trimmed, and skipped when empty. With someDir /d, "
            // derby/a.jar , ,b" resolves /d/derby/a.jar and /d/b. Path.resolve keeps an absolute
            // entry as it is.
            StringTokenizer tok = new StringTokenizer(classPath, ",");
            while (tok.hasMoreTokens())
            {
                String p = tok.nextToken().trim();
                if (p.isEmpty()) continue;
                File f = null;
                try
                {
                    // Relative: resolve relative path and create canonical file
                    if (dirPath != null)
                        f = Utilities.getCanonicalFile(dirPath.resolve(p).toFile());
                    // Absolute: create canonical file
                    else
                        f = Utilities.getCanonicalFile(p);

                    // Directory?
                    if (!f.isFile())
                    {
                        // A path that is neither a file nor a directory is rejected.
                        if (!f.isDirectory())
                            throw new FileNotFoundException("Path \"" + p + "\""
                                    + " (" + f.getPath() + ") is not found");
                    }
                    // File: Check suffix
                    else
                    {
                        String filename = f.getName();
                        int dotIndex = filename.lastIndexOf('.');
                        String suffix;
                        // The suffix check ignores case. "x.JAR" and "x.zip" pass, while "x" and
                        // "x.tar.gz" fail.
                        if (dotIndex < 0 || (!(suffix = filename.substring(dotIndex + 1)).equalsIgnoreCase("jar")
                                && !suffix.equalsIgnoreCase("zip")))
                        {
                            throw new IOException("Path \"" + p + "\""
                                    + " (" + f.getPath() + ") is not a Jar or a Zip file");
                        }
                    }
                    // Success: add path
                    urls.add(toClassLoaderUrl(f));
                }
                catch (Exception e)
                {
                    // Every failure for an entry, including path resolution, aborts the whole
                    // list. Only the message is kept, not the cause.
                    String message = "Invalid path \"" + p + "\" for URL";

                    // Canonical path logged?
                    if (f != null)
                    {
                        message += " (" + f.getPath() + ")";
                    }
                    throw new IOException(message + ": " + e.getMessage());
                }
            }
        }
        else if (someDir != null)
        {
            try
            {
                // With no class path, the directory itself becomes the only URL. When someDir is
                // also null, the result is an empty array.
                urls.add(toClassLoaderUrl(someDir));
            }
            catch (Exception e)
            {
                throw new IOException("Invalid path \"" + someDir.getPath()
                        + "\" for URL: " + e.getMessage());
            }
        }

        // Return the array
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * Verifies the URL is valid for a URLClassLoader input URL, created with
     * special consideration for JAR files.
     *
     * @param f The file for the URL, either a directory or a JAR/ZIP file.
     * @return The URL ready for URLClassLoader.
     * @throws IOException If the canonical file or the URL cannot be obtained.
     */
    private static final URL toClassLoaderUrl(File f)
            throws IOException
    {
        // Prepare the parameter 'f' to a URLClassLoader URL[] array component
        f = f.getCanonicalFile();
        URL u;
        // Only JAR files go through XJarFile. ZIP files and directories use a plain file URL.
        if (f.isFile() && f.getName().toLowerCase().endsWith(".jar"))
        {
            u = XJarFile.getJarFile(f).getURL();
        }
        else
        {
            u = f.toURI().toURL();
        }
        return u;
    }

    /**
     * Creates a connection pool from the configuration found in the given directory.
     * 
     * @param name Name to logically identify the connection pool.
     * @param databaseDir
     * @return the connection pool
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     */
    public static IDBConnectionPool from(
            String name,
            File databaseDir)
        throws IOException, SQLException
    {
        Properties conf = DbcpConnectionPool.loadConfiguration(databaseDir);
        // "description" is removed so it is not passed on as a connection property, and is
        // appended to the pool name instead. For example, "Main" becomes "Main - <description>".
        Object description = conf.remove("description");
        if (description instanceof String)
        {
            name = name + " - " + description;
        }
        
        return register(name, DbcpConnectionPool.create(
                name,
                databaseDir,
                conf,
                null));
    }

    
    /**
     * Creates a connection pool for the Derby configuration, preferring a "dbconf.properties"
     * file in the active drivers directory when present.
     * @param name User descriptive name of the connection.
     * @param derby
     * @return the connection pool
     */
    public static IDBConnectionPool from(
            String name,
            DerbyImpl derby)
    throws IOException, SQLException
    {
        // activeDriversDir must be set by initialize(). A "dbconf.properties" file there replaces
        // the Derby settings entirely.
        File rootPath = activeDriversDir;
        // Is this a modified Derby configuration that has been installed on the filesystem?
        Properties dbConf;
        try
        {
            File dbConfProp = new File(rootPath, "dbconf.properties");
            if (dbConfProp.isFile())
            {
                dbConf = DbcpConnectionPool.loadConfiguration(rootPath);
            }
            // Use what we got given as the defaults
            else
            {
                dbConf = derby.toProperties();
            }
            // Name customizing?
            Object description = dbConf.remove("description");
            if (description instanceof String)
            {
                name += " - " + description;
            }
        }
        catch (FileNotFoundException ignore)
        {
            // In this fallback, the name is not extended and "description" stays in the
            // properties.
            dbConf = derby.toProperties();
        }
        // Return a connection pool based on whatever we got
        return register(name, DbcpConnectionPool.create(
                name,
                rootPath,
                dbConf,
                derby));
    }

    /**
     * Translate database property container details to a set of pooled connection properties.
     * 
     * @param name Name to given to the pool
     * @param cnr Property container holding the connection details.
     * @param prefs Not used.
     * @return The connection pool based on the details (custom properties) found in the property container.
     * 
     * @throws SQLException etc.
     * @throws IOException
     */
    public static IDBConnectionPool from(
        String name,
        PropCnr cnr,
        Properties prefs)
    throws SQLException, IOException
    {
        Properties dbConf = new Properties();
        // For each supported key, the key itself is tried first, then its mapped alternate. A
        // value is kept only if its class equals the class of the default value and it is a
        // String, Boolean, Integer or Long. For example, a Long where an Integer is expected is
        // logged and skipped.
        for (Map.Entry<String, Object> e: DbcpConnectionPool.SUPPORTED_PROPERTIES.entrySet())
        {
            // eKey ends up holding whichever key supplied the value, for the error message below.
            String cKey = e.getKey(), eKey = cKey;
            // Get the value from the property container
            Object value, mandatory;
            if ((value = cnr.getPropValue(eKey)) != null)
            {
                if (debugLogging)
                {
                    if (cKey.equals("password"))
                        System.err.println(" * Found key 'password' --> '***** (hidden)'");
                    else
                        System.err.println(" * Found key '" + cKey + "' --> " + value);
                }
            }
            // Is the mapped Eclipse propery defined?
            else if ((eKey = propertyKeyMap.get(cKey)) != null)
            {
                if ((value = cnr.getPropValue(eKey)) != null)
                {
                    if (debugLogging)
                    {
                        System.err.println(" * Found key " + cKey + " --> " + value + ", named " + eKey + " for the Eclipse Database properties");
                    }
                }
                else
                {
                    continue; // To next
                }
            }
            // Reject, cannot be found in the property container
            else
            {
                continue; // To next
            }
            
            // Validate the value gathered for the connection property:
            //
            if ((mandatory = e.getValue()).getClass().equals(value.getClass()))
            {
                // Only take supported value types
                if (value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Long)
                {
                    // Take the value to the connection configuration
                    dbConf.put(cKey, value);
                }
            } else
            {
                ILog.SEVERE(JDBCHelper.class, "Value for key \"" + eKey + "\" in property container (" + cnr.getReferencePropName() + ") found, but wrong class: "
                        + String.valueOf(value.getClass()) + " != " + String.valueOf(mandatory.getClass()) + " = " + value);
                continue;
            }
        }
        if (debugLogging)
        {
            System.err.println("--- JDBC properties for pool " + name + " ---");
            for (Map.Entry<Object, Object> e: dbConf.entrySet())
            {
                Object key = e.getKey();
                if ("password".equals(key))
                {
                    System.err.println(" - 'password' = '***** (hidden)'");
                }
                else
                {    
                    System.err.println(" - '" + key + "' = '" + e.getValue() + "'");
                }
            }
        }
        // Return a connection pool based on whatever we got. Note no Derby emulation in this pool manager.
        return register(name, DbcpConnectionPool.create(
                name,
                activeDriversDir,
                dbConf,
                null));
    }

    /**
     * Removes the given pool from the internal accounting structure. This method
     * removes only equal objects by identity, and returns after the first match.
     * 
     * @param pool The pool to remove.
     * @return <tt>true</tt> if the connection pool object was removed; <tt>false</tt> if
     * no such object exists.
     */
    static boolean removePool(DbcpConnectionPool pool)
    {
        // Removal is by identity, because callers do not know the key the pool was registered
        // under.
        synchronized (connectionPools)
        {
            for (Iterator<DbcpConnectionPool> i = connectionPools.values().iterator(); i.hasNext();)
            {
                if (i.next() == pool) {
                    i.remove();
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Adds the given pool to the internal accounting structure under a unique key.
     * 
     * @param name The pool name used as the base of the key.
     * @param pool The pool to add.
     * @return The same pool.
     */
    private static IDBConnectionPool register(String name, IDBConnectionPool pool)
    {
        // Only DbcpConnectionPool instances are tracked. Any other pool is returned without being
        // registered.
        if (pool instanceof DbcpConnectionPool)
        {
            synchronized (connectionPools)
            {
                String key = name;
                // For example, repeated "Main" gives "Main", then "Main #2", then "Main #3".
                for (int n = 2; connectionPools.containsKey(key); n++)
                    key = name + " #" + n;
                connectionPools.put(key, (DbcpConnectionPool) pool);
            }
        }
        return pool;
    }
    
    /**
     * Disposes all active connection pools and pooled connections.
     * 
     * @return The number of pools closed.
     */
    public static int disposeAll()
    {
        DbcpConnectionPool[] list;
        synchronized (connectionPools)
        {
            // Pools are closed from a copy outside the lock, so the map can change while each pool
            // closes.
            list = connectionPools.values().toArray(new DbcpConnectionPool[connectionPools.size()]);
        }
        for (DbcpConnectionPool pool: list)
        {
            try
            {
                pool.closePool(true);
            }
            catch (SQLException e)
            {
                ILog.SEVERE(JDBCHelper.class, "Failed disposing database connection pool", e);
            }
        }
        // The count includes pools whose close failed.
        return list.length;
    }
}
