package com.galvedor.comm.oauth;

import com.galvedor.Size;

/**
 * An OAuth authentication service of one {@link AuthenticationProvider}, bound to one
 * authentication session.
 */
public interface IOAuthService {

	/**
	 * @return the provider of this service
	 */
	public AuthenticationProvider getAuthenticationProvider();

	/**
	 * @return the name of this service, by default the name of its provider
	 */
	public default String getServiceName() {
		return getAuthenticationProvider().providerName;
	}

	/**
	 * @return the approximate size of the window that shows the service's authorization page
	 */
	public Size getApproximateSize();

	/**
	 * Closes the service and disposes of its authentication session.
	 */
	public void dispose();

	/**
	 * Closes the service and disposes of its authentication session as blocked.
	 */
	public void disposeBlocked();

	/**
	 * Closes the service and disposes of its authentication session as cancelled by the user.
	 */
	public void disposeUserCancel();
}
