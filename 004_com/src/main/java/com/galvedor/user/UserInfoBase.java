package com.galvedor.user;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The immutable information of a user: unique ID, user name, email, language codes and creation time; the
 * subclass keeps the state of the user stored in the database.
 */
public abstract class UserInfoBase {

	/**
	 * The unique ID of the user.
	 */
	public final long id;

	/**
	 * The user name.
	 */
	public final String userName;

	/**
	 * The user name in lower case.
	 */
	public final String userNameLower;

	/**
	 * The email address, or null.
	 */
	public final String email;

	/**
	 * The language codes of the user in order of preference, empty if none.
	 */
	public final List<String> langCodes;

	/**
	 * The creation time of the user, in milliseconds since the epoch.
	 */
	public final long created;

	/**
	 * Creates the user information.
	 *
	 * @param id the unique ID
	 * @param userName the user name
	 * @param userNameLower the user name in lower case
	 * @param email the email address, or null
	 * @param langCodes the comma-separated language codes, or null
	 * @param created the creation time, in milliseconds since the epoch
	 */
	protected UserInfoBase(long id, String userName, String userNameLower, String email, String langCodes, long created) {
		this.id = id;
		this.userName = userName;
		this.userNameLower = userNameLower;
		this.email = email;
		this.created = created;
		List<String> codes = new ArrayList<>();
		if (langCodes != null) {
			for (String code : langCodes.split(",")) {
				code = code.trim();
				if (!code.isEmpty()) {
					codes.add(code);
				}
			}
		}
		this.langCodes = Collections.unmodifiableList(codes);
	}

	/**
	 * @return true if the user must change the password at the next sign-in
	 */
	public abstract boolean mustChangePassword();

	/**
	 * @return the reason why the user cannot change the password, or null if the password can be changed
	 */
	public abstract UserLocaleString canChangePassword();

	/**
	 * @return the time of the last successful sign-in, or 0
	 */
	public abstract long getLastLogin();

	/**
	 * @return the time of the last failed sign-in, or 0
	 */
	public abstract long getLastFail();

	/**
	 * @return the number of failed sign-ins since the last successful one
	 */
	public abstract int getFailCount();

	/**
	 * @return the reason the user is disabled, or null if the user is enabled
	 */
	public abstract UserLocaleString getDisabledReason();

	/**
	 * @return the cached user details, unmodifiable
	 */
	public abstract Map<String, String> getDetails();

	/**
	 * Gets the user details, loading them from the database.
	 *
	 * @param lock true to lock the database rows
	 * @return the user details
	 * @throws SQLException on database error
	 */
	public abstract Map<String, String> getDetails(boolean lock) throws SQLException;

	/**
	 * Gets the user details using a database connection.
	 *
	 * @param conn the connection
	 * @param dbLoad true to load the details from the database, false to use the cached ones
	 * @return the user details
	 * @throws SQLException on database error
	 */
	public abstract Map<String, String> getDetails(Connection conn, boolean dbLoad) throws SQLException;
}
