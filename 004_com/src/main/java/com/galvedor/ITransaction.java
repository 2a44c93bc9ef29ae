package com.galvedor;

/**
 * Marker of the transaction data containers exchanged with an end point: {@link SendTransaction} for outgoing
 * and {@link ReadTransaction} for incoming data.
 */
public interface ITransaction {
}
