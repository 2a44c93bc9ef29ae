package com.galvedor.location;

import com.galvedor.geo.HostNameRegionLocation;
import com.galvedor.geo.RegionLocation;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.prop.GeoLocation;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;

/**
 * Location helpers.
 * <p>The geolocation of an IP address is looked up by an outside service. The framework has no such service of
 * its own: {@link #getGeoLocation(InetAddress)} hands the lookup on to the default {@link RegionLocationService}
 * provider, i.e. the first one registered with {@link RegionLocationService#initialize(RegionLocationService)},
 * and returns what it gives. Without a registered provider the location is unknown.</p>
 */
public class LocationUtils {

	/**
	 * Not instantiated.
	 */
	private LocationUtils() {
	}

	/**
	 * Looks up the geolocation of an IP address with the default {@link RegionLocationService} provider,
	 * waiting for its answer at most the provider's timeout. The provider's cache is used when it has the address.
	 *
	 * @param address The IP address.
	 *
	 * @return The location, with the latitude and longitude given by the provider ({@link Double#NaN} when it only
	 *         knows e.g. the country), the altitude, accuracy and speed unknown and the time of the lookup;
	 *         or {@code null} when no provider is registered (or it is disposed).
	 *
	 * @throws IOException The provider failed resolving the address, or did not answer within its timeout.
	 * @throws InterruptedIOException The waiting thread was interrupted.
	 * @throws NullPointerException Method argument is {@code null}.
	 */
	public static GeoLocation getGeoLocation(InetAddress address) throws IOException {
		if (address == null) {
			throw new NullPointerException("address is null");
		}

		RegionLocationService service;
		try {
			service = RegionLocationService.getInstance(null);
		} catch (IllegalStateException | IllegalArgumentException e) {
			// No provider registered, or shut down meanwhile
			return null;
		}
		if (service.isDisposed()) {
			return null;
		}

		HostNameRegionLocation hostLocation = service.createRegionLocation(address);
		RegionLocation location;
		try {
			location = hostLocation.getRegionLocation();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			InterruptedIOException ioe = new InterruptedIOException("Interrupted while waiting for the geolocation of "
					+ address.getHostAddress() + " from " + service.getName());
			ioe.initCause(e);
			throw ioe;
		}

		if (location == null) {
			throw new IOException("No geolocation of " + address.getHostAddress() + " from "
					+ service.getName() + " within its timeout");
		}
		if (location.hasError()) {
			throw new IOException(location.error);
		}
		return new GeoLocation(location.timestamp, location.latitude, location.longitude,
				Double.NaN, Double.NaN, Double.NaN);
	}
}
