package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.Loggers;
import com.galvedor.ServerConstants;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.stream.Collectors;

import org.eclipse.jetty.ee11.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee11.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketCreator;

/**
 * Returning null from createWebSocket rejects the upgrade.
 */
class WebSocketUpgradeCreator implements JettyWebSocketCreator
{
	private final WebSocketAcceptor acceptor;

	WebSocketUpgradeCreator(WebSocketAcceptor acceptor)
	{
		this.acceptor = acceptor;
	}

	/**
	 * Client order of subprotocols decides: the first requested protocol listed in WS_PROTOCOLS
	 * that passes all checks is used.
	 */
	@Override
	public Object createWebSocket(JettyServerUpgradeRequest wsRequest, JettyServerUpgradeResponse wsResponse)
	{
		// Select web socket protocol. If not found, WebSocket request is rejected.
		for (String protocol : wsRequest.getSubProtocols())
			for (String accepted : ServerConstants.WS_PROTOCOLS)
				if (accepted.equals(protocol))
				{
					// Check HTTP domain matches WebSocket URL. Otherwise reject WebSocket upgrade.
					HttpServletRequest request = wsRequest.getHttpServletRequest();
					String domain = WSHelper.getDomainFromURL(request);
					String domain2 = WSHelper.getDomainFromHostHeader(request);
					// Checked again at upgrade time; a mismatch rejects the whole upgrade, not
					// just this protocol.
					if (!domain.equals(domain2))
					{
						ILog.SEVERE(getClass(), "WebSocket request does not match HTTP \"host\" header field: host = "
								+ domain2 + ", URL = " + request.getRequestURL());
						return null; // reject
					}

					// Request URI including the query string.
					String uri = request.getRequestURI();
					String query = request.getQueryString();
					if (query != null)
						uri += "?" + query;

					// Create WebSocket object with appropriate endpoint.
					InternalWebSocket socket = new InternalWebSocket(protocol, request.getRemoteAddr(), request.getRemoteHost(),
							domain, request.getServerPort(), wsRequest.isSecure());
					// Only a WebSocketCommListener result accepts. Any other result, null
					// included, refuses this protocol, and break moves on to the next requested
					// one.
					if (acceptor.isRequestURIAccepted(socket, uri, wsRequest.getHeaders()) instanceof WebSocketCommListener listener)
					{
						wsResponse.setAcceptedSubProtocol(protocol); // accepted
						// An empty list means no extensions are negotiated.
						if (!WSHelper.webSocketExtensions)
							wsResponse.setExtensions(Collections.emptyList());

						Loggers.get_stderr().println("WebSocket extensions = " + wsResponse.getExtensions().stream()
								.map(e -> e.toString()).collect(Collectors.joining(", ")));

						// The listener is set before onCommOpen, so the socket passed there
						// already has it.
						socket.setListener(listener);
						listener.onCommOpen(socket);
						return socket;
					}
					// WebSocket upgrade forbidden by security for this protocol; try the next requested protocol.
					break;
				}

		// No matching protocol; reject request
		return null;
	}
}
