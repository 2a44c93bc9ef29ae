package com.galvedor.server;

import com.galvedor.nio.IWebSocketComm;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Creates the end points of WebSocket connections to the context paths it handles. Constructors are registered with
 * {@link ServerShell#registerEndPointConstructor(IEndPointConstructor)}.
 *
 * @param <T> the type of the object {@link #isHandled} returns for an accepted request, passed back to
 *            {@link #createInstance}
 */
public interface IEndPointConstructor<T> {

	/**
	 * Gets the context paths of the WebSocket requests this constructor handles, for example <code>/iizi/lb.ws</code>.
	 *
	 * @return the paths
	 */
	public String[] getHandledContextPaths();

	/**
	 * Checks whether a WebSocket request is handled by this constructor.
	 *
	 * @param server the server
	 * @param comm the WebSocket communication of the request
	 * @param requestURI the request URI including the query string, if any
	 * @param protocol the requested sub-protocol, or null
	 * @param headers the request headers, or null when only the URI is checked before the upgrade
	 * @return null when not handled, otherwise an object passed to {@link #createInstance}
	 * @throws IOException when the request is invalid
	 */
	public T isHandled(ServerShell server, IWebSocketComm comm, String requestURI, String protocol, Map<String, List<String>> headers)
		throws IOException;

	/**
	 * Creates the end point of an accepted WebSocket request.
	 *
	 * @param server the server
	 * @param connectionID the unique connection ID
	 * @param comm the WebSocket communication
	 * @param requestURI the request URI including the query string, if any
	 * @param protocol the requested sub-protocol, or null
	 * @param headers the request headers
	 * @param apiObject the object returned by {@link #isHandled}
	 * @return the new end point
	 * @throws IOException when the end point cannot be created
	 */
	public IEndPoint createInstance(ServerShell server, long connectionID, IWebSocketComm comm, String requestURI, String protocol,
		Map<String, List<String>> headers, T apiObject) throws IOException;
}
