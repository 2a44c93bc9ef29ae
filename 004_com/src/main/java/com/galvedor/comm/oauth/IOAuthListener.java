package com.galvedor.comm.oauth;

/**
 * Listener notified once when an OAuth authentication completes, whether it succeeded, failed or
 * was disposed of.
 */
@FunctionalInterface
public interface IOAuthListener {

	/**
	 * The completion codes of an OAuth authentication.
	 */
	public enum Code {

		/** The authentication has not completed yet. */
		INCOMPLETE(null),

		/** The user has been authenticated. */
		SUCCESS(null),

		/** The user or the OAuth server denied the access (OAuth error <code>access_denied</code>). */
		ACCESS_DENIED("access_denied"),

		/** The state returned by the OAuth server does not match the one of the session. */
		INVALID_STATE(null),

		/** The OAuth server returned an error that is not known. */
		UNKNOWN_ERROR(null),

		/** The authentication session was disposed of. */
		DISPOSED(null),

		/** The authentication session was disposed of because the authentication was blocked. */
		DISPOSED_BLOCKED(null),

		/** The authentication session was disposed of because the user cancelled it. */
		DISPOSED_USER_CANCEL(null),
		;

		/** The error code the OAuth server returns for this code, or null if it returns none. */
		private final String errorCode;

		private Code(String errorCode) {
			this.errorCode = errorCode;
		}

		/**
		 * Gets the code of an error returned by the OAuth server in the <code>error</code> parameter
		 * of the authorization response.
		 *
		 * @param errorCode the error code, for example <code>access_denied</code>; may be null
		 * @return the matching code, or {@link #UNKNOWN_ERROR} if the error code is null or not known
		 */
		public static Code fromString(String errorCode) {
			if (errorCode != null) {
				for (Code code : values()) {
					if (errorCode.equals(code.errorCode)) {
						return code;
					}
				}
			}
			return UNKNOWN_ERROR;
		}
	}

	/**
	 * Called when the authentication completes.
	 *
	 * @param code the completion code
	 */
	public void onAuthenticationComplete(Code code);
}
