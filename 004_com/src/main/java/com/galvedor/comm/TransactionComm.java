package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.WriteCache;
import com.galvedor.nio.DataPacket;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.prop.TransactionCommProps;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.SSLEngine;

/**
 * Exchanges transactions over a WebSocket communication, on the client or the server side. Outgoing transactions are
 * serialized (with an optional stream serial), optionally compressed ({@link DataPacket#compress}, flagged by bit 0x80
 * of the first byte) and encrypted ({@link DataPacket#encrypt}) into binary frames, or Base64-encoded into text frames
 * when binary frames are not supported. Incoming frames are transformed back and passed as {@link ReadTransaction}s
 * to the {@link TransactionCommListener}, together with the other events of the WebSocket.
 */
public class TransactionComm {

	private final TransactionCommListener listener;
	private final WriteCache writeCache;
	private final boolean verbose;
	private final DataPacket dataPacket = new DataPacket();
	private final HashMap<Integer, String> stringTable = new HashMap<>(700);
	private volatile IWebSocketComm webSocket;
	private volatile Object attachment;

	/**
	 * Creates the transaction communication; the WebSocket is assigned with {@link #setWebSocket}.
	 *
	 * @param listener the listener of the transactions and events
	 * @param cacheCount the number of strings of the write cache, 0 for no cache
	 * @param cacheMinLength the minimum length of the cached strings
	 * @param cacheMaxLength the maximum length of the cached strings
	 * @param verbose true to log the transfers
	 */
	public TransactionComm(TransactionCommListener listener, int cacheCount, int cacheMinLength, int cacheMaxLength, boolean verbose) {
		this.listener = listener;
		this.writeCache = cacheCount > 0 ? new WriteCache(cacheCount, cacheMinLength, cacheMaxLength) : null;
		this.verbose = verbose;
	}

	/**
	 * Creates a client transaction communication over a WebSocket connection of its own, processed by a worker; the
	 * connection is opened with {@link #open()}.
	 *
	 * @param props the WebSocket connection properties: host, port, request URI, sub-protocols and write cache
	 * @param worker the worker processing the connection
	 * @param listener the listener of the transactions and events
	 * @param sslEngine the SSL engine of a secure connection, or null
	 */
	public TransactionComm(TransactionCommProps props, Worker worker, TransactionCommListener listener, SSLEngine sslEngine) {
		this(listener, props.getCacheParams()[2], props.getCacheParams()[0], props.getCacheParams()[1], props.isVerbose());
		this.webSocket = new WebSocketComm(props, worker, new Listener(), sslEngine);
	}

	/**
	 * Assigns the WebSocket of this communication.
	 *
	 * @param comm the WebSocket
	 * @param attachment the attachment of this communication, or null
	 * @return the listener to receive the events of the WebSocket
	 */
	public WebSocketCommListener setWebSocket(IWebSocketComm comm, Object attachment) {
		this.webSocket = comm;
		this.attachment = attachment;
		return new Listener();
	}

	/**
	 * @return the attachment of this communication, or null
	 */
	public Object getAttachment() {
		return attachment;
	}

	/**
	 * Opens the WebSocket, for a client.
	 *
	 * @throws IOException when the WebSocket cannot be opened
	 */
	public void open() throws IOException {
		requireWebSocket().open();
	}

	private IWebSocketComm requireWebSocket() throws EOFException {
		final IWebSocketComm comm = webSocket;
		if (comm == null) {
			throw new EOFException("No WebSocket assigned");
		}
		return comm;
	}

	/**
	 * @return true while the WebSocket is connected
	 */
	public boolean isConnected() {
		final IWebSocketComm comm = webSocket;
		return comm != null && comm.isConnected();
	}

	/**
	 * @return true when the WebSocket is closed or none is assigned
	 */
	public boolean isClosed() {
		final IWebSocketComm comm = webSocket;
		return comm == null || comm.isClosed();
	}

	/**
	 * @return true when the WebSocket sub-protocol supports compressed transactions
	 */
	public boolean isCompressionSupported() {
		final IWebSocketComm comm = webSocket;
		return comm != null && comm.isCompressionSupported();
	}

	/**
	 * @return the remote address, or null
	 */
	public String getRemoteAddr() {
		final IWebSocketComm comm = webSocket;
		return comm != null ? comm.getRemoteAddr() : null;
	}

	/**
	 * @return a new transaction using the write cache of this communication
	 */
	public SendTransaction createTransaction() {
		return writeCache != null ? new SendTransaction(writeCache) : new SendTransaction();
	}

	/**
	 * Sends a transaction without stream serial.
	 *
	 * @param trans the transaction
	 * @param compress true to compress it when the sub-protocol supports compression
	 * @return the number of bytes sent
	 * @throws EOFException when no WebSocket is assigned
	 * @throws IOException on send error
	 */
	public int send(SendTransaction trans, boolean compress) throws EOFException, IOException {
		return sendData(trans.getData(), compress);
	}

	/**
	 * Sends a transaction with a stream serial.
	 *
	 * @param trans the transaction
	 * @param serial the stream serial, 0 to 65535
	 * @param compress true to compress it when the sub-protocol supports compression
	 * @throws EOFException when no WebSocket is assigned
	 * @throws IOException on send error
	 */
	public void send(SendTransaction trans, int serial, boolean compress) throws EOFException, IOException {
		sendData(trans.getData(serial), compress);
	}

	private int sendData(byte[] data, boolean compress) throws IOException {
		final IWebSocketComm comm = requireWebSocket();
		if (comm.areBinaryDataFramesSupported()) {
			if (compress && comm.isCompressionSupported()) {
				final byte[] compressed = DataPacket.compress(data, data.length);
				if (compressed != null) {
					data = compressed;
				}
			}
			final byte[] encrypted;
			synchronized (dataPacket) {
				encrypted = dataPacket.encrypt(data, data.length);
			}
			comm.send(encrypted);
			if (verbose) {
				ILog.INFO(getClass(), "Sent " + encrypted.length + " bytes to " + comm.getRemoteAddr());
			}
			return encrypted.length;
		}
		final String encoded = Utilities.encodeBase64(data);
		comm.send(encoded);
		return encoded.length();
	}

	/**
	 * Sends a heart-beat (ping) to the remote side.
	 *
	 * @throws IOException on send error
	 */
	public void sendHeartBeat() throws IOException {
		requireWebSocket().sendHeartBeat();
	}

	/**
	 * Closes the WebSocket immediately.
	 */
	public void close() {
		final IWebSocketComm comm = webSocket;
		if (comm != null) {
			comm.close(true);
		}
	}

	/**
	 * Closes the WebSocket with a close code and reason.
	 *
	 * @param code the close code
	 * @param reason the reason
	 */
	public void close(int code, String reason) {
		final IWebSocketComm comm = webSocket;
		if (comm != null) {
			comm.close(code, reason);
		}
	}

	private void received(byte[] data, int size) {
		final ReadTransaction trans = ReadTransaction.from(data, stringTable);
		listener.onCommData(this, trans, size);
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + attachment + ", " + getRemoteAddr() + "]";
	}

	/**
	 * Passes the events of the WebSocket to the listener of this communication.
	 */
	private final class Listener extends WebSocketCommListener {

		@Override
		public void onCommConnected(IWebSocketComm comm) {
			listener.onCommConnected(TransactionComm.this);
		}

		@Override
		public void onCommData(IWebSocketComm comm, byte[] data, int offset, int length) {
			byte[] decrypted;
			try {
				synchronized (dataPacket) {
					decrypted = dataPacket.decrypt(data, offset, length);
				}
				if ((decrypted[0] & 0x80) != 0) {
					decrypted[0] &= 0x7f;
					decrypted = DataPacket.decompress(decrypted);
				}
			} catch (IOException | RuntimeException e) {
				listener.onCommError(TransactionComm.this, new IOException("Error decoding incoming data", e));
				comm.close(true);
				return;
			}
			received(decrypted, length);
		}

		@Override
		public void onCommData(IWebSocketComm comm, String text) {
			final byte[] decoded;
			try {
				decoded = Utilities.decodeBase64(text);
			} catch (RuntimeException e) {
				listener.onCommError(TransactionComm.this, new IOException("Error decoding incoming text data", e));
				comm.close(true);
				return;
			}
			received(decoded, text.length());
		}

		@Override
		public void onCommHeartBeat(IWebSocketComm comm, long duration) {
			listener.onCommHeartBeat(TransactionComm.this, duration);
		}

		@Override
		public void onCommTimeout(IWebSocketComm comm, boolean readTimeout) {
			listener.onCommTimeout(TransactionComm.this, readTimeout);
		}

		@Override
		public void onCommError(IWebSocketComm comm, Throwable error) {
			listener.onCommError(TransactionComm.this, error);
		}

		@Override
		public void onCommClosing(IWebSocketComm comm) {
			listener.onCommClosing(TransactionComm.this);
		}

		@Override
		public void onCommClosed(IWebSocketComm comm, int closeCode, String closeReason) {
			listener.onCommClosed(TransactionComm.this, closeCode, closeReason);
		}
	}
}
