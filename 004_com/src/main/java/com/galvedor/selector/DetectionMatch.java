package com.galvedor.selector;

import io.github.mngsk.devicedetector.Detection;

/**
 * Matches the clients whose device, detected from the user agent, passes a check, e.g. being a tablet.
 */
public class DetectionMatch extends PropsMatch {

	/**
	 * A check of the detected device of a client.
	 */
	@FunctionalInterface
	public interface Check {

		/**
		 * @param detection the device detected from the user agent
		 * @return true when the client matches
		 */
		public boolean matches(Detection detection);
	}

	/**
	 * @param description the description of the match
	 * @param check the check of the detected device
	 */
	public DetectionMatch(String description, Check check) {
		super(description, (envProps) -> {
			final Detection detection = envProps.getDeviceDetectionFromUserAgent();
			return detection != null && check.matches(detection);
		});
	}
}
