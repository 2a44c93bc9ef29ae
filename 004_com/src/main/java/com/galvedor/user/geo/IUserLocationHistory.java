package com.galvedor.user.geo;

import com.galvedor.geo.DeviceLocation;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;

import java.util.List;

/**
 * The recorded device locations of a user.
 */
public interface IUserLocationHistory {

  /**
   * Returns the user these locations belong to.
   */
  AuthenticatedUser getUserInformation();

  /**
   * Returns the recorded locations, the oldest first.
   */
  DeviceLocation[] getLocations();

  /**
   * Returns the latest recorded location.
   *
   * @return The latest location, or <code>null</code> if none is recorded.
   */
  DeviceLocation getLatestLocation();

  /**
   * Finds the users whose latest location is near the latest location of this user.
   *
   * @param distance The maximum distance in meters.
   * @param timestampDiff The maximum age of the other locations in milliseconds.
   * @param usingAltitude True to include the altitude in the distance.
   * @return The nearby users.
   */
  List<Nearby> findNearbyUsers(double distance, long timestampDiff, boolean usingAltitude);

  /**
   * Adds a listener of the locations of this user, removed when the application session is disposed of.
   *
   * @return True if added.
   */
  boolean addLocationListener(IAppSessionGyro session, IUserLocationListener listener);

  /**
   * Adds a listener of the locations of this user, removed when the client session is disposed of.
   *
   * @return True if added.
   */
  boolean addLocationListener(IClientSessionGyro session, IUserLocationListener listener);

  /**
   * Removes a location listener.
   *
   * @return True if removed.
   */
  boolean removeLocationListener(IUserLocationListener listener);
}
