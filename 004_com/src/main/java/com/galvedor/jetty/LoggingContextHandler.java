/*
 * Serves the root context from a base directory with sessions, welcome files and CORS registered,
 * and, when Jetty debugging is on, logs each request before and after handling with whether it was
 * handled and its status.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;

import java.io.File;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Servlet context handler for the base directory that logs each request with status codes for troubleshooting.
 */
class LoggingContextHandler extends ServletContextHandler
{
	LoggingContextHandler(String[] welcomeFiles, File baseDirectory)
	{
		// SESSIONS turns on HTTP session support for this context.
		super(SESSIONS);
		setBaseResource(WSHelper.toResource(baseDirectory));
		setContextPath("/");
		setWelcomeFiles(welcomeFiles);
		CorsFilter.register(this);
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception
	{
		if (WSHelper.jettyDebug)
			ILog.INFO(getClass(), "> Handle  request: " + request.getHttpURI());
		boolean handled = super.handle(request, response, callback);
		if (WSHelper.jettyDebug)
			ILog.INFO(getClass(), "< Handled request = " + handled + ": " + request.getHttpURI() + " - status = "
					+ response.getStatus());
		return handled;
	}
}
