package com.galvedor.license;

/**
 * Callback of a license system implementation to the licensed product.
 */
@FunctionalInterface
public interface ILicenseCallback {

	/**
	 * The license no longer allows the product to run: the product must shut down.
	 *
	 * @param message the reason
	 */
	public void onLicenseShutdown(String message);
}
