package com.galvedor.license;

/**
 * License system of the server products, implemented by the vendor's license code that
 * {@link LicenseSystem} loads; obtained with
 * <code>LicenseSystem.getInstanceImplementation(obj, IServerLicenseSystem.class)</code>.
 */
public interface IServerLicenseSystem {

	/**
	 * Releases the license system when the server shuts down.
	 */
	public void dispose();
}
