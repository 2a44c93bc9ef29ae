package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.event.EventListener;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.virtual.VirtualThreads;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class JettyClientWebSocketInstance {

	private final IClientInstanceListener listener;

	private final PropFactory propFactory;

	private final String host;

	private final int port;

	private final boolean secure;

	private final String path;

	private final URI uri;

	private final SessionInfo sessionInfo;

	private final Worker worker;

	private boolean verbose;

	/**
	 * Minimum size of strings cached for write operations.
	 */
	private int writeCacheMinSize = 8;

	/**
	 * Maximum size of consolidated single write operations. The value must exceed the write cache minimum size
	 * value.
	 */
	private int writeCacheMaxSize = 80;

	/**
	 * Number of cached buffers and size of cached strings array. Valid range is 10 up to 2048. Value 0 means no
	 * cache usage.
	 */
	private int writeCacheCount = 700;

	private TransactionComm comm;

	private PropMgr propMgr;

	private ClientProps clientRoot;

	private boolean disconnecting;

	private boolean disposed;

	private WebSocketClientEndPoint endPoint;

	/**
	 * Listener on the transaction communication events.
	 */
	private final TransactionCommListener commListener = new TransactionCommListener() {
		@Override
		public void onCommConnected(final TransactionComm comm)
		{
			if(verbose)
				System.err.println("onCommConnected " + getInfoString() + " @" + Utilities.formatCurrentDate());

			// Compression is enabled on the property manager before scheduleRootUpdate sends the
			// first transaction.
			if(comm.isCompressionSupported())
				JettyClientWebSocketInstance.this.propMgr.enableWebSocketBinaryFrameCompression();

			if(listener.shouldLog(3))
				ILog.INFO(JettyClientWebSocketInstance.class, "Connection established to " + getInfoString());

			// A new client root is created for each connection. It is disposed on error, closing,
			// close or dispose.
			clientRoot = JettyClientWebSocketInstance.this.propMgr.createClientRootContainer(null);

			// Add some default client environment items.
			try
			{
				clientRoot.getClientEnv().addSystemProperties();
			} catch(final PropException e)
			{
				if(listener.shouldLog(1))
				{
					ILog.SEVERE(getClass(), "Failed to update environment", e);
				}
			}

			listener.onCommConnected(comm, clientRoot);

			listener.updateStates(comm);

			// Start listening client root for any Property Events.
			clientRoot.addPropListener(propListener);

			/*
			 * Send initial transactions to server.
			 */
			scheduleRootUpdate();
		}

		@Override
		public void onCommData(final TransactionComm comm, final ReadTransaction transData, final int compressedSize)
		{
			if(verbose)
				System.err.println("onCommData " + getInfoString() + " @" + Utilities.formatCurrentDate() + ", size = "
					+ transData.getTotalReadSize() + ", compressedSize = " + compressedSize);

			// Inbound data is handed to the worker thread started in the constructor. rootUpdater
			// is posted to that same worker, so reads and sends do not run in parallel with each
			// other.
			worker.post(() -> processInbound(transData));
		}

		@Override
		public void onCommHeartBeat(final TransactionComm comm, final long duration)
		{
			if(verbose)
				System.err.println("onCommHeartBeat " + getInfoString() + " @" + Utilities.formatCurrentDate()
					+ " - duration = " + duration + " nanoseconds");

			listener.onCommHeartBeat(comm, duration);
		}

		@Override
		public void onCommTimeout(final TransactionComm comm, final boolean isReadTimeout)
		{
			if(verbose)
				System.err.println("onCommTimeout " + getInfoString() + " @" + Utilities.formatCurrentDate()
					+ ", isReadTimeout = " + isReadTimeout);

			listener.onCommTimeout(comm, isReadTimeout);
		}

		@Override
		public void onCommError(final TransactionComm comm, final Throwable error)
		{
			if(verbose)
				System.err.println("onCommError " + getInfoString() + " @" + Utilities.formatCurrentDate());

			if(listener.shouldLog(2))
				ILog.WARNING(JettyClientWebSocketInstance.class, "Connection error " + getInfoString() + ": "
					+ error.getMessage());

			listener.onCommError(comm, error);
			comm.close();
			// Clears the field only if it still holds this comm. A late event from an earlier
			// connection then cannot wipe out a newer comm set by connect.
			if(JettyClientWebSocketInstance.this.comm == comm)
				JettyClientWebSocketInstance.this.comm = null;

			releaseClientRoot();

			listener.updateStates(comm);
		}

		@Override
		public void onCommClosing(final TransactionComm comm)
		{
			if(verbose)
				System.err.println("onCommClosing " + getInfoString() + " @" + Utilities.formatCurrentDate());

			listener.onCommClosing(comm);

			releaseClientRoot();

			listener.updateStates(comm);
		}

		@Override
		public void onCommClosed(final TransactionComm comm, final int statusCode, final String reason)
		{
			if(verbose)
				System.err.println("onCommClosed " + getInfoString() + " @" + Utilities.formatCurrentDate());

			listener.onCommClosed(comm, statusCode, reason);

			// 1000 is the WebSocket normal-closure code. Zero or negative codes are treated as
			// normal too and logged at info level rather than warning.
			if(statusCode == 1000 || statusCode <= 0)
			{
				if(listener.shouldLog(3))
					ILog.INFO(JettyClientWebSocketInstance.class, "Connection " + getInfoString() + " closed");
			} else
			{
				String s;
				if(reason != null)
					s = reason;
				else
					s = "close code = " + statusCode;

				if(listener.shouldLog(2))
					ILog.WARNING(JettyClientWebSocketInstance.class, "Connection " + getInfoString() + " closed: " + s);
			}

			// Same identity check as in onCommError: only the comm that closed is cleared.
			if(JettyClientWebSocketInstance.this.comm == comm)
				JettyClientWebSocketInstance.this.comm = null;

			releaseClientRoot();

			listener.updateStates(comm);
		}
	};

	/**
	 * Send client data to server.
	 */
	private final Runnable rootUpdater = () -> {
		// Copies comm and clientRoot into locals so the checks and the send below use the same
		// objects even if another thread clears the fields in the meantime.
		final TransactionComm comm = this.comm;
		final PropCnr cRoot = clientRoot;
		if(comm == null || !comm.isConnected() || cRoot == null || cRoot.isDisposed())
			return;

		synchronized(JettyClientWebSocketInstance.this)
		{
			// Cleared before the transaction is built, so a property event raised while this
			// update is being built or sent posts a new update instead of being folded into this
			// one.
			updateScheduled = false;
		}

		try
		{
			if(verbose)
				System.err.println("sender " + getInfoString() + " @" + Utilities.formatCurrentDate());

			final SendTransaction sendTrans = propMgr.getSendTransaction(comm);
			if(sendTrans != null)
			{
				try
				{
					comm.send(sendTrans, propMgr.useWebSocketBinaryFrameCompression());
				} catch(final IOException e)
				{
					ILog.SEVERE(getClass(), "Failed sending transaction: " + e.getMessage());
				}
				if(verbose)
					System.err.println("sent " + getInfoString() + " @" + Utilities.formatCurrentDate());
			}
		} catch(final Throwable e)
		{
			ILog.SEVERE(getClass(), "rootUpdater error: " + getInfoString(), e);
		}
	};

	/**
	 * Schedules a root update for property events not induced by the remote side.
	 */
	private final EventListener propListener = event -> {
		// Events that came from the server are not sent back. Only locally raised changes trigger
		// an update.
		if(event.isRemoteInduced() == false)
			scheduleRootUpdate();
	};

	/**
	 * True while a root update is posted to the worker and not yet started.
	 */
	private boolean updateScheduled;

	/**
	 * Constructs Client connection to server at specified address and port. Before Client is returned from
	 * constructor the host name is resolved. The connection itself is started with {@link #connect()}.
	 * 
	 * @param propFactory PropFactory to be used.
	 * @param host Named host or an IP address.
	 * @param port Port to use at host.
	 * @param secure True to use secure connection (WSS) or false for plain (WS) use.
	 * @param path Path to web application at server.
	 * @param verbose debugging Help things, when value is true.
	 * @param listener Listener on connection related events.
	 * @throws IOException when the host can not be resolved.
	 * @see #connect()
	 * @see #dispose()
	 */
	public JettyClientWebSocketInstance(final PropFactory propFactory, final String host, final int port, final boolean secure,
		final String path, final boolean verbose, final IClientInstanceListener listener) throws IOException,
		UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, CertificateException,
		KeyStoreException, NoSuchProviderException, IllegalArgumentException
	{
		if(propFactory == null)
			throw new NullPointerException("propFactory is null");

		this.verbose = verbose;
		this.propFactory = propFactory;
		this.host = host;
		this.port = port;
		this.secure = secure;
		this.path = path;
		this.listener = listener;

		this.uri = URI.create((secure ? "wss://" : "ws://") + host + ':' + port + path);

		// Resolution happens here, so an unknown host fails the constructor with an
		// UnknownHostException.
		final InetAddress addr = InetAddress.getByName(host);
		final InetSocketAddress remoteAdrs = new InetSocketAddress(addr, port);
		sessionInfo = new SessionInfo(remoteAdrs);
		sessionInfo.assignServerSessionID(SessionInfo.getNextID());
		final int index = host.lastIndexOf('.');
		if(index >= 0)
			sessionInfo.assignRemoteAddress(remoteAdrs, host.substring(index + 1), host.substring(0, index), port, secure);
		else
		{
			// This is just a funny address with no domain.
			sessionInfo.assignRemoteAddress(remoteAdrs, host, host, port, secure);
		}

		this.worker = new Worker(sessionInfo);
		worker.setVerbose(verbose);
		// The worker loop is started here so tasks posted from connect onwards have a consumer.
		VirtualThreads.getVirtualThreads().startThread(() -> worker.process(), "Worker-" + uri);
	}

	public boolean isVerbose()
	{
		return verbose;
	}

	public void setVerbose(final boolean verbose)
	{
		this.verbose = verbose;
		worker.setVerbose(verbose);
	}

	/**
	 * Sets string caching parameters for write operations.
	 * 
	 * @param minSize Minimum size of strings cached. Valid range is 7 up to less than maximum cache size.
	 * @param maxSize Maximum size of consolidated single write operations. Valid range is minimum cache size
	 * plus 1 to 1024.
	 * @param count Number of cached buffers and size of cached strings array. Valid range is 10 up to 2048.
	 * Value 0 means no cache usage; the other parameters are then set to 0.
	 * @exception IllegalArgumentException when invalid parameter value has been specified.
	 */
	public void setWriteCacheParams(int minSize, int maxSize, final int count)
	{
		// A count of 0 forces both sizes to 0 and skips the range checks. Otherwise the defaults
		// (8, 80, 700) pass, while (7, 7, 10) is rejected because max must exceed min.
		if(count == 0)
			minSize = maxSize = 0;

		else if(maxSize <= minSize || minSize < 7 || maxSize > 1024 || count < 10 || count > 2048)
			throw new IllegalArgumentException("Arguments not valid");

		writeCacheMinSize = minSize;
		writeCacheMaxSize = maxSize;
		// The new values are read only when connect creates the TransactionComm, so they apply
		// from the next connection on.
		writeCacheCount = count;
	}

	/**
	 * Returns true when remote server is connected.
	 * 
	 * @return true when connected.
	 */
	public boolean isConnected()
	{
		final TransactionComm comm = this.comm;
		return comm != null && comm.isConnected();
	}

	/**
	 * Return true when there is no connection.
	 * 
	 * @return true when not connected (disconnected)
	 */
	public boolean isDisconnected()
	{
		final TransactionComm comm = this.comm;
		// True only when comm is null. While connecting, both this and isConnected return false.
		return comm == null;
	}

	/**
	 * Returns connection state.
	 * 
	 * @return State; "Disconnected", "Disconnecting", "Connecting" or "Connected".
	 */
	public String getState()
	{
		final TransactionComm comm = this.comm;
		if(comm == null)
			return "Disconnected";
		else if(comm.isConnected())
			return "Connected";
		else if(disconnecting)
			return "Disconnecting";
		return "Connecting";
	}

	/**
	 * Starts connecting to server host.
	 * 
	 * @throws IOException when connection failed.
	 * @see #dispose()
	 */
	public void connect() throws IOException
	{
		connect(false);
	}

	/**
	 * Starts connecting to server host.
	 * 
	 * @param block Passed on to the end point when opening the connection.
	 * @throws IOException when connection failed.
	 * @see #dispose()
	 */
	public void connect(final boolean block) throws IOException
	{
		// comm is set to null only by error, close or dispose, so connecting again requires one of
		// those first.
		if(comm != null)
			throw new IllegalStateException("Already connected");

		if(verbose)
			System.err.println("Connect " + this + ' ' + path + " @" + Utilities.formatCurrentDate());

		final int programType = propFactory.getProgramType();

		// Program type 1 uses no class-name map, 0 uses the client map, and any other value uses
		// the editor server map.
		propMgr = propFactory.createPropertyManager(programType, programType == 1 ? null
			: programType == 0 ? propFactory.createClientClassNameMap(false) : propFactory.createEditorServerClassNameMap());

		propMgr.setOwner(new IPropMgrOwner() {
			@Override
			public void onRemoteEventQueued()
			{
				if(verbose)
					System.err.println("onRemoteEventQueued " + getInfoString() + " @"
						+ Utilities.formatCurrentDate());
				scheduleRootUpdate();
			}

			@Override
			public String getClientContextMenuReference(final UIContextMenu menu)
			{
				return "";
			}
		});

		if(verbose)
			System.err.println("Opened " + this + ' ' + path + " @" + Utilities.formatCurrentDate());

		this.comm = new TransactionComm(commListener, writeCacheCount, writeCacheMinSize, writeCacheMaxSize,
			verbose);

		endPoint = new WebSocketClientEndPoint(host, port, path, secure, verbose, comm);

		endPoint.openConnection(block);
	}

	/**
	 * Closes connection to server and dispose of client objects.
	 * 
	 * @return True if disposing was successful, false if already disposed.
	 * @see #connect()
	 * 
	 */
	public boolean dispose()
	{
		// Test-and-set under the lock: only the first call closes the connection and returns true.
		synchronized(JettyClientWebSocketInstance.this)
		{
			if(disposed)
				return false;

			disposed = true;
		}
		final TransactionComm comm = this.comm;
		if(comm != null)
			comm.close(1000, "Normal close");
		this.comm = null;
		releaseClientRoot();
		return true;
	}

	private void releaseClientRoot()
	{
		final PropCnr cRoot = clientRoot;
		if(cRoot != null)
		{
			// Remove listener from client root.
			cRoot.removePropListener(propListener);

			// Dispose client root.
			cRoot.dispose();
		}
	}

	/**
	 * Schedule root update to be sent to server. This is done asynchronously with a {@link Worker}.
	 */
	private void scheduleRootUpdate()
	{
		// Coalesces updates. At most one rootUpdater is posted and not yet started, and repeated
		// calls before it runs return at once. The post itself happens outside the lock.
		synchronized(JettyClientWebSocketInstance.this)
		{
			if(updateScheduled)
				return;

			updateScheduled = true;
		}

		worker.post(rootUpdater);
	}

	/**
	 * Sends binary data to server. This method can be called from any thread.
	 * 
	 * @param binaryDataId Type of data being sent.
	 * @param conventions Any data for receiver.
	 * @param b Binary data to send.
	 * @return number of bytes written to connection.
	 * @throws IOException When connection may has been closed.
	 */
	public int sendBinaryData(final int binaryDataId, final String conventions, final byte[] b) throws IOException
	{
		final TransactionComm lcComm;
		// disposed and comm are read under one lock. The send itself runs outside it.
		synchronized(JettyClientWebSocketInstance.this)
		{
			if(disposed)
				throw new EOFException("Communication with License System is disposed of");

			lcComm = comm;
			if(lcComm == null)
				throw new EOFException("Connection is closed");
		}

		final SendTransaction trans = new SendTransaction();
		// Layout is type byte 11, payload length, id, conventions, then payload. processInbound
		// case 11 reads the fields in this same order.
		trans.appendByte(11);
		trans.appendLong(b.length);
		trans.appendUnsigned(binaryDataId);
		trans.appendString(conventions);
		trans.append(b);
		return lcComm.send(trans, propMgr.useWebSocketBinaryFrameCompression());
	}

	/**
	 * Process a transaction arrived from server.
	 * 
	 * @param transaction Transaction holding the arrived transactions.
	 */
	private void processInbound(final ReadTransaction transaction)
	{
		// The container holds several transactions. Each one is read in turn and dispatched on its
		// first byte until readTransaction returns null.
		ReadTransaction trans;
		do
		{
			// Get next transaction
			trans = transaction.readTransaction();
			if(trans == null)
				return;

			// Read type of transaction.
			final int transType = trans.readByte();
			if(verbose)
				System.err.println("processTransaction: transaction code = " + transType + " - " + getInfoString()
					+ " @" + Utilities.formatCurrentDate());

			switch(transType)
			{
			case 0:
				propMgr.readPropMgrData(trans);

				break;

			case 3:
				propMgr.processUpdateTrans(clientRoot, trans);

				break;

			case 6:
				propMgr.processRemoveEvent(trans);

				break;

			case 11: {
				final int size = trans.readLong();
				final int binaryDataID = trans.readUnsigned();
				final String conventions = trans.readString();
				final byte[] binaryData = trans.readBytes(size);
				listener.onBinaryData(binaryDataID, conventions, binaryData);
				break;
			}

			default:
				// Codes not handled here are offered to the listener first. They are logged only
				// when it returns false.
				if(listener.processTransaction(transType, trans) == false)
				{
					ILog.SEVERE(getClass(), "Unknown transaction code " + transType + " - " + getInfoString());
				}
				break;
			}

			// Leftover bytes are only logged. The next transaction is read from the container
			// either way.
			final int remainingReadSize = trans.getRemainingReadSize();
			if(remainingReadSize > 0)
				ILog.SEVERE(getClass(), "Unread data size " + remainingReadSize + " in inbound transaction");

			/*
			 * Continue until there is no more transactions.
			 */
		} while(true);
	}

	/**
	 * Returns remote session information.
	 * 
	 * @return Session information.
	 */
	public SessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	/**
	 * Returns remote address, port and connection description as one single string.
	 * 
	 * @return Connection info, like; "/127.0.0.1 13030, description".
	 */
	public String getInfoString()
	{
		return SessionInfo.getConnectionIDString(sessionInfo);
	}

	/**
	 * Returns the connection description.
	 * 
	 * @return Connection description; "address port, task".
	 */
	@Override
	public String toString()
	{
		return SessionInfo.getConnectionIDString(sessionInfo);
	}
}
