package com.galvedor.server.client;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.comm.statistics.SessionStatistics;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;

import java.io.IOException;

/**
 * The end point of an application session of a browser (JavaScript) client: it hands the WebSocket to a
 * {@link TransactionComm} whose transactions are managed by a {@link SessionTransMgr} (serials, management, reconnection)
 * and processed by a {@link ClientTransactionProcessor} (the application).
 * <p>
 * A client reconnecting to a paused session gives the ID of the session in the query parameter
 * {@value #RECONNECT_PARAMETER} and the serial of the last transaction it received in {@value #SERIAL_PARAMETER}.
 */
public class ClientEndPoint implements IEndPoint {

	/** The query parameter of the ID of the session a client reconnects to. */
	public static final String RECONNECT_PARAMETER = "reconnect";

	/** The query parameter of the serial of the last transaction received by a reconnecting client. */
	public static final String SERIAL_PARAMETER = "serial";

	private final ServerShell server;
	private final long connectionID;
	private final ClientParams clientParams;
	private final SessionTransMgr transMgr;
	private final ClientTransactionProcessor processor;
	private final TransactionComm transactionComm;
	private final WebSocketCommListener commListener;
	private final SessionInfo sessionInfo;
	private boolean disposed;

	/**
	 * Creates the end point of an accepted WebSocket.
	 *
	 * @param server the server
	 * @param connectionID the unique connection ID
	 * @param comm the WebSocket
	 * @param clientParams the parameters of the request
	 * @throws IOException when the reconnection serial is invalid
	 */
	ClientEndPoint(ServerShell server, long connectionID, IWebSocketComm comm, ClientParams clientParams) throws IOException {
		this.server = server;
		this.connectionID = connectionID;
		this.clientParams = clientParams;

		final String reconnectID = clientParams.getParameterValue(RECONNECT_PARAMETER);
		if (reconnectID != null) {
			final int serial;
			try {
				serial = Integer.parseInt(clientParams.getParameterValue(SERIAL_PARAMETER));
			} catch (NumberFormatException e) {
				throw new IOException("Invalid reconnection serial: " + clientParams.getParameterValue(SERIAL_PARAMETER));
			}
			transMgr = SessionTransMgr.createReconnectionInstance(comm.getSocketAddress(), reconnectID, serial);
			processor = transMgr.getProcessor() instanceof ClientTransactionProcessor ctp ? ctp : null;
		} else {
			processor = new ClientTransactionProcessor(clientParams);
			transMgr = new SessionTransMgr(processor);
		}

		final int[] cache = server.getServerSettings().getCacheParams();
		transactionComm = new TransactionComm(transMgr, cache[2], cache[0], cache[1], false);
		commListener = transactionComm.setWebSocket(comm, this);
		transMgr.assignTransactionComm(transactionComm);

		sessionInfo = transMgr.getSession().getSessionInfo();
		sessionInfo.assignRemoteAddress(comm.getSocketAddress(), comm.getRemoteHost(), comm.getDomain(), comm.getPort(), comm.isSecure());
		sessionInfo.setPrivateData(IEndPoint.STORAGE_NAME, this);
		if (reconnectID == null) {
			sessionInfo.user = clientParams.assignSessionID(transMgr.getSessionID());
			processor.attach(this, transMgr);
		}
		ILog.INFO(getClass(), "Client end point created for application " + clientParams.appID + " from " + comm.getRemoteAddr()
			+ (reconnectID != null ? ", reconnecting to session " + reconnectID : ""));
	}

	@Override
	public Type getEndPointType() {
		return Type.JAVASCRIPT_CLIENT;
	}

	@Override
	public String getEndPointName() {
		return "Client-" + clientParams.appID + '-' + connectionID;
	}

	@Override
	public long getServerSessionID() {
		return connectionID;
	}

	@Override
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	@Override
	public ServerShell getServer() {
		return server;
	}

	/**
	 * @return the parameters of the request of the client
	 */
	public ClientParams getClientParams() {
		return clientParams;
	}

	/**
	 * @return the transaction processor of the application, or null for a reconnection to a disposed session
	 */
	public ClientTransactionProcessor getTransactionProcessor() {
		return processor;
	}

	/**
	 * @return the statistics of the session
	 */
	public SessionStatistics getStatistics() {
		return transMgr.getSessionStatistics();
	}

	@Override
	public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm webSocketComm) {
		return new IServerWebSocketCommListener() {
			@Override
			public void onCommOpen(IWebSocketComm comm) {
				commListener.onCommOpen(comm);
			}

			@Override
			public void onCommConnected(IWebSocketComm comm) {
				commListener.onCommConnected(comm);
			}

			@Override
			public void onCommData(IWebSocketComm comm, byte[] data, int offset, int length) {
				commListener.onCommData(comm, data, offset, length);
			}

			@Override
			public void onCommData(IWebSocketComm comm, String text) {
				commListener.onCommData(comm, text);
			}

			@Override
			public void onCommHeartBeat(IWebSocketComm comm, long duration) {
				commListener.onCommHeartBeat(comm, duration);
			}

			@Override
			public void onCommTimeout(IWebSocketComm comm, boolean readTimeout) {
				commListener.onCommTimeout(comm, readTimeout);
			}

			@Override
			public void onCommError(IWebSocketComm comm, Throwable error) {
				commListener.onCommError(comm, error);
			}

			@Override
			public void onCommClosing(IWebSocketComm comm) {
				commListener.onCommClosing(comm);
			}

			@Override
			public void onCommClosed(IWebSocketComm comm, int closeCode, String closeReason) {
				commListener.onCommClosed(comm, closeCode, closeReason);
				if (transMgr.isDisconnected()) {
					dispose();
				}
			}
		};
	}

	/**
	 * Disposes the end point and its session.
	 *
	 * @return false when already disposed
	 */
	@Override
	public boolean dispose() {
		synchronized (this) {
			if (disposed) {
				return false;
			}
			disposed = true;
		}
		transMgr.dispose(false);
		server.onEndPointDisposed(this);
		return true;
	}

	@Override
	public String toString() {
		return getClass().getName() + '[' + getEndPointName() + ", " + sessionInfo + ']';
	}
}
