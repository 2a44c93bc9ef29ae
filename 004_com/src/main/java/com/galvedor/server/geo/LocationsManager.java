/*
 * Holds a process-wide manager and builds the HTTP handler for location reports sent by devices.
 * `initializeInstance` creates the single manager and returns a receiver. It also registers a
 * dispose listener that clears the manager, after which the receiver ignores requests. For each
 * request, the receiver requires four identifying headers and reads the body as a JSON array of
 * location entries. Each entry is recorded in the history of the authenticated user whose ID
 * encodes both a numeric key and that user's UUID.
 */
package com.galvedor.server.geo;

import com.galvedor.ILog;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.prop.GeoLocation;
import com.galvedor.server.IServerDisposeListener;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The URL gateway for servers that have devices sending their geolocations (coordinates and timestamps)
 * to the server.
 */
public class LocationsManager {
	/**
	 * The URL location for adding geolocations that have been obtained from the mobile devices of the user.
	 */
	public static final String LOCATIONS_URL = "/locations";
	/**
	 * Set once by `initializeInstance` and cleared on server dispose; null means not initialized
	 * or already disposed.
	 */
	private static LocationsManager instance;

	public static LocationsManager getInstance() {
		return instance;
	}
	
	/**
	 * Ignores any query string but otherwise needs an exact match: "/locations?a=1" matches, while
	 * "/locations/" does not.
	 */
	public static boolean isLocationsURL(String url) {
		final int query = url.indexOf('?');
		if (query >= 0) {
			url = url.substring(0, query);
		}
  		return url.equals(LocationsManager.LOCATIONS_URL);
	}

	/**
	 * The initialization handler for the geolocations manager.
	 * 
	 * @return the URL gateway for handling geolocations
	 * @throws IllegalStateException if already initialized
	 */
	public static ILocationReceiver initializeInstance(final ServerShell shell) {
		// The check and the assignment share one lock, so of two concurrent calls only one creates
		// the manager and the other throws.
		synchronized (LocationsManager.class) {
			if (instance != null) {
				throw new IllegalStateException("Already initialized");
			}
			instance = new LocationsManager();
		}
		shell.addDisposeListener(new IServerDisposeListener() {
			@Override
			public void onDispose(final ServerShell shell) {
				// The field is cleared before `dispose` runs, so the receiver stops handling
				// requests first.
				final LocationsManager instance = LocationsManager.instance;
				LocationsManager.instance = null;
				if (instance != null) {
					instance.dispose();
				}
			}
			
			@Override
			public void onDisposed(final ServerShell shell) {
			}
		});
		return new ILocationReceiver() {
			@Override
			public void processLocationURL(final HttpServletRequest request) {
				// After disposal, requests are dropped without reading the body or logging.
				if (LocationsManager.instance == null) {
					return;
				}
				String error = null;
				final String deviceUUID = request.getHeader("X-iizi-Device-UUID");
				final String userID = request.getHeader("X-iizi-User-ID");
				final String sessionID = request.getHeader("X-iizi-Session-ID");
				final String clientID = request.getHeader("X-iizi-Client-ID");
				// Collected once so every log message for this request shows all four IDs.
				final String ids = "device UUID = " + deviceUUID + ", user ID = " + userID + ", session ID = " + sessionID + ", client ID = " + clientID; 
				// Headers are checked in this order; the first missing or empty one becomes the
				// error, and the body is then not read.
				if ((deviceUUID == null) || deviceUUID.isEmpty()) {
					error = "device UUID is not specified";
				} else if ((userID == null) || userID.isEmpty()) {
					error = "user ID is not specified (device UUID = " + deviceUUID + ")";
				} else if ((sessionID == null) || sessionID.isEmpty()) {
					error = "session ID is not specified (device UUID = " + deviceUUID + ", user ID = " + userID + ")";
				} else if ((clientID == null) || clientID.isEmpty()) {
					error = "client ID is not specified (device UUID = " + deviceUUID + ", user ID = " + userID + ", session ID = " + sessionID + ")";
				} else {
					// Closing the reader releases the request body. The body must be a JSON array
					// of objects, or the catch below logs it as a warning.
					try (final BufferedReader reader = request.getReader()) {
						final JSONTokener tokener = new JSONTokener(reader);
						final JSONArray jsonArray = new JSONArray(tokener);
						for (int i = 0, length = jsonArray.length(); i < length; ++i) {
							final JSONObject obj = jsonArray.getJSONObject(i);
							final long timestamp;
							final double latitude, longitude;
							// `time`, `latitude` and `longitude` are required; an entry lacking
							// any of them is skipped with a warning, and the remaining entries are
							// still processed.
							try {
								timestamp = obj.getLong("time");
								latitude = obj.getDouble("latitude");
								longitude = obj.getDouble("longitude");
							} catch (final JSONException e) {
								ILog.WARNING(getClass(), "Failed parsing basic JSON information for a geolocation entry from remote device " + request.getRemoteAddr() + ": " + e.getMessage());
								continue;
							}
							// Optional fields stay NaN when absent or not numeric.
							double altitude = Double.NaN, accuracy = Double.NaN, speed = Double.NaN;
							if (obj.has("altitude")) {
								try {
									altitude = obj.getDouble("altitude");
								} catch (final JSONException e) {
								}
							}
							if (obj.has("accuracy")) {
								try {
									accuracy = obj.getDouble("accuracy");
								} catch (final JSONException e) {
								}
							}
							if (obj.has("speed")) {
								try {
									speed = obj.getDouble("speed");
								} catch (final JSONException e) {
								}
							}
							final DeviceLocation location = new DeviceLocation(deviceUUID, new GeoLocation(timestamp, latitude, longitude, altitude, accuracy, speed));
							System.err.println("GOT NEW LOCATION = " + location + " from remote device " + request.getRemoteAddr() + ": " + ids);
							// User IDs have the form number, hyphen, UUID. For "42-abc",
							// `separator` is 2, the number is 42, and "abc" must equal the user's
							// UUID. A non-numeric or non-positive prefix leaves `userIdLong` at or
							// below 0 and is rejected.
							long userIdLong = 0;
							final int separator = userID.indexOf('-');
							if (separator < 0) {
								error = "invalid user ID = " + userID; 
							} else {
								try {
									userIdLong = Long.parseLong(userID.substring(0, separator));
								} catch (final NumberFormatException e) {
								}
								if (userIdLong <= 0) {
									error = "invalid user ID = " + userID; 
								} else {
									// The user is looked up and checked again for every entry, so
									// one request can record some entries while others fail.
									final AuthenticatedUser authenticatedUser = UserAuthentication.getInstance().getUser(userIdLong);
									if (authenticatedUser == null) {
										error = "user not found"; 
									} else {
										final BasicUserInfo user = authenticatedUser.getBasicUserInfo();
										if (user == null) {
											error = "invalid user ID: undefined user";
										} else if (!user.getUUID().equals(userID.substring(separator + 1))) { 
											error = "invalid user ID = " + userID + ", not matching user's UUID: userName = "  + user.userName + ", email = "  + user.email;
										} else {
											authenticatedUser.getLocationHistory().recordLocation(location);
										}
									}
								}
							}
						}
					} catch (final Throwable e) {
						// Any failure, including reading the body, is logged here; entries
						// recorded before the failure are kept.
						ILog.WARNING(getClass(), "Failed parsing a geolocation entry from remote device " + request.getRemoteAddr(), e);
					}
				}
				// `error` holds only the most recent failure, so at most one such message is
				// logged per request.
				if (error != null) {
					ILog.INFO(getClass(), "Ignoring geolocation entry from remote device " + request.getRemoteAddr() + " (" + ids + "): " + error);
				}
			}
		};
	}
	
	private LocationsManager() {
	}
	
	/**
	 * Returns false without recording when the user is undefined; otherwise appends to that user's
	 * history.
	 */
	public boolean addLocation(final AuthenticatedUser user, final DeviceLocation location) {
		if (user.isUndefined()) {
			return false;
		}
		user.getLocationHistory().recordLocation(location);
		return true;
	}

	private void dispose() {
	}
}
