package com.galvedor.server.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An operation run on a database connection by {@link DBFunctions#execute(DBOperation)}.
 *
 * @param <T> the type of the operation's result
 */
@FunctionalInterface
public interface DBOperation<T> {

	/**
	 * Runs the operation.
	 *
	 * @param connection the connection to use; the operation does not close it
	 * @return the result of the operation
	 * @throws SQLException if a database access fails
	 */
	public T run(Connection connection) throws SQLException;
}
