package com.galvedor.user;

import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.user.geo.IUserLocationHistory;

/**
 * A user known to the server, signed in or resolved by the user authentication.
 */
public interface IAuthenticatedUser {

	/**
	 * @return true for the undefined user, used for users signed in by an external login or not signed in
	 */
	public boolean isUndefined();

	/**
	 * @return the user information of the database, or null for the undefined user
	 */
	public BasicUserInfo getBasicUserInfo();

	/**
	 * @return the time the user was last accessed, in milliseconds since the epoch
	 */
	public long getLastAccessedTime();

	/**
	 * @return the geolocation history of the user
	 */
	public IUserLocationHistory getLocationHistory();
}
