package com.galvedor.geo;

import com.galvedor.Utilities;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Request collector package access class used to queue-up requestor(s) and 
 * keep track of them while a request is waiting a response. Once the service
 * has a response, the requestor(s) are notified. 
 */
class RegionLocationRequests {

	/**
	 * Creation time for this request object.
	 */
	private final long createdTime = System.currentTimeMillis();

	/**
	 * The IP address string.
	 */
	final String address;

	/**
	 * List of requestor(s), null when the request has been fulfilled.
	 */
	private ArrayList<HostNameRegionLocation> requestors = new ArrayList<>();

	/**
	 * The location data that will be published to requestor(s).
	 */
	private RegionLocation info;

	/**
	 * Instantiate on a pending request and puts the first requester on the pending
	 * queue.
	 *
	 * @param address The IP address.
	 * @param location First location requestor.
	 */
	RegionLocationRequests(String address, HostNameRegionLocation location) {
		this.address = address;
		this.requestors.add(location);
	}

	/**
	 * Adds a requestor to the requestors list. If info is already available, then
	 * info is returned and the requestor is not added.
	 *
	 * @param location HostNameRegionLocation request.
	 *
	 * @return RegionLocation info if available, else null.
	 */
	synchronized RegionLocation addRequestor(HostNameRegionLocation location) {
		// A non-null info means setInfo already copied and cleared the requestor list, so a late
		// caller gets the result here instead of being added to a list that is no longer read.
		if (this.info != null) {
			// Info is available
			return this.info;
		}

		// Info is not available
		this.requestors.add(location);
		return null;
	}

	/**
	 * Sets the information from a request. Notifys any registered requestor(s).
	 *
	 * @param info The request result.
	 *
	 * @throws IllegalStateException Information is already set.
	 * @throws NullPointerException Method argument is {@code null}
	 */
	void setInfo(RegionLocation info) {

		HostNameRegionLocation[] requestorsArray;
		synchronized (this) {
			if (this.info == null) {
				// requireNonNull throws before anything is assigned, so a null argument leaves the
				// request pending and the requestors untouched. loadTime becomes the gap between
				// the result's timestamp and this object's creation; for example, 10300 minus
				// 10000 gives 300.
				this.info = Objects.requireNonNull(info);
				
				// Calculate the time offset for loadTime property
				info.loadTime = info.timestamp - this.createdTime;
				// The requestors are copied and the list dropped under the lock, but they are
				// notified outside it. This way the callbacks never run while this monitor is
				// held, and addRequestor cannot slip a requestor in after the copy.
				requestorsArray = this.requestors.toArray(new HostNameRegionLocation[this.requestors.size()]);
				this.requestors = null;
			} else {
				throw new IllegalStateException("info already set");
			}
		}

		// Notify all the requestor(s).
		for (HostNameRegionLocation location: requestorsArray) {
			location.setRegionLocation(info);
		}
	}

	/**
	 * Returns a string with information useful for debugging.
	 *
	 * @return A string.
	 */
	@Override
	public String toString() {

		ArrayList<HostNameRegionLocation> requestors;
		RegionLocation info;
		
		synchronized(this) {
			// Both fields are read under one lock so the pair is consistent. A null list after
			// fulfilment is shown as 0 requestors.
			requestors = this.requestors;
			info = this.info;
		}
		
		return new StringBuilder()
			.append("RegionLocationRequests[")
			.append("address=").append(this.address)
			.append("created=").append(Utilities.formatDate(this.createdTime))
			.append("info=").append((info != null) ? info.toString() : "WAIT")
			.append("requestors=").append((requestors != null) ? requestors.size() : 0)
			.append("]")
			.toString();
	}
}
