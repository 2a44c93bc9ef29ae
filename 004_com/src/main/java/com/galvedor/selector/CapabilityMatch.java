package com.galvedor.selector;

import com.galvedor.prop.EnvProps;

/**
 * Matches the clients having a capability, e.g. a camera.
 */
public class CapabilityMatch extends PropsMatch {

	/**
	 * @param capability the capability the client must have
	 */
	public CapabilityMatch(EnvProps.ClientCapability capability) {
		super(capability.getEnglishDescription(), (envProps) -> envProps.hasClientCapabilities(capability));
	}
}
