package com.galvedor.user;

import com.galvedor.NotFoundException;
import com.galvedor.user.geo.UserLocation;

import java.util.List;

/**
 * Provides the users known to the server.
 */
public interface IAuthenticatedUserProvider {

	/**
	 * Gets a user by user name.
	 *
	 * @param userName the user name
	 * @return the user
	 * @throws NotFoundException when the user is not found; its cause is set on a system error
	 */
	public IAuthenticatedUser getUser(String userName) throws NotFoundException;

	/**
	 * Gets a user by unique ID.
	 *
	 * @param userID the unique ID
	 * @return the user
	 * @throws NotFoundException when the user is not found; its cause is set on a system error
	 */
	public IAuthenticatedUser getUser(long userID) throws NotFoundException;

	/**
	 * @return the latest locations of the users that have a location
	 */
	public List<UserLocation> getUserLocations();
}
