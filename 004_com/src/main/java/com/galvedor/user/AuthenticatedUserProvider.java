package com.galvedor.user;

/**
 * Holds the {@link IAuthenticatedUserProvider} of the server.
 */
public final class AuthenticatedUserProvider {

	private static volatile IAuthenticatedUserProvider instance;

	private AuthenticatedUserProvider() {
	}

	/**
	 * Sets the user provider of the server.
	 *
	 * @param provider the provider
	 */
	public static void setInstance(IAuthenticatedUserProvider provider) {
		instance = provider;
	}

	/**
	 * @return the user provider of the server, or null if none is set
	 */
	public static IAuthenticatedUserProvider getInstance() {
		return instance;
	}
}
