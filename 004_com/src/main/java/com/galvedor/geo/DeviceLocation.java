package com.galvedor.geo;

import com.galvedor.prop.GeoLocation;

import java.util.Objects;

/**
 * A geographical location reported by a client device, identified by its device UUID.
 */
public class DeviceLocation {

	/**
	 * UUID of the device that reported the location.
	 */
	private final String deviceUUID;

	/**
	 * The reported location.
	 */
	private final GeoLocation location;

	/**
	 * Constructs a device location.
	 *
	 * @param deviceUUID UUID of the device that reported the location.
	 * @param location The reported location.
	 * @throws NullPointerException if <code>location</code> is <code>null</code>.
	 */
	public DeviceLocation(String deviceUUID, GeoLocation location) {
		this.deviceUUID = deviceUUID;
		this.location = Objects.requireNonNull(location, "location is null");
	}

	/**
	 * Gets the reported location.
	 *
	 * @return The location, never <code>null</code>.
	 */
	public GeoLocation getLocation() {
		return location;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof DeviceLocation)) {
			return false;
		}
		DeviceLocation dl = (DeviceLocation) other;
		return Objects.equals(deviceUUID, dl.deviceUUID) && location.equals(dl.location);
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceUUID, location);
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getName()).append("[deviceUUID=").append(deviceUUID)
				.append(",location=").append(location).append(']').toString();
	}
}
