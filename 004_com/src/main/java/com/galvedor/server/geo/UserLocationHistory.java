/*
 * Keeps a bounded, oldest-first history of device locations for one authenticated user and
 * notifies listeners on each new entry. The history list is guarded by its own lock, while the
 * listener set is created lazily under the object's lock. Listeners are tied to an app or client
 * session and removed when that session is disposed. Nearby search compares this user's latest
 * location with the locations returned by user authentication.
 */
package com.galvedor.server.geo;

import com.galvedor.GenericListener;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.gyro.IAppSessionDisposeListener;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionDisposeListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GeoLocation;
import com.galvedor.server.ServerShell;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.geo.IUserLocationHistory;
import com.galvedor.user.geo.IUserLocationListener;
import com.galvedor.user.geo.Nearby;
import com.galvedor.user.geo.UserLocation;

import java.util.ArrayList;
import java.util.List;

public class UserLocationHistory implements IUserLocationHistory {
	/**
	 * Cached history limit shared by all users; 0 means not yet read. The value is at least 10, so
	 * 0 is never a real limit: a setting of 5 gives 10.
	 */
	private static int maxHistorySize;

	private static int getMaxHistorySize() {
		if (maxHistorySize == 0) {
			maxHistorySize = Math.max(10, ServerShell.getInstance().getServerSettings().getMaximumGeolocationHistorySizePerUser());
		}
		return maxHistorySize;
	}
	private final AuthenticatedUser user;
	private final ArrayList<DeviceLocation> locationHistory = new ArrayList<>();

	private GenericListener<IUserLocationListener> locationListeners;
	
	public UserLocationHistory(final AuthenticatedUser user) {
		this.user = user;
	}

	@Override
	public AuthenticatedUser getUserInformation() {
		return user;
	}

	@Override
	public DeviceLocation[] getLocations() {
		synchronized (locationHistory) {
			// Returns a snapshot array, so later recording does not change what the caller holds.
			return locationHistory.toArray(new DeviceLocation[locationHistory.size()]);
		}
	}

	@Override
	public DeviceLocation getLatestLocation() {
		synchronized (locationHistory) {
			final int size = locationHistory.size();
			return size > 0 ? locationHistory.get(size - 1) : null;
		}
	}
	
	void recordLocation(final DeviceLocation deviceLocation) {
		if (deviceLocation == null) {
			throw new NullPointerException("location is null");
		}
		final int max = getMaxHistorySize();
		synchronized (locationHistory) {
			// Entries are added one at a time, so dropping the oldest when the limit is reached
			// keeps the size at or below the limit.
			if (locationHistory.size() == max) {
				locationHistory.remove(0);
			}
			locationHistory.add(deviceLocation);
		}
		// Listeners are called outside the history lock, using the set read at this moment.
		final GenericListener<IUserLocationListener> locationListeners = this.locationListeners;
		if ((locationListeners != null) && locationListeners.hasListeners()) {
			final UserLocation userLocation = new UserLocation(user, deviceLocation);
			locationListeners.forEach((final IUserLocationListener listener) -> {
				listener.onUserLocationChanged(userLocation);
			});
		}
	}
	
	@Override
	public List<Nearby> findNearbyUsers(final double distance, final long timestampDiff, final boolean usingAltitude) {
		final long now = System.currentTimeMillis();
		final ArrayList<Nearby> nearbyUsers = new ArrayList<>();
		final DeviceLocation latest = getLatestLocation();
		if (latest != null) {
			final GeoLocation location = latest.getLocation();
			for (final UserLocation userLocation : UserAuthentication.getInstance().getUserLocations()) {
				final GeoLocation otherLocation = userLocation.location.getLocation();
				final boolean notItself = otherLocation != location;
				final boolean withinSeconds = now - otherLocation.getTimestamp() <= timestampDiff;
				if (notItself && withinSeconds) {
					final double meters = location.getDistance(otherLocation, usingAltitude);
					if (meters <= distance) {
						nearbyUsers.add(new Nearby(userLocation, meters, usingAltitude));
					}
				}
			}
		}
		return nearbyUsers;
	}
	
	@Override
	public boolean addLocationListener(final IAppSessionGyro session, final IUserLocationListener listener) {
		// The dispose hook is registered before the listener is added. If adding fails, or the
		// session was disposed meanwhile, both are undone and false is returned.
		final IAppSessionDisposeListener disposeListener = (final IAppSessionGyro gyro) -> {
			removeLocationListener(listener);
		};
		session.addDisposeListener(disposeListener);
    	synchronized (this) {
        	if (locationListeners == null) {
        		locationListeners = new GenericListener<IUserLocationListener>(IUserLocationListener.class);
        	}
		}
    	if (locationListeners.addListener(listener) && !session.isDisposed()) {
    		return true;
    	}
		session.removeDisposeListener(disposeListener);
    	removeLocationListener(listener);
    	return false;
	}
	
	@Override
	public boolean addLocationListener(final IClientSessionGyro session, final IUserLocationListener listener) {
		// Same registration and rollback as the app-session overload, for client sessions.
		final IClientSessionDisposeListener disposeListener = (final IClientSessionGyro gyro) -> {
			removeLocationListener(listener);
		};
		session.addDisposeListener(disposeListener);
    	synchronized (this) {
        	if (locationListeners == null) {
        		locationListeners = new GenericListener<IUserLocationListener>(IUserLocationListener.class);
        	}
		}
    	if (locationListeners.addListener(listener) && !session.isDisposed()) {
    		return true;
    	}
		session.removeDisposeListener(disposeListener);
    	removeLocationListener(listener);
		return false;
	}
	
	@Override
	public boolean removeLocationListener(final IUserLocationListener listener) {
		final GenericListener<IUserLocationListener> locationListeners = this.locationListeners;
		// Returns false when no listener was ever added.
		return locationListeners != null ? locationListeners.removeListener(listener) : false;
	}

	@Override
	public boolean equals(final Object obj) {
		// Identity equality; the inherited hash code stays consistent with it.
		return obj == this;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getName()).append("[historySize=").append(locationHistory.size()).append(']').toString();
	}
}
