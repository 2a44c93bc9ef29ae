package com.galvedor.selector;

import com.galvedor.prop.EnvProps;

/**
 * Matches the clients having a capability, e.g. a camera.
 */
public class CapabilityMatch implements IMatchDescription {

	private final EnvProps.ClientCapability capability;

	/**
	 * @param capability the capability the client must have
	 */
	public CapabilityMatch(EnvProps.ClientCapability capability) {
		this.capability = capability;
	}

	@Override
	public String getDescription() {
		return capability.getEnglishDescription();
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean matches(EnvProps envProps) {
		return envProps.hasClientCapabilities(capability);
	}
}
