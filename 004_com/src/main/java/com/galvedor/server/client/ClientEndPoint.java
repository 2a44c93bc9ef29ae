package com.galvedor.server.client;

import com.galvedor.ILog;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.comm.statistics.SessionStatistics;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.AbstractSessionEndPoint;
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
public class ClientEndPoint extends AbstractSessionEndPoint {

	/** The query parameter of the ID of the session a client reconnects to. */
	public static final String RECONNECT_PARAMETER = "reconnect";

	/** The query parameter of the serial of the last transaction received by a reconnecting client. */
	public static final String SERIAL_PARAMETER = "serial";

	private final ClientParams clientParams;
	private final ClientTransactionProcessor processor;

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
		super(server, connectionID, comm, createTransMgr(comm, clientParams));
		this.clientParams = clientParams;
		// the new processor, or the one of the session reconnected to (null when disposed)
		processor = transMgr.getProcessor() instanceof ClientTransactionProcessor ctp ? ctp : null;

		final String reconnectID = clientParams.getParameterValue(RECONNECT_PARAMETER);
		if (reconnectID == null) {
			sessionInfo.user = clientParams.user;
			processor.attach(this, transMgr);
		}
		ILog.INFO(getClass(), "Client end point created for application " + clientParams.appID + " from " + comm.getRemoteAddr()
			+ (reconnectID != null ? ", reconnecting to session " + reconnectID : ""));
	}

	private static SessionTransMgr createTransMgr(IWebSocketComm comm, ClientParams clientParams) throws IOException {
		final String reconnectID = clientParams.getParameterValue(RECONNECT_PARAMETER);
		if (reconnectID == null) {
			return new SessionTransMgr(new ClientTransactionProcessor(clientParams));
		}
		final int serial;
		try {
			serial = Integer.parseInt(clientParams.getParameterValue(SERIAL_PARAMETER));
		} catch (NumberFormatException e) {
			throw new IOException("Invalid reconnection serial: " + clientParams.getParameterValue(SERIAL_PARAMETER));
		}
		return SessionTransMgr.createReconnectionInstance(comm.getSocketAddress(), reconnectID, serial);
	}

	@Override
	public Type getEndPointType() {
		return Type.JAVASCRIPT_CLIENT;
	}

	@Override
	public String getEndPointName() {
		return "Client-" + clientParams.appID + '-' + connectionID;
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
}
