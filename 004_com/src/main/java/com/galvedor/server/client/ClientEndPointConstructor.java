package com.galvedor.server.client;

import com.galvedor.ILog;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Creates the {@link ClientEndPoint}s of the browser clients connecting to an application at
 * {@value #CONTEXT_PATH}<code>?app=appID&amp;k=publicKey[&amp;user=...&amp;sid=...]</code>.
 */
public class ClientEndPointConstructor implements IEndPointConstructor<ClientParams> {

	/**
	 * The WebSocket context path of the application clients.
	 */
	public static final String CONTEXT_PATH = "/iizi/app.ws";

	private static final String[] contextPaths = { CONTEXT_PATH };

	@Override
	public String[] getHandledContextPaths() {
		return contextPaths.clone();
	}

	/**
	 * Parses the query of the request: the request is handled when it names a registered application and gives the
	 * public key of the client.
	 */
	@Override
	public ClientParams isHandled(ServerShell server, IWebSocketComm comm, String requestURI, String protocol, Map<String, List<String>> headers)
		throws IOException {
		final int q = requestURI.indexOf('?');
		if (q < 0 || !requestURI.substring(0, q).equals(CONTEXT_PATH)) {
			return null;
		}
		final ClientParams params = new ClientParams(server, requestURI.substring(q + 1), true);
		if (params.error != null) {
			ILog.WARNING(getClass(), "Client request rejected: " + params.error, "Remote address = " + comm.getRemoteAddr());
			return null;
		}
		return params;
	}

	@Override
	public IEndPoint createInstance(ServerShell server, long connectionID, IWebSocketComm comm, String requestURI, String protocol,
		Map<String, List<String>> headers, ClientParams params) throws IOException {
		return new ClientEndPoint(server, connectionID, comm, params);
	}
}
