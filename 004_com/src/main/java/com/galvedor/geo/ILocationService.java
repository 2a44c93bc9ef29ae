package com.galvedor.geo;

import com.galvedor.prop.GeoLocation;

/**
 * Location service of a client session (the device location), or of an application session (the
 * aggregate of the location services of its client sessions).
 */
public interface ILocationService {

  /**
   * Returns true if this service belongs to one client session, false if it aggregates the client
   * sessions of an application session.
   */
  boolean isClientSessionService();

  /**
   * Returns the current location of the device.
   *
   * @return The current location, or <code>null</code> if none is known.
   */
  GeoLocation getCurrentLocation();

  /**
   * Returns the latest location reported by the device.
   *
   * @return The latest device location, or <code>null</code> if none has been reported.
   */
  DeviceLocation getLatestLocation();

  /**
   * Requests a location from the device.
   *
   * @param callback Listener called when the location is received.
   * @return The number of devices the request was sent to.
   */
  int requestLocation(ILocationListener callback);

  /**
   * Adds a listener notified of each new location.
   *
   * @return True if added, false if it was already added.
   */
  boolean addLocationChangeListener(ILocationListener listener);

  /**
   * Removes a location change listener.
   *
   * @return True if removed.
   */
  boolean removeLocationChangeListener(ILocationListener listener);

  /**
   * Returns true if the device supports the background location mode.
   */
  boolean isBackgroundModeSupported();

  /**
   * Returns true if the background location tracking is enabled.
   */
  boolean isBackgroundLocationEnabled();

  /**
   * Returns true if the background location tracking has been configured.
   */
  boolean isBackgroundLocationConfigured();

  /**
   * Configures the background location tracking.
   *
   * @param configuration The configuration.
   * @return The number of devices the configuration was applied to.
   */
  int configureBackgroundLocation(BackgroundLocationConfiguration configuration);

  /**
   * Starts the background location tracking.
   *
   * @return The number of devices started.
   * @throws IllegalStateException If the background location is not configured.
   */
  int startBackgroundLocation();

  /**
   * Stops the background location tracking.
   *
   * @return The number of devices stopped.
   */
  int stopBackgroundLocation();

  /**
   * Adds a listener notified when the background location mode changes.
   *
   * @return True if added, false if it was already added.
   */
  boolean addBackgroundModeListener(IBackgroundLocationModeListener listener);

  /**
   * Removes a background mode listener.
   *
   * @return True if removed.
   */
  boolean removeBackgroundModeListener(IBackgroundLocationModeListener listener);

  /**
   * Asks the device to show the settings of the application, so that the user can grant the
   * location access.
   *
   * @return True if the settings were launched on at least one device.
   */
  boolean showAppSettings();
}
