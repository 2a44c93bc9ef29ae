package com.galvedor.user;

/**
 * The result of a user authentication.
 */
public interface IUserAuthenticationInfo {

	/**
	 * @return the result of the authentication
	 */
	public SigninResult getSigninResult();

	/**
	 * @return the authenticated user, or null if no user was resolved
	 */
	public IAuthenticatedUser getAuthenticatedUser();
}
