package com.galvedor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pool of database connections.
 */
public interface IDBConnectionPool
{
  /**
   * The database flavor, i.e. the kind of database server behind the pool.
   */
  public enum Flavor
  {
    /** Apache Derby. */
    FLAVOR_DERBY,

    /** MySQL. */
    FLAVOR_MYSQL,

    /** Any other database. */
    FLAVOR_UNKNOWN
  }

  /**
   * @return the name of the pool, i.e. of its configuration
   */
  public String getName();

  /**
   * @return the database flavor
   */
  public Flavor getFlavor();

  /**
   * Gets a connection from the pool. The connection must be closed to return it to the pool.
   *
   * @return the connection
   * @throws SQLException if no connection can be obtained
   */
  public Connection getConnection() throws SQLException;

  /**
   * Closes the pool and its connections.
   *
   * @throws SQLException if closing failed
   */
  public void dispose() throws SQLException;

  /**
   * @return true if the pool is closed
   */
  public boolean isDisposed();
}
