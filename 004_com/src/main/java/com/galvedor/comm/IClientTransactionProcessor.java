package com.galvedor.comm;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * Transaction processor of a client (browser or device) session: it also takes part in the Diffie-Hellman key exchange
 * used to send the password encrypted.
 */
public interface IClientTransactionProcessor extends ITransactionProcessor {

	/**
	 * Appends the public key of the server to the "session created" management transaction sent to the client.
	 *
	 * @param trans the management transaction
	 */
	public void appendPublicKey(SendTransaction trans);

	/**
	 * Reads the encrypted authentication information (password) sent by the client and updates the user.
	 *
	 * @param trans the management transaction, positioned after the management code
	 * @throws Exception when the information cannot be decrypted
	 */
	public void updateAuthentication(ReadTransaction trans) throws Exception;
}
