package com.galvedor.server.geo;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Receives the geolocations that user devices post to the locations URL of the server.
 */
@FunctionalInterface
public interface ILocationReceiver {

	/**
	 * Processes a request to the locations URL: the headers identify the device, user, session and
	 * client, and the body is a JSON array of geolocations.
	 *
	 * @param request the request
	 */
	public void processLocationURL(HttpServletRequest request);
}
