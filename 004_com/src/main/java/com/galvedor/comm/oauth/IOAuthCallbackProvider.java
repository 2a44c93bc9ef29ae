package com.galvedor.comm.oauth;

/**
 * The display that takes the user through an OAuth authentication: it shows the authorization
 * page of the OAuth service and lets the service redirect to the server's callback URL.
 * The application session supplies it when an authentication starts; the Designer supplies its
 * own when it authenticates outside of an application session.
 */
public interface IOAuthCallbackProvider {

	/**
	 * Shows the authorization page of the OAuth service to the user.
	 *
	 * @param authorizationURL the authorization URL of the service
	 */
	void open(String authorizationURL);
}
