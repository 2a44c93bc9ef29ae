package com.galvedor.license;

/**
 * License system of the application distribution product, implemented by the vendor's license
 * code that {@link LicenseSystem} loads; obtained with
 * <code>LicenseSystem.getInstanceImplementation(obj, IAppBuilderLicenseSystem.class)</code>.
 */
public interface IAppBuilderLicenseSystem {

	/**
	 * Assigns the callback the license system calls when the product must shut down.
	 *
	 * @param callback the callback
	 */
	public void assignCallback(ILicenseCallback callback);

	/**
	 * Releases the license system when the product shuts down.
	 */
	public void dispose();
}
