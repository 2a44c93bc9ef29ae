package com.galvedor.comm;

import com.galvedor.ReadTransaction;
import com.galvedor.comm.session.SessionTransMgr;

/**
 * Processes the application transactions of a session managed by a {@link SessionTransMgr}, and is notified of the
 * state changes of its connection.
 */
public interface ITransactionProcessor {

	/**
	 * Called when the session is connected for the first time.
	 *
	 * @param transMgr the session transaction manager
	 */
	public void onConnection(SessionTransMgr transMgr);

	/**
	 * Called when the connection of the session is paused; it can be resumed by a reconnection.
	 *
	 * @param transMgr the session transaction manager
	 */
	public void onPause(SessionTransMgr transMgr);

	/**
	 * Called when a paused session has been reconnected.
	 *
	 * @param transMgr the session transaction manager
	 */
	public void onReconnected(SessionTransMgr transMgr);

	/**
	 * Called when the session has been disposed of.
	 *
	 * @param transMgr the session transaction manager
	 */
	public void onDisposed(SessionTransMgr transMgr);

	/**
	 * Processes a received application sub-transaction.
	 *
	 * @param transMgr the session transaction manager
	 * @param trans the transaction, positioned at its transaction code
	 */
	public void processTransaction(SessionTransMgr transMgr, ReadTransaction trans);

}
