package com.galvedor.server.monitor;

import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Creates the {@link VirtualizedMonitorEndPoint}s of the server monitors (development mode) connecting at
 * {@value #CONTEXT_PATH}.
 */
public class VirtualizedMonitorEndPointConstructor implements IEndPointConstructor<Object> {

	/**
	 * The WebSocket context path of the server monitors.
	 */
	public static final String CONTEXT_PATH = "/iizi/vm.ws";

	private static final String[] contextPaths = { CONTEXT_PATH };

	@Override
	public String[] getHandledContextPaths() {
		return contextPaths.clone();
	}

	@Override
	public Object isHandled(ServerShell server, IWebSocketComm comm, String requestURI, String protocol, Map<String, List<String>> headers)
		throws IOException {
		final int q = requestURI.indexOf('?');
		return (q >= 0 ? requestURI.substring(0, q) : requestURI).equals(CONTEXT_PATH) ? this : null;
	}

	@Override
	public IEndPoint createInstance(ServerShell server, long connectionID, IWebSocketComm comm, String requestURI, String protocol,
		Map<String, List<String>> headers, Object apiObject) throws IOException {
		return new VirtualizedMonitorEndPoint(connectionID, comm, server);
	}
}
