package com.galvedor.web;

import com.galvedor.comm.PortConfig;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A service plugged into the default servlet of the web server: each request that is not for an
 * application page is offered to the registered services before being served as a file.
 */
@FunctionalInterface
public interface ICommonServletInterface {

	/**
	 * Handles a request if it is for this service.
	 *
	 * @param requestUri the request URI, without the query part
	 * @param portConfig the configuration of the port the request was received on
	 * @param request the request
	 * @param response the response
	 * @return true if the request was handled, false if not, the response being left untouched
	 * @throws ServletException on an internal processing error
	 * @throws IOException if the request could not be handled, the response having an error status
	 */
	public boolean handle(String requestUri, PortConfig portConfig, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
}
