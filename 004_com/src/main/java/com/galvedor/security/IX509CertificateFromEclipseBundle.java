package com.galvedor.security;

import java.security.cert.X509Certificate;

/**
 * Resolves the code signing certificates of a class loaded from an Eclipse (OSGi) bundle, whose
 * code source does not carry them. Assigned with
 * {@link CertificateHelper#assignCertificateFromEclipseBundle(IX509CertificateFromEclipseBundle)}.
 */
@FunctionalInterface
public interface IX509CertificateFromEclipseBundle {

	/**
	 * Gets the code signing certificate chain of the bundle a class is loaded from.
	 *
	 * @param cls the class
	 * @return the certificate chain, signer certificate first, or <code>null</code> if the bundle is
	 *         not signed or the class is not from a bundle
	 */
	public X509Certificate[] getCertificates(Class<?> cls);
}
