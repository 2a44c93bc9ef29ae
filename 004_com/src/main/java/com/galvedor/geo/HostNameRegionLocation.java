package com.galvedor.geo;

import com.galvedor.HostNameOrAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A host and its region location, resolved in the background by a {@link RegionLocationService}.
 * {@link #getRegionLocation()} waits for the location, at most the service's timeout from the creation of this object.
 */
public class HostNameRegionLocation extends HostNameOrAddress {

	/**
	 * Time this object was created, in milliseconds since the epoch.
	 */
	private final long createdTime = System.currentTimeMillis();

	/**
	 * Maximum time to wait for the location, in milliseconds from the creation of this object.
	 */
	private final long timeout;

	/**
	 * The region location, null until it is set.
	 */
	private RegionLocation regionLocation;

	/**
	 * Constructs for an IP address.
	 *
	 * @param address The IP address.
	 * @param timeout Maximum time to wait for the location in milliseconds.
	 */
	public HostNameRegionLocation(InetAddress address, long timeout) {
		super(address);
		this.timeout = timeout;
	}

	/**
	 * Constructs for a host name or address string, resolving it.
	 *
	 * @param address The host name or IP address string.
	 * @param timeout Maximum time to wait for the location in milliseconds.
	 *
	 * @throws UnknownHostException The host name cannot be resolved or the address is invalid.
	 */
	public HostNameRegionLocation(String address, long timeout) throws UnknownHostException {
		super(address);
		this.timeout = timeout;
	}

	/**
	 * Constructs for a host.
	 *
	 * @param address The host name or address.
	 * @param timeout Maximum time to wait for the location in milliseconds.
	 */
	public HostNameRegionLocation(HostNameOrAddress address, long timeout) {
		super(address);
		this.timeout = timeout;
	}

	/**
	 * Sets the region location and wakes up the threads waiting for it.
	 *
	 * @param regionLocation The region location.
	 *
	 * @throws NullPointerException Method argument is {@code null}.
	 */
	public synchronized void setRegionLocation(RegionLocation regionLocation) {
		if (regionLocation == null) {
			throw new NullPointerException("regionLocation is null");
		}
		this.regionLocation = regionLocation;
		notifyAll();
	}

	/**
	 * Returns the region location, waiting for it until the timeout has passed since the creation of this object.
	 *
	 * @return The region location, or {@code null} if it is not available within the timeout.
	 *
	 * @throws InterruptedException The waiting thread was interrupted.
	 */
	public synchronized RegionLocation getRegionLocation() throws InterruptedException {
		long remaining;
		while ((this.regionLocation == null)
				&& ((remaining = this.createdTime + this.timeout - System.currentTimeMillis()) > 0)) {
			wait(remaining);
		}
		return this.regionLocation;
	}

	@Override
	public String toString() {
		RegionLocation location;
		synchronized (this) {
			location = this.regionLocation;
		}
		return "HostNameRegionLocation[" + super.toString() + ","
				+ ((location != null) ? location.toString() : "WAIT") + "]";
	}
}
