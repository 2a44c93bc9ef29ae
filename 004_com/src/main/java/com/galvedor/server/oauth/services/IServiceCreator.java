package com.galvedor.server.oauth.services;

import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;

/**
 * Creates the authentication service of a provider, configured with the application's client ID and secret, for an
 * OAuth session.
 *
 * @param <T> the type of the service
 */
@FunctionalInterface
public interface IServiceCreator<T extends AbstractOAuthService> {

	/**
	 * Creates the service for a session.
	 *
	 * @param session the OAuth session
	 * @return the service
	 */
	public T create(OAuthSession session);
}
