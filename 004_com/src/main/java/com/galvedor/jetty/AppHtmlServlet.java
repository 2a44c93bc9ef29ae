/*
 * Serves the application page and routes other GET and POST requests before falling back to static
 * files from the web root. For requests arriving on a connector that carries a PortConfig, doGet
 * tries the application page, then the external-pages handler, then each registered common
 * servlet, and stops at the first that answers. Anything else, and every request on other
 * connectors, goes to DefaultServlet. The application page is read once per file, with its
 * development marker filled in, and kept in a synchronized cache shared by all requests.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.PortConfig;
import com.galvedor.web.ICommonServletInterface;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.eclipse.jetty.ee11.servlet.DefaultServlet;
import org.eclipse.jetty.ee11.servlet.ServletApiRequest;
import org.eclipse.jetty.ee11.servlet.ServletContextRequest;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;

/**
 * Delivers a web page to a client, or processes a web request through a registered {@linkplain ICommonServletInterface common servlet}.
 */
class AppHtmlServlet extends DefaultServlet
{
	private static final long serialVersionUID = 5108875590853595350L;

	private final String webRoot;
	private final File appHtmlFile;
	private final IExternalBrowserPages externalPages;
	private final ICommonServletInterface[] commonServlets;
	/**
	 * Maps each served page file to its text after the %%DEVEL%% replacement; entries are never
	 * removed here, so a file is read from disk only on its first request and later edits on disk
	 * are not seen.
	 */
	private final HashMap<File, String> htmlCache = new HashMap<>();

	/**
	 * @throws FileNotFoundException iiziApp.html not found in web root directory.
	 */
	AppHtmlServlet(String webRoot, IExternalBrowserPages externalPages, ICommonServletInterface... commonServlets)
			throws FileNotFoundException
	{
		// Checking here means a missing application page is reported when the servlet is built
		// rather than on the first request.
		appHtmlFile = new File(webRoot, "iiziApp.html");
		if (!appHtmlFile.isFile())
			throw new FileNotFoundException("File not found: " + appHtmlFile.getAbsolutePath());
		this.webRoot = webRoot;
		this.externalPages = externalPages;
		this.commonServlets = commonServlets;
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Check if request is handled by a common servlet.
		String requestURI = request.getRequestURI();

		// The pattern chain unwraps Jetty's request to reach the connector that accepted it; only
		// connectors implementing IServerConnector, such as PortServerConnector, supply the
		// PortConfig the custom handlers need, so requests from any other connector go straight to
		// default file serving.
		if (request instanceof ServletApiRequest req
				&& req.getServletRequestInfo() instanceof ServletContextRequest request2
				&& request2.getConnectionMetaData().getConnector() instanceof IServerConnector connector)
		{
			PortConfig portConfig = connector.getPortConfig();

			// Check if request for iiziApp.html (with or without app ID).
			if ("/iiziApp.html".equals(requestURI))
			{
				// Matched by exact path only; query parameters such as app and lang are read
				// inside writeAppHtml.
				writeAppHtml(portConfig, request, response);
				return;
			}

			// Check if request for external page.
			if (handleExternalPage(requestURI, portConfig, request, response))
				return;

			// Servlets are asked in array order and the first returning true ends the request, so
			// an earlier entry shadows later ones for the same URI; a null array skips this step.
			if (commonServlets != null)
				// Query registered common servlets if any handles this request.
				for (ICommonServletInterface icsi : commonServlets)
				{
					if (icsi.handle(requestURI, portConfig, request, response))
					{
						if (WSHelper.jettyDebug)
							ILog.INFO(getClass(), "Servlet " + icsi + " handled request: " + requestURI);
						return;
					}
				}
		}

		// Process as an ordinary web server request for a page in the web root directory.
		if (WSHelper.jettyDebug)
			ILog.INFO(getClass(), "Start..> No matching servlet, proceeding to default: " + requestURI);
		// DefaultServlet serves the file under the context's base resource or answers with an
		// error status.
		super.doGet(request, response);
		if (WSHelper.jettyDebug)
			ILog.INFO(getClass(), "Stop...< No matching servlet, proceeding to default: " + requestURI + " - status = "
					+ response.getStatus());
	}

	/**
	 * POST goes through the same chain as GET, so a POST that no handler takes ends in
	 * DefaultServlet's doGet.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The locations page and the common servlets (push notifications) take POST requests
		doGet(request, response);
	}

	/**
	 * Returns true once the response has been written here, either with the page or with an error,
	 * and false only when isTargetValid rejects the URI so the caller moves on to the common
	 * servlets.
	 */
	private boolean handleExternalPage(String requestURI, PortConfig portConfig, HttpServletRequest request,
			HttpServletResponse response) throws IOException
	{
		try
		{
			// Check if interface shall be processed.
			if (WSHelper.jettyDebug)
				ILog.INFO(externalPages.getClass(), "ExtPages --> Checking if target is processed: {}", requestURI);
			if (!externalPages.isTargetValid(portConfig, requestURI))
			{
				if (WSHelper.jettyDebug)
					ILog.INFO(externalPages.getClass(), "ExtPages --> Request not handled: {}", requestURI);
				return false;
			}

			// Process interface request.
			if (WSHelper.jettyDebug)
				ILog.INFO(externalPages.getClass(), "ExtPages --> Handling target: {}", requestURI);

			// Status and content type are set before getWriter so the writer picks up the UTF-8
			// charset of the declared type.
			response.setStatus(HttpStatus.OK_200);
			response.setContentType(MimeTypes.Type.TEXT_HTML_UTF_8.asString());
			PrintWriter writer = response.getWriter();
			externalPages.print(portConfig, writer, webRoot, requestURI, request, response);
			writer.close();
			if (WSHelper.jettyDebug)
				ILog.INFO(externalPages.getClass(), "ExtPages --> Sent response to {}", requestURI);
			return true;
		}
		catch (FileNotFoundException e)
		{
			// A missing file maps to 404, while I/O errors and any other Throwable map to 500,
			// each with the exception message as the error text.
			ILog.SEVERE(externalPages.getClass(),
					"ExtPages --> File not found processing web server response for request {}", requestURI, e);
			response.sendError(HttpStatus.NOT_FOUND_404, e.getMessage());
		}
		catch (IOException e)
		{
			ILog.SEVERE(externalPages.getClass(), "ExtPages --> Failed sending web server response for request {}",
					requestURI, e);
			response.sendError(HttpStatus.INTERNAL_SERVER_ERROR_500, e.getMessage());
		}
		catch (Throwable e)
		{
			ILog.SEVERE(externalPages.getClass(), "ExtPages --> Failed sending web server response for request {}",
					requestURI, e);
			response.sendError(HttpStatus.INTERNAL_SERVER_ERROR_500, e.getMessage());
		}
		return true; // true = sendError() called
	}

	/**
	 * Uses the customized page for a non-empty app parameter, or the default iiziApp.html when
	 * there is none or getCustomizedAppHTML returns null; for example ?app=x&lang=fr asks for a
	 * page for x and fr, while ?lang=fr alone serves the default because lang is only used
	 * together with app.
	 */
	private void writeAppHtml(PortConfig portConfig, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// Write response from disk or from cache.
		File file = null;

		// Support for optional parameters.
		String appID = request.getParameter("app");
		String lang = request.getParameter("lang");
		if (appID != null && !appID.isEmpty())
		{
			file = externalPages.getCustomizedAppHTML(appHtmlFile, appID, lang);
			if (WSHelper.jettyDebug)
				ILog.WARNING(getClass(),
						"Processing customized iiziApp.html: appID=" + appID + ", lang=" + (lang != null ? lang : "<none>"));
		}
		else
			if (WSHelper.jettyDebug)
				ILog.WARNING(getClass(), "Processing non-customized iiziApp.html: using default");

		// Use default file if no custom file is found.
		if (file == null)
			file = appHtmlFile;

		// Lookup/cache content from file.
		String html;
		// The lock covers both lookup and load, so concurrent first requests for the same file
		// read it only once; later requests under the lock do just a map lookup.
		synchronized (htmlCache)
		{
			html = htmlCache.get(file);
			if (html == null)
			{
				html = Files.readString(file.toPath());
				// In development mode the marker becomes "Development " with a trailing space,
				// otherwise it is removed; since the result is cached, the mode seen on a file's
				// first request stays in effect.
				html = html.replace("%%DEVEL%%", SystemConfig.isDevelopmentMode ? "Development " : "");
				htmlCache.put(file, html);
			}
		}

		// Send HTML
		response.setContentType("text/html;charset=utf-8");
		response.setCharacterEncoding("UTF-8");
		// The header carries the raw millisecond count from File.lastModified as a decimal string.
		response.setHeader(HttpHeader.LAST_MODIFIED.asString(), Long.toString(file.lastModified()));
		// try-with-resources closes the stream after the single write, which ends the response.
		try (OutputStream outputStream = response.getOutputStream())
		{
			outputStream.write(html.getBytes(StandardCharsets.UTF_8));
		}
	}
}
