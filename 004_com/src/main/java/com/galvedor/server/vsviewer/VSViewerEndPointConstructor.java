package com.galvedor.server.vsviewer;

import com.galvedor.ILog;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Creates the {@link VSViewerEndPoint}s of the VirtualSpace Viewers (development mode) connecting to an application at
 * {@value #CONTEXT_PATH}<code>?app=appID[&amp;user=...&amp;sid=...]</code>.
 */
public class VSViewerEndPointConstructor implements IEndPointConstructor<VSViewerParams> {

	/**
	 * The WebSocket context path of the VirtualSpace Viewers.
	 */
	public static final String CONTEXT_PATH = "/iizi/vsviewer.ws";

	private static final String[] contextPaths = { CONTEXT_PATH };

	@Override
	public String[] getHandledContextPaths() {
		return contextPaths.clone();
	}

	@Override
	public VSViewerParams isHandled(ServerShell server, IWebSocketComm comm, String requestURI, String protocol, Map<String, List<String>> headers)
		throws IOException {
		final int q = requestURI.indexOf('?');
		if (q < 0 || !requestURI.substring(0, q).equals(CONTEXT_PATH)) {
			return null;
		}
		final VSViewerParams params = new VSViewerParams(server, requestURI.substring(q + 1));
		if (params.error != null) {
			ILog.WARNING(getClass(), "VirtualSpace Viewer request rejected: " + params.error, "Remote address = " + comm.getRemoteAddr());
			return null;
		}
		return params;
	}

	@Override
	public IEndPoint createInstance(ServerShell server, long connectionID, IWebSocketComm comm, String requestURI, String protocol,
		Map<String, List<String>> headers, VSViewerParams params) throws IOException {
		return new VSViewerEndPoint(server, connectionID, comm, params);
	}
}
