package com.galvedor.selector;

import com.galvedor.prop.EnvProps;

import io.github.mngsk.devicedetector.Detection;

/**
 * Matches the clients whose device, detected from the user agent, passes a check, e.g. being a tablet.
 */
public class DetectionMatch implements IMatchDescription {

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

	private final String description;
	private final Check check;

	/**
	 * @param description the description of the match
	 * @param check the check of the detected device
	 */
	public DetectionMatch(String description, Check check) {
		this.description = description;
		this.check = check;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean matches(EnvProps envProps) throws Exception {
		final Detection detection = envProps.getDeviceDetectionFromUserAgent();
		return detection != null && check.matches(detection);
	}
}
