package com.galvedor.jdbc;

import com.galvedor.ILog;
import com.galvedor.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * Thin wrapper for Apache Commons <code>BasicDataSource</code> connection
 * pool, implemented as an <code>IDBConnectionPool</code> interface delegator.
 */
class DbcpConnectionPool implements IDBConnectionPool
{
  /** Supported <code>defaultTransactionIsolation</code> property names and values. */
  private static final String[] TRANSACTION_ISOLATION_VALUES = new String[]
  {
    "READ_UNCOMMITTED",
    Integer.toString(Connection.TRANSACTION_READ_UNCOMMITTED),
    "READ_COMMITTED",
    Integer.toString(Connection.TRANSACTION_READ_COMMITTED),
    "REPEATABLE_READ",
    Integer.toString(Connection.TRANSACTION_REPEATABLE_READ),
    "SERIALIZABLE",
    Integer.toString(Connection.TRANSACTION_SERIALIZABLE)
  };

  /**
   * Map of supported Apache Commons connection data source BasicDataSource
   * configuration properties and their default values.
   */
  static final Map<String, Object> SUPPORTED_PROPERTIES =
    new HashMap<String, Object>();
  /**
   * The type of each default tells loadConfiguration how to check a value: Boolean, Integer and
   * Long values must parse, String values pass as they are, and a String[] maps names to values.
   * Any other type there makes loadConfiguration throw InternalError.
   */
  static
  {
    SUPPORTED_PROPERTIES.put("description", "");

    // The create method removes this key before the rest reaches BasicDataSourceFactory. It only
    // adds class loader URLs.
    SUPPORTED_PROPERTIES.put("classpath", ""); // (optional) NOT SUPPORTED BY APACHE
    SUPPORTED_PROPERTIES.put("driverClassName", "");
    SUPPORTED_PROPERTIES.put("url", "jdbc:");
    SUPPORTED_PROPERTIES.put("username", "");
    SUPPORTED_PROPERTIES.put("password", "");

    SUPPORTED_PROPERTIES.put("defaultAutoCommit", Boolean.FALSE);
    SUPPORTED_PROPERTIES.put("enableAutoCommitOnReturn", Boolean.TRUE);
    SUPPORTED_PROPERTIES.put("rollbackOnReturn", Boolean.TRUE);

    SUPPORTED_PROPERTIES.put("defaultReadOnly", Boolean.FALSE);
    SUPPORTED_PROPERTIES.put("cacheState", Boolean.TRUE);
    SUPPORTED_PROPERTIES.put("lifo", Boolean.TRUE);

    SUPPORTED_PROPERTIES.put("maxTotal", 8);
    SUPPORTED_PROPERTIES.put("maxIdle", 8);
    SUPPORTED_PROPERTIES.put("minIdle", 0);
    SUPPORTED_PROPERTIES.put("initialSize", 0);
    SUPPORTED_PROPERTIES.put("maxWaitMillis", -1L);
    SUPPORTED_PROPERTIES.put("testOnCreate", Boolean.FALSE);
    SUPPORTED_PROPERTIES.put("testOnBorrow", Boolean.TRUE);
    SUPPORTED_PROPERTIES.put("testOnReturn", Boolean.FALSE);

    SUPPORTED_PROPERTIES.put("timeBetweenEvictionRunsMillis", -1L);
    SUPPORTED_PROPERTIES.put("numTestsPerEvictionRun", 3);
    SUPPORTED_PROPERTIES.put("minEvictableIdleTimeMillis", 1800000L);
    SUPPORTED_PROPERTIES.put("softMinEvictableIdleTimeMillis", -1L);
    SUPPORTED_PROPERTIES.put("testWhileIdle", Boolean.FALSE);

    SUPPORTED_PROPERTIES.put("validationQuery", "");
    SUPPORTED_PROPERTIES.put("validationQueryTimeout", -1);
    SUPPORTED_PROPERTIES.put("connectionInitSqls", "");

    SUPPORTED_PROPERTIES.put("removeAbandonedOnBorrow", Boolean.FALSE);
    SUPPORTED_PROPERTIES.put("removeAbandonedOnMaintenance", Boolean.FALSE);
    SUPPORTED_PROPERTIES.put("removeAbandonedTimeout", 300);

    SUPPORTED_PROPERTIES.put("abandonedUsageTracking", Boolean.FALSE);
    SUPPORTED_PROPERTIES.put("logAbandoned", Boolean.FALSE);

    SUPPORTED_PROPERTIES.put("poolPreparedStatements", Boolean.FALSE);
    SUPPORTED_PROPERTIES.put("maxOpenPreparedStatements", -1);

    SUPPORTED_PROPERTIES.put("maxConnLifetimeMillis", -1L);
    SUPPORTED_PROPERTIES.put("logExpiredConnections", Boolean.TRUE);

    SUPPORTED_PROPERTIES.put("defaultQueryTimeout", 30);

    // Name/value pairs read two at a time, so the array length must stay even. Example:
    // "serializable" or "8" both become "8".
    SUPPORTED_PROPERTIES.put("defaultTransactionIsolation", TRANSACTION_ISOLATION_VALUES);
  }

  /**
   * Loads the database connection pool configuration properties.
   * 
   * @param driverDir the JDBC drivers directory containing the
   * <code>dbconf.properties</code> file.
   * @return the names and string values of the configuration properties file, where
   * only boolean, integer and long property value formats are checked.
   * @throws IOException if the configuration file is missing or reading it fails.
   */
  static Properties loadConfiguration(File driverDir) throws IOException
  {
    // Paths are made canonical so the error messages below show the resolved location.
    File driverConfigDir = Utilities.getCanonicalFile(driverDir);
    if(!driverConfigDir.isDirectory())
      throw new FileNotFoundException("Directory \"" +
        driverConfigDir.getPath() + '"' + " does not exist");

    File propertiesFile = new File(driverConfigDir, "dbconf.properties");
    if(!propertiesFile.isFile())
      throw new FileNotFoundException("File \"" +
        propertiesFile.getPath() + '"' + " does not exist");

    Properties rawConf = new Properties();
    try(BufferedReader reader = new BufferedReader(new InputStreamReader(
      new FileInputStream(propertiesFile), Utilities.UTF8)))
    {
      rawConf.load(reader);
    }

    Properties conf = new Properties();
    for(Object key: rawConf.keySet())
      if(!(key instanceof String))
        ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " +
          propertiesFile.getPath() + " property key is not a String: '" + key + '\'');
      else
      {
        String keyName = (String)key;
        // Matched case-insensitively and never copied into the returned properties, so a value
        // such as "false" still turns debug logging on.
        if(keyName.equalsIgnoreCase("debug"))
        {
          // Any debug key enables debug logging, its value is not checked
          JDBCHelper.debugLogging = true;
          continue;
        }

        Object rawValueObj = rawConf.get(keyName);
        if(!(rawValueObj instanceof String))
          ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " +
            propertiesFile.getPath() + " property '" + keyName + "' value is not a String: '" +
            rawValueObj + '\'');
        else
        {
          String rawValue = (String)rawValueObj;
          // Each "driver.x=v" key adds "x=v;" to the single connectionProperties value. For
          // example, "driver.ssl=true" adds "ssl=true;". The 7 in substring(7) is the length of
          // "driver.". Properties iteration order is unspecified, so the pairs can appear in any
          // order.
          if(keyName.startsWith("driver."))
          {
            // Connection properties
            String propertyName = keyName.substring(7);
            Object connProperties = conf.remove("connectionProperties");
            String propertyList = connProperties instanceof String?
              (String)connProperties:"";

            conf.put("connectionProperties", propertyList +
              propertyName + '=' + rawValue + ';');
          }
          else
          {
            // Unknown keys are warned about and dropped. They never reach the data source factory.
            Object supportedObj = SUPPORTED_PROPERTIES.get(keyName);
            if(supportedObj == null)
            {
              ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " +
                propertiesFile.getPath() + " property '" + keyName +
                "' is not supported by IIZI, value: '" + rawValue + '\'');
              continue;
            }
            else
            if(supportedObj instanceof Boolean)
              try
              {
                Boolean.valueOf(rawValue);
              }
              catch(Exception e)
              {
                ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " +
                  propertiesFile.getPath() + " property '" + keyName + "' value is not a Boolean" +
                  ", value: '" + rawValue + '\'');
                continue;
              }
            else
            if(supportedObj instanceof Integer)
              try
              {
                // If the value does not parse, only this key is skipped. The rest of the file
                // still loads.
                Integer.valueOf(rawValue);
              }
              catch(Exception e)
              {
                ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " +
                  propertiesFile.getPath() + " property '" + keyName + "' value is not a Integer" +
                  ", value: '" + rawValue + '\'');
                continue;
              }
            else
            if(supportedObj instanceof Long)
              try
              {
                Long.valueOf(rawValue);
              }
              catch(Exception e)
              {
                ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " +
                  propertiesFile.getPath() + " property '" + keyName + "' value is not a Long" +
                  ", value: '" + rawValue + '\'');
                continue;
              }
            else
            if(supportedObj instanceof String[])
            {
              // Map input value to an effective value
              for(int i = 0; i < ((String[])supportedObj).length;)
              {
                // The name matches case-insensitively and the numeric value matches exactly. If
                // nothing matches, the raw text is kept unchanged.
                String validName = ((String[])supportedObj)[i++];
                String validValue = ((String[])supportedObj)[i++];
                // Allow case insensitive names and integer values, as
                // well eg. "READ_UNCOMMITTED", or "1"
                // for transaction isolation property.
                if(validName.equalsIgnoreCase(rawValue) ||
                   validValue.equals(rawValue))
                {
                  rawValue = validValue;
                  break;
                }
              }
            }
            else
            if(!(supportedObj instanceof String))
              throw new InternalError("supportedProperties key " + keyName +
                ": invalid value class = " + supportedObj.getClass());

            // Add the checked property value
            conf.put(keyName, rawValue);
          }
        }
      }

    // Every value in the result is a String, including the checked numbers and booleans.
    return conf;
  }

  /**
   * Creates a new database connection pool instance.
   * @param subConfigDirName The sub-directory name, relative to JDBC drivers base
   * directory, containing the referenced database configuration and driver files.
   * @param driverDir the configured JDBC drivers directory name containing the
   * configured JDBC driver files.
   * @param conf the name/value pairs of all configuration properties.
   * @param derby The derby driver wrapper instance, or <code>null</code> if driver
   * is not an Apache Derby driver.
   * @return the created database connection pool instance.
   * @throws IOException if getting the class loader URLs or closing the driver
   * class loader failed.
   * @throws SQLException if creating the database connection pool instance failed.
   */
  static IDBConnectionPool create(String subConfigDirName, File driverDir, Properties conf,
    DerbyImpl derby) throws IOException, SQLException
  {
    // Get and remove the properties handled here
    Object tmpObj = conf.remove("initialSize");
    // Taken out of the factory properties and applied only after the custom class loader and
    // driver are set below. A bad number here throws NumberFormatException.
    int initialSize = tmpObj instanceof String?Integer.parseInt((String)tmpObj):0;

    tmpObj = conf.remove("classpath");
    String classPath = tmpObj instanceof String?(String)tmpObj:null;

    // Removed so the factory does not see it. The class is loaded below through the custom class
    // loader instead.
    tmpObj = conf.remove("driverClassName");
    String driverClassName = tmpObj instanceof String?(String)tmpObj:null;

    // The URLs come from the drivers directory plus the optional classpath entry.
    URL[] classLoaderURLs = JDBCHelper.getClassLoaderURLs(driverDir, classPath);

    // Create Apache BasicDataSource instance
    BasicDataSource dataSource = null;
    try
    {
      dataSource = BasicDataSourceFactory.createDataSource(conf);
    }
    catch(Throwable e)
    {
      if(dataSource != null)
        try
        {
          dataSource.close();
        }
        catch(SQLException inner)
        {
          e.addSuppressed(inner);
        }

      throw new SQLException("Failed creating the database connection pool " +
        subConfigDirName + " data source", e);
    }

    // Set optional custom driver class loader
    final URLClassLoader activeDriverClassLoader =
      new URLClassLoader(classLoaderURLs, JDBCHelper.class.getClassLoader());
    dataSource.setDriverClassLoader(activeDriverClassLoader);

    // Checked after the loader exists, so the loader is closed on this failure path too.
    if(driverClassName == null || driverClassName.isEmpty())
    {
      activeDriverClassLoader.close();

      throw new SQLException("Driver class name not specified for the " +
        "database connection pool " + subConfigDirName + " data source");
    }

    // Set optional custom driver
    try
    {
      // Passing true runs the driver's static initialisers. The class needs an accessible
      // no-argument constructor. Any failure, including a wrong type, closes the loader.
      Driver driver = (Driver)Class.forName(
        driverClassName, true, activeDriverClassLoader)
          .getDeclaredConstructor().newInstance();
      dataSource.setDriver(driver);
    }
    catch(Throwable e)
    {
      activeDriverClassLoader.close();

      throw new SQLException("Failed loading driver for the " +
        "database connection pool " + subConfigDirName +
        " data source, URLs = " + Arrays.toString(classLoaderURLs) +
        ", Driver class name = " + driverClassName, e);
    }

    // Set initial active connections, zero by default
    if(initialSize > 0)
      dataSource.setInitialSize(initialSize);

    // If the constructor fails, both the data source and the loader are closed. Failures while
    // closing are attached as suppressed exceptions, so the original error is the one thrown.
    try
    {
      return new DbcpConnectionPool(subConfigDirName, dataSource, driverClassName, derby);
    }
    catch(SQLException e)
    {
      try
      {
        dataSource.close();
      }
      catch(SQLException inner)
      {
        e.addSuppressed(inner);
      }

      try
      {
        activeDriverClassLoader.close();
      }
      catch(IOException inner)
      {
        e.addSuppressed(inner);
      }

      throw e;
    }
  }

  /** The database connection pool named referenced configuration. */
  private final String name;

  /** the Apache Commons data source instance. */
  private final BasicDataSource dataSource;

  /** The Derby driver wrapper instance, or <code>null</code> if not used. */
  private final DerbyImpl derby;

  /** The database flavor, derived from the driver class name. */
  private final IDBConnectionPool.Flavor flavor;

  /**
   * Creates a new database connection pool delegator instance.
   * @param name The database connection pool named referenced configuration.
   * @param dataSource the Apache Commons data source instance.
   * @param driverClassName The driver class name.
   * @param derby The Derby driver wrapper instance, or <code>null</code> if
   * not a Derby database server.
   * @throws SQLException if the database connection pool logging feature
   * initialization via <code>BasicDataSource.setAbandonedLogWriter()</code>
   * or <code>.setLogWriter()</code> methods fails.
   */
  private DbcpConnectionPool(String name, BasicDataSource dataSource,
    String driverClassName, DerbyImpl derby) throws SQLException
  {
    this.name = name;
    this.dataSource = dataSource;
    this.derby = derby;

    // Set logging, regardless of logging level
    dataSource.setAbandonedLogWriter(new PrintWriter(createLogWriter(2,
      "abandoned-", "-log"), true));
    // The print writers flush on println, so each logged line is passed on at once.
    dataSource.setLogWriter(new PrintWriter(createLogWriter(3,
      "datasource-", "-log"), true));

    // The driver class name is searched for a package segment. For example,
    // "org.apache.derby.jdbc.ClientDriver" gives DERBY and "com.mysql.cj.jdbc.Driver" gives MYSQL.
    // Derby is tested first.
    this.flavor = driverClassName.contains(".derby.")? IDBConnectionPool.Flavor.FLAVOR_DERBY:
      driverClassName.contains(".mysql.")? IDBConnectionPool.Flavor.FLAVOR_MYSQL:
      IDBConnectionPool.Flavor.FLAVOR_UNKNOWN;

    ILog.INFO(getClass(), "Database connection pool " + name +
      " created for driver " + driverClassName);
  }

  @Override
  public Flavor getFlavor()
  {
    return flavor;
  }

  @Override
  public String getName()
  {
    return this.name;
  }

  /**
   * Creates a database connection pool JDBC and data source log writer.
   * @param logLevel The log level of the written lines.
   * @param prefix The log line name prefix.
   * @param suffix The log line name suffix.
   * @return the initialized writer instance.
   */
  private Writer createLogWriter(final int logLevel, final String prefix, String suffix)
  {
    // Turns the character stream into one log call per line. A partial line stays buffered until a
    // newline or flush.
    return new Writer()
    {
      /** Log line begin marking prefix. */
      private final String logPrefix =
        '[' + prefix + name + suffix + "]  ";

      /** The log line buffer, without a trailing new line. */
      private final StringBuilder buffer = new StringBuilder();

      /** The close status. */
      private boolean closed;

      @Override
      public void write(char[] cbuf, int off, int len) throws IOException
      {
        // Text written after close is silently discarded.
        if(!closed)
          while(len-- > 0)
          {
            char c = cbuf[off++];
            // '\r' is dropped so that CRLF line ends produce a single log line, not an extra blank
            // one.
            if(c == '\r')
              continue;

            // Write log for each line
            if(c == '\n')
            {
              ILog.log(logLevel, IDBConnectionPool.class,  logPrefix + buffer);
              buffer.setLength(0);
            }
            else
              buffer.append(c);
          }
      }

      @Override
      public synchronized void flush() throws IOException
      {
        // An empty buffer logs nothing, so repeated flushes produce no blank lines.
        if(!closed && buffer.length() > 0)
        {
          ILog.log(logLevel, IDBConnectionPool.class,  logPrefix + buffer);
          buffer.setLength(0);
        }
      }

      @Override
      public synchronized void close() throws IOException
      {
        // A second close does nothing.
        if(!closed)
        {
          flush();
          closed = true;
        }
      }
    };
  }

  @Override
  public void dispose() throws SQLException
  {
    closePool(false);
  }

  /**
   * Closes this database connection pool instance, and shuts down the Apache
   * Derby database server, if any.
   * @param shuttingDown <code>true</code> if shutting down all databases, or
   * <code>false</code> otherwise. Only applies if this is an Apache Derby
   * database connection pool.
   * @throws SQLException If closing the pool or shutting down the Derby
   * database failed.
   */
  void closePool(boolean shuttingDown) throws SQLException
  {
    // The pool is closed only when removePool returns true. A repeated call, for example dispose
    // after a shutdown, therefore does nothing.
    if(JDBCHelper.removePool(this))
    {
      try
      {
        // Close the actual database connection pool
        dataSource.close();
      }
      finally
      {
        ILog.INFO(getClass(), "Database connection pool " +
          this.name + " closed");

        // Close data source effective driver class loader,
        // left unclosed by data source close() call.
        ClassLoader classLoader = dataSource.getDriverClassLoader();
        // The instanceof test also skips a null loader. The reference is cleared first so the data
        // source no longer holds a closed loader. Errors while closing the loader are ignored.
        if(classLoader instanceof URLClassLoader)
        {
          dataSource.setDriverClassLoader(null);
          try
          {
            // Close actual class URL loader instance
            ((URLClassLoader)classLoader).close();
          }
          catch(IOException e)
          {
          }
        }
      }

      // The Derby server is only shut down after the pool closes without error. If
      // dataSource.close threw, the exception leaves this method before this line.
      if(derby != null)
        derby.shutdownServer(shuttingDown);
    }
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    return dataSource.getConnection();
  }

  @Override
  public boolean isDisposed()
  {
    // Disposed simply means the underlying data source is closed.
    return dataSource.isClosed();
  }
}
