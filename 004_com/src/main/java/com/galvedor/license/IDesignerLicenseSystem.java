package com.galvedor.license;

/**
 * License system of the designer product, implemented by the vendor's license code that
 * {@link LicenseSystem} loads; obtained with
 * <code>LicenseSystem.getInstanceImplementation(obj, IDesignerLicenseSystem.class)</code>.
 * The designer is not part of this code base, so no member is used here.
 */
public interface IDesignerLicenseSystem {
}
