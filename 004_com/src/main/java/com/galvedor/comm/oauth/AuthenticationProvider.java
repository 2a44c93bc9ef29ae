package com.galvedor.comm.oauth;

/**
 * The providers a user can sign in with: the server's own user database ({@link #Internal}) or
 * one of the external OAuth services.
 */
public enum AuthenticationProvider {

	/** Facebook (OAuth 2.0). */
	Facebook("Facebook"),

	/** Google (OAuth 2.0). */
	Google("Google"),

	/** The server's own user database, signing in with user name and password. */
	Internal("Internal"),

	/** LinkedIn (OAuth 2.0). */
	LinkedIn("LinkedIn"),

	/** Microsoft, Azure Active Directory (OAuth 2.0). */
	Microsoft("Microsoft"),

	/** Twitter (OAuth 1.0a). */
	Twitter("Twitter"),
	;

	/**
	 * The name of the provider. It prefixes the provider's keys in the custom application settings
	 * (for example <code>Google.clientID</code>) and names the provider in the password hash of
	 * an externally signed in user (<code>EXT:providerName:...</code>).
	 */
	public final String providerName;

	private AuthenticationProvider(String providerName) {
		this.providerName = providerName;
	}
}
