package com.galvedor.comm.session;

import com.galvedor.comm.statistics.SessionStatistics;

/**
 * The transaction manager of a session, as seen by the session it belongs to.
 */
public interface ISessionTransMgr {

	/**
	 * Gets the statistics of the session's connections.
	 *
	 * @return the statistics
	 */
	public SessionStatistics getSessionStatistics();

	/**
	 * Disposes of the manager and closes its communication. Called when the session is disposed of.
	 *
	 * @param anAbort true to abort the connection, false to close it normally
	 */
	public void doDispose(boolean anAbort);

	/**
	 * Sets a property of the current connection, kept in the session statistics.
	 *
	 * @param aName the property name
	 * @param aValue the value, null to remove the property
	 */
	public default void setProperty(String aName, String aValue) {
		getSessionStatistics().setProperty(aName, aValue);
	}
}
