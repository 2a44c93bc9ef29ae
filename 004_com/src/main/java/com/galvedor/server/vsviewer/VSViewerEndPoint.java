package com.galvedor.server.vsviewer;

import com.galvedor.ILog;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.AbstractSessionEndPoint;
import com.galvedor.server.ServerShell;

/**
 * The end point of a VirtualSpace Viewer: it hands the WebSocket to a {@link TransactionComm} whose transactions are
 * managed by a {@link SessionTransMgr} and processed by a {@link VSViewerTransactionProcessor}.
 */
public class VSViewerEndPoint extends AbstractSessionEndPoint {

	private final VSViewerParams params;

	/**
	 * Creates the end point of an accepted WebSocket.
	 *
	 * @param server the server
	 * @param connectionID the unique connection ID
	 * @param comm the WebSocket
	 * @param params the parameters of the request
	 */
	VSViewerEndPoint(ServerShell server, long connectionID, IWebSocketComm comm, VSViewerParams params) {
		this(server, connectionID, comm, params, new VSViewerTransactionProcessor(params));
	}

	private VSViewerEndPoint(ServerShell server, long connectionID, IWebSocketComm comm, VSViewerParams params,
			VSViewerTransactionProcessor processor) {
		super(server, connectionID, comm, new SessionTransMgr(processor));
		this.params = params;
		sessionInfo.user = params.user;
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
}
