package com.galvedor.user.geo;

/**
 * Listener notified when a location of a user is recorded.
 */
public interface IUserLocationListener {

  /**
   * Called when a new location of the user has been recorded.
   *
   * @param location The user and the new device location.
   */
  void onUserLocationChanged(UserLocation location);
}
