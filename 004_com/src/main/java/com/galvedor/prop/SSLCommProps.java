package com.galvedor.prop;

import com.galvedor.comm.ICertificateUI;
import com.talravex.jre.ControlPanel;
import com.galvedor.security.CertificateHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL communication properties.
 */
public class SSLCommProps extends PropCnr {
	/**
	 * Reset the list of automatically accepted server certificates.
	 */
	public static void resetServerCertificates() {
		// These lists are static, so this resets the remembered decisions for all instances.
		acceptedCerts.clear();
		rejectedCerts.clear();
	}

	/**
	 * Default constructor.
	 */
	public SSLCommProps() {
		// do nothing
	}

	/**
	 * Constructor with atom.
	 * 
	 * @param atom
	 *          comm-props atom.
	 */
	public SSLCommProps(Atom atom) {
		super(atom);
	}

	@Override
	public SSLCommProps clone()  {
		try {
			// The context is dropped so the clone builds one around its own trust manager, and the
			// callback is cleared, so the clone has no UI until setCallback is called.
			SSLCommProps p = (SSLCommProps) super.clone();
			// The anonymous trust manager reads the fields of the instance that created it, so a
			// clone sharing it would check certificates against the original's settings and host;
			// each clone gets its own.
			p.sslContext = null;
			p.certificateUI = null;
			p.trustManager = p.createTrustManager();
			return p;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError("Shouldn't be", ex); //$NON-NLS-1$
		}
	}

	/**
	 * Set whether strong ciphers are required.
	 * 
	 * @param yes
	 *          <code>true</code> if yes.
	 */
	public void setStrongCipher(boolean yes) {
		setBool("strongCipher", yes);
	}

	/**
	 * Return whether strong ciphers are required.
	 * 
	 * @return <code>true</code> if yes.
	 */
	public boolean getStrongCipher() {
		return getBool("strongCipher");
	}

	/**
	 * Set whether server authentication (with certificates) is required (by the client).
	 * 
	 * @param yes
	 *          <code>true</code> if required.
	 */
	public void setServerAuthentication(boolean yes) {
		// Any change that alters the context's key or trust material drops the cached context, so
		// the next engine is built with the new settings.
		sslContext = null;
		setBool("serverAuth", yes);
	}

	/**
	 * Return whether server authentication is required.
	 * 
	 * @return <code>true</code> if required.
	 */
	public boolean getServerAuthentication() {
		return getBool("serverAuth");
	}

	/**
	 * Set whether server authentication requests should be forwarded to the callback, if callbacks are supported and the server
	 * authentication or server authentication deployment info certificates could not be used to authenticate the server
	 * certificate.
	 * 
	 * @param yes
	 *          <code>true</code> if yes.
	 */
	public void setServerAuthenticationCallback(boolean yes) {
		setBool("serverAuthCB", yes);
	}

	/**
	 * Return whether server authentication requests should be forwarded to the callback.
	 * 
	 * @see #setServerAuthenticationCallback(boolean)
	 * 
	 * @return <code>true</code> if yes.
	 */
	public boolean getServerAuthenticationCallback() {
		return getBool("serverAuthCB");
	}

	/**
	 * Set whether server authentication with deployment info certificates is required (by the client).
	 * 
	 * @param yes
	 *          <code>true</code> if required.
	 */
	public void setServerAuthenticationDeploymentInfo(boolean yes) {
		sslContext = null;
		setBool("serverAuthDeploy", yes);
	}

	/**
	 * Return whether server authentication with deployment info certificates is required.
	 * 
	 * @return <code>true</code> if required.
	 */
	public boolean getServerAuthenticationDeploymentInfo() {
		return getBool("serverAuthDeploy");
	}

	/**
	 * Set the identity certificates required for authentication of the server, in addition to the automatic authentication done by
	 * the JRE or the System Deployment info if enabled and the SSL Callback certificate UI.
	 * 
	 * @param certificates
	 *          the certificates, or <code>null</code>.
	 */
	public void setServerAuthenticationCertificates(X509Certificate[] certificates) throws PropException, CertificateException {
		Atom atom = Atom.get("serverAuthCerts");
		if (certificates == null) {
			removeProp(atom);
		} else {
			X509CertificatesProp prop = getProp(atom, X509CertificatesProp.class);
			if (prop == null) {
				prop = new X509CertificatesProp(atom);
				addProp(prop);
			}
			prop.setCertificates(certificates);
		}
	}

	/**
	 * Returns the certificates added with {@link #setServerAuthenticationCertificates(X509Certificate[])}
	 * 
	 * @return the certificates
	 * @throws CertificateException
	 *           certificate error
	 */
	public X509Certificate[] getServerAuthenticationCertificates() throws CertificateException {
		X509CertificatesProp prop = getProp("serverAuthCerts", X509CertificatesProp.class);
		return prop != null ? prop.getCertificates() : null;
	}

	/**
	 * Set whether client authentication with deployment info certificates can be used.
	 * 
	 * @param yes
	 *          <code>true</code> if yes.
	 */
	public void setClientCertificateDeploymentInfo(boolean yes) {
		sslContext = null;
		setBool("clientCertDeploy", yes);
	}

	/**
	 * Return whether client authentication with deployment info certificates can be used.
	 * 
	 * @see #setClientCertificateDeploymentInfo(boolean)
	 * 
	 * @return <code>true</code> if yes.
	 */
	public boolean getClientCertificateDeploymentInfo() {
		return getBool("clientCertDeploy");
	}

	/**
	 * Sets the client certificate and key.
	 * 
	 * @param file_p12
	 *          F&uuml;r null werden die Zertifikatsdaten gel&ouml;scht.
	 * @param pwd
	 *          Das Passwort. Wird es ignoriert wenn das File <code>null</code> ist.
	 * @param storePwd
	 *          Ob das Passwort gespeichert wird.
	 * @throws PropException
	 * @throws FileNotFoundException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 */
	public void setClientCertificate(String file_p12, char[] pwd, boolean storePwd) throws PropException, FileNotFoundException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		sslContext = null;
		// The remembered password belonged to the previous identity and must not be tried on a new
		// file.
		keyPassword = null;
		Atom atom_cert = Atom.get("clientCert");

		// Keine Zertifikatseinstellungen und
		// keine neuen Zertifikatsdaten:
		PKCS12IdentityProp id = getProp(atom_cert, PKCS12IdentityProp.class);
		// With nothing stored and nothing new, the call changes nothing.
		if ((id == null) && (file_p12 == null)) {
			return; // nichts zu tun
		}
		Atom atom_pwd = Atom.get("clientCertPassword");
		// Zertifikatsdaten und password loeschen:
		if (file_p12 == null) {
			removeProp(atom_cert);
			removeProp(atom_pwd);
			return;
		}

		if (id == null) {
			id = new PKCS12IdentityProp(atom_cert);
			addProp(id);
		}
		id.setIdentity(file_p12, pwd);
		// password speichern wenn file_p12 != null:
		if (!storePwd || pwd == null) {
			removeProp(atom_pwd);
		} else {
			PasswordProp pp = new PasswordProp(atom_pwd, new String(pwd));
			setProp(pp);
		}
	}

	public boolean useClientCertificate() {
		return this.containsProp("clientCert");
	}

	public String getClientCertificateDescription() {
		PKCS12IdentityProp id = getProp("clientCert", PKCS12IdentityProp.class);
		return id != null ? id.getIdentityDescription() : null;
	}

	public boolean hasSavedClientCertificatePassword() {
		return this.containsProp("clientCertPassword");
	}

	/**
	 * Return <code>KeyManager</code>s for the client certificate, or <code>null</code> if the certificate is not available.
	 * 
	 * @param name
	 *          certificate name to be displayed in the password dialog when prompting for the password (if needed).
	 * @param pwd
	 *          Password for client certificate. If <code>null</code> a saved password or the last valid password is used. If null
	 *          a password dialog is displayed it is needed and if possible.
	 * @param callback
	 *          password callback to use to ask user for password if needed, or <code>null</code> to use one of the other passwords.
	 * @return client certificate <code>KeyManager</code>s, or <code>null</code>.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 */
	public KeyManager[] getClientCertificateKeyManagers(String name, char[] pwd, ICertificateUI callback) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		PKCS12IdentityProp id = getProp("clientCert", PKCS12IdentityProp.class);
		if (id == null) {
			return null;
		}

		// Passwords are tried in this order: last valid one, then argument, then stored property.
		// Only the first non-null one is tried before falling back to the callback.
		char[] p = keyPassword; // last valid password
		if (p == null) {
			p = pwd; // password argument (may fail silently)
			if (p == null) {
				PasswordProp pp = getProp("clientCertPassword", PasswordProp.class); // current password property
				if (pp != null) {
					String pwdString = pp.getString();
					if (pwdString != null) {
						p = pwdString.toCharArray();
					}
				}
			}
		}

		if (callback == null) {
			callback = certificateUI;
		}
		try {
			KeyManager[] keyManagers = id.getKeyManagers(p);
			// Remembered only after it has opened the key store.
			keyPassword = p;
			return keyManagers;
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableKeyException e) {
			// Without a callback the failure is passed on, otherwise the user is prompted.
			if (callback == null) {
				throw e;
			}
			String msg = "Enter the password for the Client Certificate."; //$NON-NLS-1$
			// Prompts until the key store opens or the user cancels (null), with no retry limit.
			// Cancel returns null rather than throwing.
			for (;;) {
				p = callback.getCertificatePassword("Client certificate for " + name, msg); //$NON-NLS-1$
				if (p == null) {
					return null;
				}
				try {
					KeyManager[] keyManagers = id.getKeyManagers(p);
					keyPassword = p;
					return keyManagers;
				} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException
						| UnrecoverableKeyException e2) {
					// retry
				}
				msg = "Incorrect Client Certificate password, please reenter."; //$NON-NLS-1$
			}
		}
	}

	/**
	 * Creates a client SSLEngine with the configured certificates.
	 * 
	 * @param clientCertificateName
	 *          the client certificate name, displayed in the password dialog if one is needed.
	 * @return the engine.
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 * @throws KeyManagementException
	 * @throws NoSuchProviderException
	 */
	public SSLEngine createClientSSLEngine(String clientCertificateName) throws NoSuchAlgorithmException, CertificateException,
			IOException, UnrecoverableKeyException, KeyStoreException, NoSuchProviderException, KeyManagementException {
		// The parent must be SocketCommProps. The assert only fires with assertions enabled;
		// otherwise the cast fails.
		assert getParent() instanceof SocketCommProps;
		SocketCommProps socketProps = (SocketCommProps) getParent();
		// Refreshed on every call; the trust manager reads it during later handshakes.
		verbose = socketProps.isVerbose();
		ICertificateUI certUI = certificateUI;
		// A context is reused until one of the setters clears it.
		SSLContext ctx = sslContext;
		if (ctx == null) {
			// (re)create SSLContext
			ArrayList<KeyManager> keyManagerList = new ArrayList<KeyManager>();
			if (useClientCertificate()) {
				KeyManager[] kms = getClientCertificateKeyManagers(clientCertificateName, null, certUI);
				if (kms != null) {
					for (KeyManager km : kms) {
						keyManagerList.add(km);
					}
				}
			}
			// Deployment client certificates need a UI, since they are obtained through it.
			if ((certUI != null) && getClientCertificateDeploymentInfo()) {
				KeyManager[] kms = ControlPanel.getDeploymentClientCertificates(certUI, verbose);
				for (KeyManager km : kms) {
					keyManagerList.add(km);
				}
			}

			// Prepare the deployment info if needed
			HashSet<X509Certificate>[] certs = null;
			// Without both flags, the sets become null, which disables the CA step of
			// checkServerTrusted.
			if (getServerAuthentication() && getServerAuthenticationDeploymentInfo()) {
				ControlPanel.initDeployData(verbose);
				certs = ControlPanel.getCertificates(verbose);
			}
			// Must be set before the context is initialised, because the trust manager reads it
			// during the handshake.
			trustedCertSets = certs; // before using the trust manager
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(null, null);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
			tmf.init(ks);
			TrustManager[] trustManagers = new TrustManager[] { trustManager };

			ctx = SSLContext.getInstance("TLS");
			KeyManager[] km = new KeyManager[keyManagerList.size()];
			keyManagerList.toArray(km); // authentication keys
			ctx.init(km, trustManagers, null);
			sslContext = ctx;
		}

		// Stored here because the trust manager uses it for the host name check and the prompt.
		// This overrides any value from setHostName.
		host = socketProps.getHost();
		SSLEngine engine = ctx.createSSLEngine(host, socketProps.getPort());
		engine.setUseClientMode(true); // client mode explicit
		return engine;
	}

	/**
	 * Set the remote server host name.
	 * 
	 * @param hostname
	 *          the name.
	 */
	public void setHostName(String hostname) {
		host = hostname;
	}

	/**
	 * Set the User Interface implementation used for all certificate interaction.
	 * 
	 * @param ui
	 *          the implementation, or <code>null</code> to abort on problems.
	 */
	public void setCallback(ICertificateUI ui) {
		certificateUI = ui;
	}

	/**
	 * Returns the set user interface.
	 * 
	 * @see #setCallback(ICertificateUI)
	 * 
	 * @return the implementation, or <code>null</code>.
	 */
	public ICertificateUI getCallback() {
		return certificateUI;
	}

	/**
	 * The X509TrustManager to use when set on the SSL context.
	 */
	private X509TrustManager trustManager = createTrustManager();

	/**
	 * Creates an X509TrustManager bound to this instance.
	 */
	private X509TrustManager createTrustManager() {
		return new X509TrustManager() {
		private X509Certificate[] acceptedIssuers;

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// This trust manager only serves the client side, so every client chain is refused.
			throw new CertificateException("n/a"); //$NON-NLS-1$
		}

		private CertificateException createRejection(X509Certificate cert) {
			return new CertificateException("SSL server certificate rejected - " + ControlPanel.getDescription(cert)); //$NON-NLS-1$
		}

		// True when each certificate below index is signed by the next one up. For index 2,
		// chain[0] is verified with chain[1]'s key and chain[1] with chain[2]'s; index 0 always
		// gives true. Any verification exception gives false.
		private boolean isSignedUpTo(X509Certificate[] chain, int index) {
			try {
				for (int i = 0; i < index; i++) {
					chain[i].verify(chain[i + 1].getPublicKey());
				}
				return true;
			} catch (Exception ex) {
				return false;
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// With server authentication off, every chain is accepted without any of the checks
			// below.
			if (!getServerAuthentication()) {
				return;
			}
			X509Certificate cert = chain[0];
			String desc = ControlPanel.getDescription(cert);
			if ((certificateUI != null) && (certificateUI.isApplet())) {
				// Applet always accepts the server certificate.
				if (verbose) {
					System.out.println("SSL server certificate accepted for the Applet session - " + desc); //$NON-NLS-1$
				}
				return;
			}

			boolean hostMatch = false; // default/initial value

			// A server authentication certificate can be set in the properties,
			// for non-applet use only.
			X509Certificate[] serverSet = getServerAuthenticationCertificates();
			if (serverSet != null) {
				for (int i = 0; i < chain.length; i++) {
					X509Certificate c = chain[i];
					for (X509Certificate s : serverSet) {
						if (c.equals(s) && isSignedUpTo(chain, i)) {
							if (verbose) {
								System.out.println("SSL server certificate in properties accept-list - " + desc); //$NON-NLS-1$
							}
							return;
						}
					}
				}
			}

			// The accept list is static and shared by all instances. A hit here skips both the
			// host name and the validity checks, provided the chain is signed up to the hit.
			for (int i = 0; i < chain.length; i++) {
				X509Certificate c = chain[i];
				if (acceptedCerts.contains(c) && isSignedUpTo(chain, i)) {
					// Accepted server certificate, accept all (in keyStore)
					// without checking the certificate name matching.
					// Certificates that was once accepted should always be accepted.
					if (verbose) {
						System.out.println("SSL server certificate permanently accepted - " + desc + ", - by " + ControlPanel.getDescription(c)); //$NON-NLS-1$//$NON-NLS-2$
					}
					return;
				}
			}
			// A chain sharing any certificate with an earlier rejected chain fails at once,
			// without the deployment lookup or a prompt, until resetServerCertificates is called.
			for (X509Certificate c : chain) {
				if (rejectedCerts.contains(c)) {
					// Save time and do not try to create the deployment info.
					throw createRejection(c);
				}
			}

			// Certificate chain start to check server certificate host/service match
			try {
				// The host is matched only against the subject CN, as the lowercased "cn=host"
				// followed by a comma or at the end. For host "a.b", the subject "CN=a.b, O=X"
				// matches. A failure leaves hostMatch false, and the result only adds a warning to
				// the prompt; it never rejects by itself.
				String key = "CN=" + host; //$NON-NLS-1$
				key = key.toLowerCase();
				String name = cert.getSubjectX500Principal().toString().toLowerCase();
				hostMatch = (name.contains(key + ",") || name.endsWith(key)); //$NON-NLS-1$
			} catch (Exception ex) {
				// n/a
			}

			// Also check certificate validity
			boolean valid = false;
			try {
				cert.checkValidity();
				valid = true;
			} catch (Exception ex) {
				// n/a
			}

			// The CA sets are consulted only for a certificate inside its validity period, and
			// only when the deployment sets were loaded by createClientSSLEngine.
			if (valid) {
				// Not trusted (yet), check Java (JSSE) trusted CA certificates
				HashSet<X509Certificate>[] certs = trustedCertSets;
				if (certs != null) {
					for (int i = 0; i < chain.length; i++) {
						X509Certificate c = chain[i];
						// The walk stops at the first break in the signature chain, so a trusted
						// certificate above a break is not used.
						if (!isSignedUpTo(chain, i)) {
							break;
						}
						String sig = "chain signed by " + ControlPanel.getDescription(c); //$NON-NLS-1$
						sig = desc + ", " + sig; //$NON-NLS-1$
						// Expects three sets, indexed as described on trustedCertSets.
						if (certs[0].contains(c)) { // Java CA certificates
							if (verbose) {
								System.out.println("Java-accepted CA signed server certificate - " + sig); //$NON-NLS-1$
							}
							return; // accepted
						} else if (certs[1].contains(c)) { // JSSE trusted
							if (verbose) {
								System.out.println("Java-accepted JSSE trusted server certificate - " + sig); //$NON-NLS-1$
							}
							return; // accepted
						} else if (certs[2].contains(c)) { // User trusted
							if (verbose) {
								System.out.println("Java-accepted (user) trusted server certificate - " + sig); //$NON-NLS-1$
							}
							return;
						}
					}
				}
			}

			// Present the server certificate to the callback (if the server certificate is not already rejected)
			if ((certificateUI != null) && getServerAuthenticationCallback()) {
				String msg = "Subject name:\n" + ControlPanel.getDescription(cert.getSubjectX500Principal()) + //$NON-NLS-1$
						"\n\nIssued by:\n" + ControlPanel.getDescription(cert.getIssuerX500Principal()) + //$NON-NLS-1$
						"\n\nValid from: " + cert.getNotBefore() + "\nUntil: " + cert.getNotAfter() + ".\n\n"; //$NON-NLS-1$ //$NON-NLS-2$
				if (!valid) {
					String msg2 = "is not valid"; //$NON-NLS-1$
					Date now = new Date();
					if (!cert.getNotBefore().before(now)) {
						msg2 = "is not yet valid"; //$NON-NLS-1$
					} else if (!cert.getNotAfter().after(now)) {
						msg2 = "has expired"; //$NON-NLS-1$
					}
					msg += "Warning: the certificate " + msg2 + "!\n\n"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (!hostMatch) {
					msg += "Warning: the certificate Common Name (CN) does not match the server host name \"" + host + //$NON-NLS-1$
							"\"!\n\n"; //$NON-NLS-1$
				}
				if (certificateUI.isServerCertificateAccepted(host, msg, cert)) {
					// Accepted for this session
					acceptedCerts.add(cert);
					if (verbose) {
						System.out.println("SSL server certificate accepted for the session - " + desc); //$NON-NLS-1$
					}
					return;
				}
			}

			// Remember the whole chain as rejected
			for (X509Certificate c : chain) {
				rejectedCerts.add(c);
			}
			throw createRejection(cert);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Computed once per trust manager, so later changes to trustedCertSets are not
			// reflected. It is empty when the deployment sets were not loaded at that time.
			X509Certificate[] issuers = acceptedIssuers;
			if (issuers == null) {
				HashSet<X509Certificate>[] sets = trustedCertSets;
				issuers = acceptedIssuers = (sets != null) ? sets[0].toArray(new X509Certificate[sets[0].size()])
						: CertificateHelper.EMPTY_ARRAY;
			}
			return issuers;
		}
	};
	}

	/**
	 * Static storage of the server certificates that has automatically been accepted. For applet, session only. For application, until
	 * "reset" or application exit.
	 */
	private static final List<X509Certificate> acceptedCerts = Collections.synchronizedList(new ArrayList<X509Certificate>());

	/**
	 * Cache of server certificates that has automatically been rejected. Not used for applet, session only. For application, until
	 * "reset" or application exit.
	 */
	private static final List<X509Certificate> rejectedCerts = Collections.synchronizedList(new ArrayList<X509Certificate>());

	/**
	 * Certificate callback for password and TLS certificate UI.
	 */
	private transient ICertificateUI certificateUI;
	/**
	 * Last valid password
	 */
	private transient char[] keyPassword;
	/**
	 * The current (if client) SSL context, or <code>null</code>.
	 */
	private transient SSLContext sslContext;
	/**
	 * Server certificate sets. [0] = Java CA certificates. [1] = JSSE trusted certificates. [2] = Deploy/user trusted certificates.
	 */
	private transient HashSet<X509Certificate> trustedCertSets[];
	/**
	 * The remote server host name used by the client.
	 */
	private transient String host;
	/**
	 * Boolean verbose flag.
	 */
	private transient boolean verbose;

}
