package com.galvedor.comm;

import java.security.cert.X509Certificate;

/**
 * User interface for the certificate interaction of a secure client connection: passwords of
 * client certificates and key stores, and the decision about a server certificate that could not be
 * verified. Set with <code>SSLCommProps.setCallback</code>.
 */
public interface ICertificateUI {

	/**
	 * Asks the user for the password of a client certificate.
	 *
	 * @param title the title, naming the certificate
	 * @param message the message to show
	 * @return the password, or <code>null</code> if the user cancelled
	 */
	public char[] getCertificatePassword(String title, String message);

	/**
	 * Asks the user for the password of a Java key store holding client certificates.
	 *
	 * @param storeName the name of the key store
	 * @param message the message to show (for example that the previous password was wrong), or
	 *        <code>null</code> when asking for the first time
	 * @return the password, or <code>null</code> if the user cancelled
	 */
	public char[] getStorePassword(String storeName, String message);

	/**
	 * Shows a message about a key store to the user.
	 *
	 * @param message the message
	 */
	public void showStoreMessage(String message);

	/**
	 * Asks the user whether a server certificate that could not be verified is accepted for the
	 * session.
	 *
	 * @param host the host of the server
	 * @param message the description of the certificate and of its problems
	 * @param certificate the server certificate
	 * @return <code>true</code> if the user accepts the certificate
	 */
	public boolean isServerCertificateAccepted(String host, String message, X509Certificate certificate);

	/**
	 * Tells whether the client runs as an applet, which always accepts the server certificate.
	 *
	 * @return <code>true</code> for an applet
	 */
	public boolean isApplet();
}
