package com.galvedor.user;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.text.IEnumLocaleString;

/**
 * The result of a sign-in (user authentication) attempt, with its text in the text tables and an English fallback.
 */
public enum SigninResult implements IEnumLocaleString {

	SUCCESS("Signed in successfully"),
	SUCCESS_CHANGE_PASSWORD("Signed in successfully, the password must be changed"),
	SUCCESS_NOT_SIGNED_IN("Access granted without signing in"),
	INVALID_USER("Invalid user name"),
	INVALID_PASSWORD("Invalid password"),
	INVALID_USER_OR_PASSWORD("Invalid user name or password"),
	INVALID_PASSWORD_NEXT_ATTEMPT_WILL_DISABLE("Invalid password, the next failed attempt will disable the user"),
	TOO_MANY_INVALID_LOGINS_RETRY_LATER("Too many failed sign-in attempts, please retry later"),
	TOO_MANY_INVALID_LOGINS_RETRY_LATER_NEXT_TIME_DISABLE("Too many failed sign-in attempts, please retry later: the next failed attempt will disable the user"),
	USER_DISABLED("The user is disabled"),
	APP_ID_NOT_FOUND("The application is not found"),
	APP_DISABLED("Sign-in to the application is disabled"),
	SERVER_LOGIN_DISABLED("Sign-in to the server is disabled"),
	SERVER_NOT_STARTED("The server is not started"),
	SERVER_STARTING("The server is starting, please retry later"),
	SERVER_STOPPING("The server is stopping"),
	SERVER_STOPPED("The server is stopped"),
	SYSTEM_FAILURE("A system failure occurred"),
	;

	/**
	 * The prefix of the text IDs.
	 */
	public static final String PREFIX = "ci.signin_";

	/**
	 * The text ID.
	 */
	public final String id;

	/**
	 * The English text.
	 */
	public final String englishMessage;

	private SigninResult(String englishMessage) {
		this.id = PREFIX + name();
		this.englishMessage = englishMessage;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getFallback() {
		return englishMessage;
	}

	/**
	 * @return true when the user may use the application: signed in, signed in with a password to change, or granted
	 *         access without signing in
	 */
	public boolean isSuccessful() {
		return this == SUCCESS || this == SUCCESS_CHANGE_PASSWORD || this == SUCCESS_NOT_SIGNED_IN;
	}

	/**
	 * @return true when the user is signed in but must change the password
	 */
	public boolean mustChangePassword() {
		return this == SUCCESS_CHANGE_PASSWORD;
	}

	/**
	 * Gets the text of the result in the language of an application session.
	 *
	 * @param appGyro the application session, or null for the English text
	 * @return the text
	 */
	public String getText(IAppSessionGyro appGyro) {
		return asString(appGyro);
	}
}
