package com.galvedor.geo;

import java.util.Objects;

/**
 * The region location of an IP address as resolved by a {@link RegionLocationService} provider,
 * or the error that prevented resolving it.
 * <p>A value that is not known is {@code null}, or {@link Double#NaN} for the coordinates.</p>
 */
public class RegionLocation {

	/**
	 * The IP address string.
	 */
	public final String address;

	/**
	 * ISO 3166-1 alpha-2 country code, e.g. "SE".
	 */
	public final String countryCode;

	/**
	 * Region (state, province, county) name.
	 */
	public final String region;

	/**
	 * City name.
	 */
	public final String city;

	/**
	 * Latitude in decimal degrees.
	 */
	public final double latitude;

	/**
	 * Longitude in decimal degrees.
	 */
	public final double longitude;

	/**
	 * Error message, {@code null} when the location was resolved.
	 */
	public final String error;

	/**
	 * Time this object was created, i.e. when the request completed, in milliseconds since the epoch.
	 */
	public final long timestamp = System.currentTimeMillis();

	/**
	 * Time in milliseconds from the request to its result, set when the result is published to the requestor(s).
	 */
	public long loadTime;

	/**
	 * Constructs a resolved location.
	 *
	 * @param address The IP address string.
	 * @param countryCode ISO 3166-1 alpha-2 country code, or {@code null}.
	 * @param region Region name, or {@code null}.
	 * @param city City name, or {@code null}.
	 * @param latitude Latitude in decimal degrees, or {@link Double#NaN}.
	 * @param longitude Longitude in decimal degrees, or {@link Double#NaN}.
	 *
	 * @throws NullPointerException {@code address} is {@code null}.
	 */
	public RegionLocation(String address, String countryCode, String region, String city,
			double latitude, double longitude) {
		this.address = Objects.requireNonNull(address);
		this.countryCode = countryCode;
		this.region = region;
		this.city = city;
		this.latitude = latitude;
		this.longitude = longitude;
		this.error = null;
	}

	/**
	 * Constructs a failed location.
	 *
	 * @param address The IP address string.
	 * @param error The error message.
	 *
	 * @throws NullPointerException Method argument is {@code null}.
	 */
	public RegionLocation(String address, String error) {
		this.address = Objects.requireNonNull(address);
		this.error = Objects.requireNonNull(error);
		this.countryCode = null;
		this.region = null;
		this.city = null;
		this.latitude = Double.NaN;
		this.longitude = Double.NaN;
	}

	/**
	 * Returns {@code true} if the location could not be resolved.
	 *
	 * @return {@code true} if there is an error.
	 */
	public boolean hasError() {
		return this.error != null;
	}

	/**
	 * Returns {@code true} if the location is resolved: no error, and the country or the coordinates are known.
	 *
	 * @return {@code true} if the location is valid.
	 */
	public boolean isValid() {
		return (this.error == null) && ((this.countryCode != null)
				|| (!Double.isNaN(this.latitude) && !Double.isNaN(this.longitude)));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("RegionLocation[address=").append(this.address);
		if (this.error != null) {
			builder.append(",error=").append(this.error);
		} else {
			builder.append(",countryCode=").append(this.countryCode)
				.append(",region=").append(this.region)
				.append(",city=").append(this.city)
				.append(",latitude=").append(this.latitude)
				.append(",longitude=").append(this.longitude);
		}
		return builder.append(",loadTime=").append(this.loadTime).append(']').toString();
	}
}
