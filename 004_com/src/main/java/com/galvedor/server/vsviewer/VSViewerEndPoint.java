package com.galvedor.server.vsviewer;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;

/**
 * The end point of a VirtualSpace Viewer: it hands the WebSocket to a {@link TransactionComm} whose transactions are
 * managed by a {@link SessionTransMgr} and processed by a {@link VSViewerTransactionProcessor}.
 */
public class VSViewerEndPoint implements IEndPoint {

	private final ServerShell server;
	private final long connectionID;
	private final VSViewerParams params;
	private final SessionTransMgr transMgr;
	private final WebSocketCommListener commListener;
	private final SessionInfo sessionInfo;
	private boolean disposed;

	/**
	 * Creates the end point of an accepted WebSocket.
	 *
	 * @param server the server
	 * @param connectionID the unique connection ID
	 * @param comm the WebSocket
	 * @param params the parameters of the request
	 */
	VSViewerEndPoint(ServerShell server, long connectionID, IWebSocketComm comm, VSViewerParams params) {
		this.server = server;
		this.connectionID = connectionID;
		this.params = params;
		final VSViewerTransactionProcessor processor = new VSViewerTransactionProcessor(params);
		transMgr = new SessionTransMgr(processor);

		final int[] cache = server.getServerSettings().getCacheParams();
		final TransactionComm transactionComm = new TransactionComm(transMgr, cache[2], cache[0], cache[1], false);
		commListener = transactionComm.setWebSocket(comm, this);
		transMgr.assignTransactionComm(transactionComm);

		sessionInfo = transMgr.getSession().getSessionInfo();
		sessionInfo.assignRemoteAddress(comm.getSocketAddress(), comm.getRemoteHost(), comm.getDomain(), comm.getPort(), comm.isSecure());
		sessionInfo.setPrivateData(IEndPoint.STORAGE_NAME, this);
		sessionInfo.user = params.assignSessionID(transMgr.getSessionID());
		processor.attach(this, transMgr);
		ILog.INFO(getClass(), "VirtualSpace Viewer end point created for application " + params.appID + " from " + comm.getRemoteAddr());
	}

	@Override
	public Type getEndPointType() {
		return Type.VS_VIEWER;
	}

	@Override
	public String getEndPointName() {
		return "VSViewer-" + params.appID + '-' + connectionID;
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
