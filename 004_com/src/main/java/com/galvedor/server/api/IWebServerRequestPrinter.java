package com.galvedor.server.api;

import com.galvedor.comm.PortConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders the page of one URL of the web server. A printer is registered with the server under its
 * URL and then answers every request for that URL.
 */
@FunctionalInterface
public interface IWebServerRequestPrinter {

	/**
	 * Prints the response to a request for the URL the printer is registered with.
	 *
	 * @param config the configuration of the port the request came in on
	 * @param writer the writer of the response body
	 * @param rootPath the root path of the web server
	 * @param target the requested URL
	 * @param request the request
	 * @param response the response
	 * @throws IOException if the response cannot be written
	 */
	public void print(PortConfig config, PrintWriter writer, String rootPath, String target, HttpServletRequest request, HttpServletResponse response) throws IOException;
}
