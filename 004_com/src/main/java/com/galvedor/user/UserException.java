package com.galvedor.user;

/**
 * A user is denied access, or an operation on a user failed.
 */
public class UserException extends Exception {

	private static final long serialVersionUID = 1L;

	private final UserIdentifier user;
	private final SigninResult authenticationResult;

	/**
	 * Creates the exception for a failed authentication.
	 *
	 * @param user the user
	 * @param authenticationResult the result of the authentication
	 */
	public UserException(UserIdentifier user, SigninResult authenticationResult) {
		super(authenticationResult.englishMessage + ": " + user);
		this.user = user;
		this.authenticationResult = authenticationResult;
	}

	/**
	 * Creates the exception for a user denied access for another reason than the authentication.
	 *
	 * @param user the user
	 * @param message the reason
	 */
	public UserException(UserIdentifier user, String message) {
		super(message);
		this.user = user;
		this.authenticationResult = null;
	}

	/**
	 * Creates the exception for a failed operation on a user.
	 *
	 * @param user the user
	 * @param message the reason
	 * @param cause the cause
	 */
	public UserException(UserIdentifier user, String message, Throwable cause) {
		super(message, cause);
		this.user = user;
		this.authenticationResult = null;
	}

	/**
	 * @return the user
	 */
	public UserIdentifier getUser() {
		return user;
	}

	/**
	 * @return the result of the authentication, or null when the exception is not caused by the authentication
	 */
	public SigninResult getAuthenticationResult() {
		return authenticationResult;
	}
}
