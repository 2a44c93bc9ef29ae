package com.galvedor.comm;

import com.galvedor.SendTransaction;

/**
 * Creates the transactions to send over a communication.
 */
@FunctionalInterface
public interface ITransactionCreator {

	/**
	 * Creates a new transaction to send.
	 *
	 * @return the transaction, or null if no communication is available
	 */
	public SendTransaction createTransaction();
}
