package com.galvedor.server.db;

import com.galvedor.jdbc.IDBConnectionPool;

/**
 * A proxy that uses the database connection pool of the server. It is registered with
 * {@link DBUtilities#registerPoolProxy(IDBPoolProxy)}, which assigns the pool to it.
 */
@FunctionalInterface
public interface IDBPoolProxy {

	/**
	 * Assigns the connection pool of the server to this proxy.
	 *
	 * @param pool the connection pool
	 */
	void assignConnectionPool(IDBConnectionPool pool);
}
