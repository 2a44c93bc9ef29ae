package com.galvedor.comm;

import com.galvedor.ReadTransaction;

/**
 * Listener of the events of a {@link TransactionComm}.
 */
public interface TransactionCommListener {

	/**
	 * Called when the communication is connected.
	 *
	 * @param comm the communication
	 */
	public void onCommConnected(TransactionComm comm);

	/**
	 * Called when a transaction has been received.
	 *
	 * @param comm the communication
	 * @param trans the received transaction
	 * @param size the size of the whole received message in bytes
	 */
	public void onCommData(TransactionComm comm, ReadTransaction trans, int size);

	/**
	 * Called when a heart-beat reply has been received.
	 *
	 * @param comm the communication
	 * @param duration the time between sending the heart-beat and receiving its reply, as measured by the WebSocket
	 */
	public void onCommHeartBeat(TransactionComm comm, long duration);

	/**
	 * Called on a time-out of the communication.
	 *
	 * @param comm the communication
	 * @param wasPingSent true when a heart-beat had been sent and not answered
	 */
	public void onCommTimeout(TransactionComm comm, boolean wasPingSent);

	/**
	 * Called on a communication error.
	 *
	 * @param comm the communication
	 * @param exc the error
	 */
	public void onCommError(TransactionComm comm, Throwable exc);

	/**
	 * Called when the communication starts closing.
	 *
	 * @param comm the communication
	 */
	public void onCommClosing(TransactionComm comm);

	/**
	 * Called when the communication has been closed.
	 *
	 * @param comm the communication
	 * @param code the close code
	 * @param reason the close reason, or null
	 */
	public void onCommClosed(TransactionComm comm, int code, String reason);
}
