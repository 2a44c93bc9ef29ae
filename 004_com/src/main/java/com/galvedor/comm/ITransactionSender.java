package com.galvedor.comm;

import com.galvedor.SendTransaction;

/**
 * Sends transactions over a communication.
 */
@FunctionalInterface
public interface ITransactionSender {

	/**
	 * Sends a transaction.
	 *
	 * @param transaction the transaction to send
	 */
	public void sendTransaction(SendTransaction transaction);
}
