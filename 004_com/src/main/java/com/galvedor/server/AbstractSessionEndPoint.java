package com.galvedor.server;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;

/**
 * The base of the end points whose WebSocket is handed to a {@link TransactionComm} whose transactions are managed
 * by a {@link SessionTransMgr}: it connects the WebSocket, the transaction communication and the session, passes the
 * WebSocket events to the communication and disposes the session.
 */
public abstract class AbstractSessionEndPoint implements IEndPoint {

	protected final ServerShell server;
	protected final long connectionID;
	protected final SessionTransMgr transMgr;
	protected final SessionInfo sessionInfo;
	private final WebSocketCommListener commListener;
	private boolean disposed;

	/**
	 * Creates the end point of an accepted WebSocket: assigns the transaction communication of the WebSocket to the
	 * transaction manager and the remote address and this end point to the session.
	 *
	 * @param server the server
	 * @param connectionID the unique connection ID
	 * @param comm the WebSocket
	 * @param transMgr the transaction manager of the session
	 */
	protected AbstractSessionEndPoint(ServerShell server, long connectionID, IWebSocketComm comm, SessionTransMgr transMgr) {
		this.server = server;
		this.connectionID = connectionID;
		this.transMgr = transMgr;

		final int[] cache = server.getServerSettings().getCacheParams();
		final TransactionComm transactionComm = new TransactionComm(transMgr, cache[2], cache[0], cache[1], false);
		commListener = transactionComm.setWebSocket(comm, this);
		transMgr.assignTransactionComm(transactionComm);

		sessionInfo = transMgr.getSession().getSessionInfo();
		sessionInfo.assignRemoteAddress(comm.getSocketAddress(), comm.getRemoteHost(), comm.getDomain(), comm.getPort(), comm.isSecure());
		sessionInfo.setPrivateData(IEndPoint.STORAGE_NAME, this);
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

	@Override
	public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm webSocketComm) {
		return new IServerWebSocketCommListener() {
			@Override
			public void onCommOpen(IWebSocketComm comm) {
				commListener.onCommOpen(comm);
			}

			@Override
			public void onCommConnected(IWebSocketComm comm) {
				sessionInfo.assignRemoteAddress(comm.getSocketAddress(), comm.getRemoteHost(), comm.getDomain(), comm.getPort(), comm.isSecure());
				commListener.onCommConnected(comm);
			}

			@Override
			public void onCommData(IWebSocketComm comm, byte[] data, int offset, int length) {
				process(() -> commListener.onCommData(comm, data, offset, length));
			}

			@Override
			public void onCommData(IWebSocketComm comm, String text) {
				process(() -> commListener.onCommData(comm, text));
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
	 * Processes the data of the client in the worker of the session, in the order received, so that the application
	 * may wait for a reply of the client while processing its data.
	 */
	private void process(Runnable data) {
		final Worker worker = sessionInfo.getWorker();
		if (worker != null) {
			worker.post(data);
		} else {
			data.run();
		}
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
