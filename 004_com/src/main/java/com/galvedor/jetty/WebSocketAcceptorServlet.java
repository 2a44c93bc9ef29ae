package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.nio.WebSocketAcceptor;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee11.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.http.HttpStatus;

/**
 * A servlet for processing WebSocket upgrade requests. Upgrade requests are only accepted if they are defined as
 * {@linkplain WebSocketAcceptor accepted} for the requested path.
 * <p>
 * Even if the WebSocket upgrade request succeeds, the WebSocket might be blocked for several reasons, for example, if the HTTP host header
 * field domain does not match the WebSocket domain.
 */
class WebSocketAcceptorServlet extends JettyWebSocketServlet
{
	private static final long serialVersionUID = -9210076118806312399L;

	/**
	 * A WebSocket with no traffic for 10 seconds is closed.
	 */
	private static final Duration idleTimeout = Duration.ofSeconds(10L);

	private final WebSocketAcceptor acceptor;
	private final Set<String> handledPaths;

	/**
	 * Registers on the provided servlet context handler a servlet for all context paths handled by the acceptor.
	 */
	static void register(ServletContextHandler handler, WebSocketAcceptor acceptor)
	{
		// Register all context paths.
		String[] handledContextPaths = acceptor.getHandledContextPaths();
		// An acceptor with no paths is a setup error, not a runtime condition.
		if (handledContextPaths == null || handledContextPaths.length == 0)
			throw new InternalError("No context paths defined");
		// One instance shared by all paths; each path gets its own holder.
		WebSocketAcceptorServlet wsas = new WebSocketAcceptorServlet(acceptor, handledContextPaths);
		for (String path : handledContextPaths)
			handler.addServlet(new ServletHolder(wsas), path);

		// Add Jetty WebSocket support to the contexts that the servlet is mapped to.
		JettyWebSocketServletContainerInitializer.configure(handler, null);
	}

	private WebSocketAcceptorServlet(WebSocketAcceptor acceptor, String[] handledContextPaths)
	{
		this.acceptor = acceptor;
		// service compares the request URI against these strings exactly, so a mapping pattern
		// with wildcards only passes for a URI equal to the pattern text.
		this.handledPaths = new HashSet<>(Arrays.asList(handledContextPaths));
	}

	@Override
	protected void configure(JettyWebSocketServletFactory factory)
	{
		// Add extension and frame handling configurations such as maximum frame sizes, etc.
		factory.setCreator(new WebSocketUpgradeCreator(acceptor));
		factory.setIdleTimeout(idleTimeout);
		// Binary messages up to 10,000,000 bytes; frames up to 100,000 bytes. Auto-fragment splits
		// larger outgoing messages into frames.
		factory.setMaxBinaryMessageSize(10_000_000);
		factory.setMaxTextMessageSize(1);
		factory.setMaxFrameSize(100_000);
		factory.setAutoFragment(true);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String target = request.getRequestURI();
		if (WSHelper.jettyDebug)
			ILog.INFO(getClass(), "Service WebSocket upgrade request: " + target);

		// Check request is supported
		String msg = null;
		if (handledPaths.contains(target))
		{
			// Classify request.
			String upgrade = request.getHeader("Upgrade");
			// A request without "Upgrade: websocket" is still passed on. The warning is logged
			// only when sec-websocket-version is also absent.
			if (!"websocket".equalsIgnoreCase(upgrade))
			{
				String version = request.getHeader("sec-websocket-version");
				if (version == null)
				{
					msg = "Not a WebSocket upgrade request, URL = " + request.getRequestURL();
					Enumeration<String> en = request.getHeaderNames();
					while (en.hasMoreElements())
					{
						String name = en.nextElement();
						msg += "\n - " + name + " = " + request.getHeader(name);
					}
					ILog.WARNING(getClass(), msg);
				}

				// Accept a non-WebSocket request for handled resources
				super.service(request, response);
				return;
			}

			// Check if domain matches that of the HTTP header field "host", otherwise reject WebSocket request
			String domain = WSHelper.getDomainFromURL(request);
			String domain2 = WSHelper.getDomainFromHostHeader(request);
			// Must match exactly; a mismatch is answered with 404, like an unknown path.
			if (!domain.equals(domain2))
			{
				msg = "WebSocket security blocked request: does not match HTTP \"host\" header field, host = " + domain2
						+ ", domain = " + domain + ", URL = " + request.getRequestURL();
				ILog.SEVERE(getClass(), msg);
				response.sendError(HttpStatus.NOT_FOUND_404, msg);
				return;
			}

			String query = request.getQueryString();
			// Query appended so the acceptor sees the full target, e.g. "/ws?id=7".
			if (query != null)
				target += "?" + query;

			// Check that the acceptor accepts the request before upgrading.
			InternalWebSocket socket = new InternalWebSocket(null, request.getRemoteAddr(), request.getRemoteHost(), domain,
					request.getServerPort(), request.isSecure());
			if (acceptor.isRequestURIAccepted(socket, target, null) != null)
			{
				super.service(request, response);
				return;
			}

			if (WSHelper.jettyDebug)
				ILog.INFO(getClass(), "Service WebSocket " + request.getRequestURI()
						+ " blocked due to no matching: remote address = " + request.getRemoteAddr() + " remote host = "
						+ request.getRemoteHost() + " domain = " + domain + " server port = " + request.getServerPort()
						+ " isSecure = " + request.isSecure());

			msg = "WebSocket security blocked request " + request.getRequestURL();
		}
		else
			msg = "Not a support and valid WebSocket request, URL = " + request.getRequestURL();

		// Every rejection ends here with 404 and the logged message.
		ILog.SEVERE(getClass(), msg);
		response.sendError(HttpStatus.NOT_FOUND_404, msg);
	}
}
