package com.galvedor.license;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.nio.DataPacket;
import com.galvedor.security.CertificateHelper;
import com.galvedor.util.JarClassLoader;
import com.galvedor.util.MemoryJarFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Call method {@link #getInstance()} to get the {@linkplain LicenseSystem singleton instance}.
 * <p>
 * From the <code>LicenseSystem</code> the appropriate <code>IXXXLicenseSystem</code>
 * implementation may then be obtained via method {@link #getInstanceImplementation(Object, Class)},
 * for example, {@link IServerLicenseSystem}.
 */
public class LicenseSystem {
	/**
	 * In Development mode, the LicenseSystem class may load the license code directly
	 * from the Debug directory instead of the packaged <code>.dat</code> resource.
	 */
	private static final boolean developmentMode = SystemConfig.isDevelopmentMode;

	/**
	 * The array position is the product code accepted by formatProduct, so entries must keep their
	 * order.
	 */
	public static final String[] PRODUCTS = new String[] {
		"<other>", "iiziGo", "iiziServer - Development", "iiziServer - Standard", "iiziServer - Container", "iiziCluster"
	};

	private static LicenseSystem instance;
	private static URL codeSigningCertificateUrl;

	/**
	 * @param product the product.
	 * @return the formatted product.
	 */
	public static String formatProduct(int product) {
		return product >= 0 && product < PRODUCTS.length
				? PRODUCTS[product] : "<unknown [+product+]>";
	}

	/**
	 * Gets the <code>LicenseSystem</code> singleton instance.
	 *
	 * @return the instance.
	 */
	public static LicenseSystem getInstance() {
		return getInstance(null);
	}

	/**
	 * Gets the <code>LicenseSystem</code> singleton instance.
	 *
	 * @param obj the Object.
	 * @return the instance.
	 */
	public static LicenseSystem getInstance(Object obj) {
		// The field is read once into a local, then checked again under the class lock, so only
		// one instance is ever created even when several threads race here.
		LicenseSystem instance = LicenseSystem.instance;
		if (instance == null) {
			synchronized (LicenseSystem.class) {
				if ((instance = LicenseSystem.instance) == null) {
					// testMode is true only when obj equals the decoded constant string; null and
					// any other object give a normal instance, which the constructor may refuse.
					instance = new LicenseSystem(new String(Utilities.decodeBase64(
							"YnVpbGQuQnVpbGRNYW5nbGVkTGljZW5zZUphcg=="), Utilities.UTF8).equals(obj));
					LicenseSystem.instance = instance;
				}
			}
		}

		return instance;
	}

	/**
	 * @param webServerRoot the Web Server root.
	 */
	public static void assignWebServerRoot(File webServerRoot) {
		// Only development mode uses this, and only the first root whose certificate file exists
		// is kept; later calls are ignored once the URL is set.
		if (codeSigningCertificateUrl == null && SystemConfig.isDevelopmentMode) {
			try {
				// The certificate file is looked up two directory levels above webServerRoot, so
				// the root must have a grandparent or getParentFile() returns null here.
				final File certFile = new File(webServerRoot.getParentFile().getParentFile(),
						new String(Utilities.decodeBase64("Y3VycmVudENlcnQuY2Vy"),
								StandardCharsets.UTF_8));
				if (certFile.isFile())
					codeSigningCertificateUrl = certFile.toURI().toURL();
				else {
					ILog.SEVERE(LicenseSystem.class, "Failed looking up the Code Signing certificate for the Web Server root");
				}
			} catch (MalformedURLException m) {
				;	// Ignore.
			}
		}
	}

	private final boolean testMode;
	private ClassLoader licenseClassLoader;
	private Object lockObject;
	private File temporaryDirectory;
	private File temporaryFile;
	private ILicenseLogger logger = new ILicenseLogger() {
		@Override
		public void onLicenseSystemMessage(MessageType type, String message) {
			// Map the message type to an ILog level.
			int level = 5;
			switch (type) {
			case CRITICAL:
				level = 1;
				break;

			case WARNING:
				level = 2;
				break;

			case INFORMATIONAL:
				level = 3;
				break;

			default:
				break;
			}
			ILog.log(level, "LicenseSystem", message);
		}

		@Override
		public void onLicenseSystemMessage(MessageType type, String message, Throwable throwable) {
			// Map the message type to an ILog level.
			int level = 5;
			switch (type) {
			case CRITICAL:
				level = 1;
				break;

			case WARNING:
				level = 2;
				break;

			case INFORMATIONAL:
				level = 3;
				break;

			default:
				break;
			}
			ILog.log(level, "LicenseSystem", message, throwable);
		}
	};

	private LicenseSystem(boolean testMode) {
		// Refuses to build a non-test instance when web compression is on and LicenseSystem itself
		// carries no code-signing certificates.
		if (SystemConfig.WEB_COMPRESS
				&& CertificateHelper.getCodeSigningCertificates(LicenseSystem.class) == null
				&& !testMode) {
			throw new RuntimeException("LicenseSystem internal configuration error: "
					+ "version = " + SystemConfig.VERSION_BUILD
					+ ", code is not signed"
					+ ", isTestMode = " + testMode
					+ ", SystemConfig.WEB_COMPRESS = " + SystemConfig.WEB_COMPRESS
					+ ", SystemConfig.PROGUARD_PROCESSED = " + SystemConfig.PROGUARD_PROCESSED
					+ ", isDevelopmentMode = " + SystemConfig.isDevelopmentMode);
		}

		this.testMode = testMode;
	}

	/**
	 * Prepares the <code>LicenseSystem</code> class loader.
	 *
	 * @param lockObject the instance object.
	 * @return <b>true</b> on success.
	 * @throws IOException upon I/O errors, most likely digital signing or integrity issues,
	 * or missing unlimited cryptography strength in the JRE/JDK.
	 */
	public boolean prepare(Object lockObject) throws IOException {
		return prepare(lockObject, null);
	}

	/**
	 * Prepares the <code>LicenseSystem</code> class loader for <code>IServerLicenseSystem</code>,
	 * <code>IDesignerLicenseSystem</code> and <code>IAppBuilderLicenseSystem</code> implementations.
	 *
	 * @param lockObject the instance object.
	 * @param cls the Class whose class loader and name locate the license data, or <code>null</code>.
	 *
	 * @return <b>true</b> on success.
	 * @throws IOException upon I/O errors, most likely digital signing or integrity issues.
	 */
	public boolean prepare(Object lockObject, Class<?> cls) throws IOException {
		if (licenseClassLoader == null) {
			//
			// For development mode, use the license classes from the developers base home directory,
			// use debug code for the module.
			//
			if (developmentMode && SystemConfig.isDevelopmentMode && cls == null) {
				// On Windows the path is resolved from the current drive root; elsewhere it is
				// placed under the user's home directory.
				String licensePath = "/iizi/com.galvedor.license/bin";
				if (!SystemConfig.isWindows)
					licensePath = System.getProperty("user.home") + licensePath;

				final File file = new File(licensePath).getCanonicalFile();
				if (!file.isDirectory())
					throw new IOException("Cannot find IIZI Debug Source directory " + file);
				final URLClassLoader cl = new URLClassLoader(
						new URL[] {
								file.toURI().toURL()
						},
						lockObject.getClass().getClassLoader());

				try {
					// Loading one known implementation class checks that the directory really
					// holds the compiled license code before the loader is kept.
					cl.loadClass("com.galvedor.license.impl.DesignerLicenseSystem");

					licenseClassLoader = cl;
					this.lockObject = lockObject;
					System.err.println("\n\n" + "**** USING DEBUG CODE OF LICENSE SYSTEM ***" + "\n\n");
					System.err.println("\n\n" + "**** USING DEBUG CODE OF LICENSE SYSTEM ***" + "\n\n");
					System.err.println("\n\n" + "**** USING DEBUG CODE OF LICENSE SYSTEM ***" + "\n\n");
					return true;
				} catch (Exception e) {
					System.err.println("\n\n" + "**** FAILED LOADING DEBUG CODE OF LICENSE SYSTEM ***" + "\n\n");
					System.err.println("\n\n" + "**** FAILED LOADING DEBUG CODE OF LICENSE SYSTEM ***" + "\n\n");
					System.err.println("\n\n" + "**** FAILED LOADING DEBUG CODE OF LICENSE SYSTEM ***" + "\n\n");
				}
			}

			// Callers must pass the same lockObject for this check-then-set to be serialized; the
			// null check is repeated under the lock.
			synchronized (lockObject) {
				if (licenseClassLoader == null) {
					if (!SystemConfig.HAS_UNLIMITED_CRYPTO)
						throw new IOException("Unlimited cryptography strength is not enabled for the JRE/JDK");

					cls = cls != null ? cls : lockObject.getClass();

					final ClassLoader loader = cls.getClassLoader();
					this.lockObject = lockObject;

					X509Certificate certificate = null;
					final URL url;
					if (testMode) {
						// In test mode lockObject must be an Object[] with the license URL at
						// index 0 and the X509Certificate at index 1.
						final Object[] objects = (Object[])lockObject;
						url = (URL)(objects[0]);
						certificate = (X509Certificate)(objects[1]);
					} else {
						// The resource sits beside the class with a .dat suffix, e.g.
						// com.galvedor.license.LicenseSystem becomes
						// com/galvedor/license/LicenseSystem.dat.
						final String resourceName = (cls != null ? cls
								: LicenseSystem.class)
								.getName().replace('.', '/');
						final int j = resourceName.lastIndexOf('/');
						url = loader.getResource(
								resourceName.substring(0, j)
								+ "/" + resourceName.substring(j + 1)
								+ ".dat");
						if (url == null)
							throw new IOException(developmentMode
									? "License URL in resource '" + resourceName.substring(0, j)
											+ "/" + resourceName.substring(j + 1) + ".dat' is not found"
													: "License URL is not found");

						if (SystemConfig.WEB_COMPRESS) {
							//
							// When this is signed for release, then proceed appropriately.
							//
							X509Certificate certificates[] = CertificateHelper.getCodeSigningCertificates(lockObject.getClass());
							if (certificates == null)
								throw new IOException("com.iizi*-[version].jar file is not signed!");
							final X509Certificate iiziCertificates[] = CertificateHelper.getCodeSigningCertificates(LicenseSystem.class);
							if (iiziCertificates == null)
								throw new IOException("com.galvedor.-[version].jar file is not signed!");
							//
							// All iiziServer related code should be signed with the same certificates.
							//
							if (!Arrays.equals(certificates, iiziCertificates)) {
								throw new IOException("com.iizi*-[version].jar has non-matching signatures!");
							} else  {
								// The first certificate of the matched chain is the signer; the
								// key below is derived from its encoding.
								certificate = certificates[0];

								//
								// Ensure compatible certificates!
								//
								int j2 = 0;
								// Index 0, the signer, is skipped; every other entry must match
								// one of three CN patterns, one allowed anywhere, one only before
								// the last entry, one only as the last. With 3 certificates, index
								// 2 is the last and index 1 the middle.
								int i = j2 = certificates.length;
								while (--i > 0) {
									final String name = certificates[i].getSubjectX500Principal().getName();
									if (!(name.indexOf("CN=GlobalSign") >= 0
											|| (name.indexOf("CN=Sectigo ") >= 0 && i < j2 - 1)
											|| (name.indexOf("CN=AAA ") >= 0 && i == j2 - 1))) {
										throw new IOException("Invalid signing certificate"
												+ " [index=" + i + "]: " + name);
									}
								}
							}
						} else {
							//
							// Look up the Code Signing Certificate assigned from the Web Server root.
							//
							final URL codeSigningCertificateUrl = LicenseSystem.codeSigningCertificateUrl;
							// In this configuration assignWebServerRoot must have found a
							// certificate file before prepare runs.
							if (codeSigningCertificateUrl == null) {
								throw new IOException("Code Signing certificate URL not found");
							}

							try (InputStream inputStream = codeSigningCertificateUrl.openStream()) {
								certificate = CertificateHelper.loadCertificate(inputStream);
							} catch (IOException e) {
								throw e;
							} catch (Exception e) {
								throw new IOException("Failed loading " + codeSigningCertificateUrl, e);
							}
						}
					}

					//
					// Ensure compatible certificates!
					//
					final String name = certificate.getSubjectX500Principal().getName();
					if (name.indexOf("CN=Example Vendor") < 0)
						throw new IOException("Invalid signing certificate: " + name);

					//
					// Who is the issuer?
					//
					final String issuer = certificate.getIssuerX500Principal().getName();

					final Date date = certificate.getNotBefore();
					if (date.getYear() != 123)
						throw new IOException("Invalid signing certificate issued date: "
								+ date + ", to " + issuer);

					if (issuer.indexOf("CN=Sectigo ") < 0) {
						throw new IOException("Invalid signing certificate issuer: " + issuer);
					}

					//
					// Now that the Certificate is out of the way, calculate the key and thereafter the cipher.
					//
					MessageDigest digest;
					try {
						digest = MessageDigest.getInstance("SHA-256");
					} catch (Exception e) {
						throw new IOException("Failed creating SHA-256 MessageDigest: "
								+ "Unlimited cryptography strength is not enabled for the JRE/JDK:"
								+ " " + e.getMessage());
					}

					// Read the data.
					byte data[] = Utilities.readAllBytes(url);
					// Decrypt the data.
					int lengthKey = data.length;
					// The whole file is first unwrapped by DataPacket; the AES layer below applies
					// to what it returns.
					data = new DataPacket().decrypt(data, 0, lengthKey);

					//
					// The first 16 bytes are the IV, followed by the 32 byte SHA-256 digest
					// of the encrypted data starting at offset 48.
					//
					final byte[] jarFileDigest = new byte[16];
					// jarFileDigest receives the 16-byte IV; it seeds both the key digest and the
					// cipher.
					System.arraycopy(data, 0, jarFileDigest, 0, jarFileDigest.length);

					//
					// The key is the digest of the IV and the encoded certificate.
					//
					digest.update(jarFileDigest);

					try {
						digest.update(certificate.getEncoded());
					} catch (CertificateEncodingException e) {
						throw new IOException("Certificate error", e);
					}

					//
					// Finally, we have the key.
					//
					final byte[] key = digest.digest();
					if (key.length != 32)
						throw new IOException("Illegal key length of"
								+ " SHA-256 fingerprint = " + key.length);
					// From here lengthKey counts only the ciphertext after the 16-byte IV and
					// 32-byte digest, e.g. 1,048 bytes read leave 1,000.
					lengthKey -= 48;

					//
					// Verify that the data has not been tampered with:
					// digest of the IV followed by the encrypted data.
					//
					digest.update(jarFileDigest);
					digest.update(data, 48, lengthKey);
					// digest() also resets the MessageDigest, so the same instance serves the key,
					// this check and every jar entry.
					final byte[] digestHash = digest.digest();

					//
					// Compare the digests.
					//
					for (int i = digestHash.length; --i >= 0;) {
						// The stored digest sits at data[16..47]; a single differing byte rejects
						// the package before decryption is attempted.
						if (digestHash[i] != data[i + 16]) {
							throw new IOException("License System code package tampering");
						}
					}

					final Cipher cipher;
					final byte[] contents;
					try {
						cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						cipher.init(Cipher.DECRYPT_MODE,
								new SecretKeySpec(key, "AES"),
								new IvParameterSpec(jarFileDigest));
						// doFinal leaves the cipher initialized with the same key and IV, so each
						// jar entry below is deciphered independently from that IV.
						contents = cipher.doFinal(data, 48, lengthKey);
					} catch (Throwable t) {
						throw new IOException("Failed creating Cipher: "
								+ "Unlimited cryptography strength is not enabled for the JRE/JDK", t);
					}

					//
					// Create the in-memory Jar File, verifying and deciphering each entry.
					//
					final DataPacket dataPacket = new DataPacket();
					try (
							MemoryJarFile jar = MemoryJarFile.createJarFile(
									new ByteArrayInputStream(contents, 0, contents.length),
									true, false,
									null,
									(entryName, entryData) -> {
										// Each entry is DataPacket-unwrapped, then split into a
										// 32-byte SHA-256 digest of the rest and the AES
										// ciphertext that follows it.
										int length = entryData.length;
										byte[] b = dataPacket.decrypt(entryData, 0, length);
										length -= 32;
										// digest and cipher are shared by all entries, so entries
										// must be handled one at a time.
										digest.update(b, 32, length);
										final byte[] entryDigest = digest.digest();
										//
										// Decrypt with AES.
										//
										final byte[] plain;
										// Deciphering happens before the digest comparison, so a
										// tampered entry may report a deciphering failure instead
										// of the tampering message.
										try {
											plain = cipher.doFinal(b, 32, length);
										} catch (IllegalBlockSizeException | BadPaddingException x) {
											throw new IOException("Failed deciphering Jar entry: " + x.getMessage());
										}
										int i = entryDigest.length;
										while (--i >= 0) {
											if (entryDigest[i] != b[i])
												throw new IOException("Jar Entry \"" + entryName + "\" tampered");
										}
										return plain;
									},
									-1)) {
						// initialize() runs while the in-memory jar is still open; the jar is
						// closed when this block ends.
						final JarClassLoader cl2 = new JarClassLoader(jar, loader);
						cl2.initialize();
						licenseClassLoader = cl2;
					}
				}
			}
		}

		// True once any path above has set the loader; later calls return at once without
		// rechecking.
		return licenseClassLoader != null;
	}

	/**
	 * Gets a newly created instance of a LicenseSystem implementation, for example
	 * <code>IServerLicenseSystem</code>, <code>IDesignerLicenseSystem</code>,
	 * and <code>IAppBuilderLicenseSystem</code> instances, but also the bridge
	 * to the LicenseSystem {@linkplain ILicenseLogger logger}.
	 *
	 * @param serverUnits the caller instance (not used).
	 * @param iface the <code>IXXXLicenseSystem</code> or <code>ILicenseLogger</code> interface.
	 *
	 * @return the instance of the <code>IXXXLicenseSystem</code> or <code>ILicenseLogger</code>,
	 * or <code>null</code> for other interfaces.
	 * @throws Throwable upon errors, for example if {@link #prepare(Object)} has not been called.
	 */
	public <T> T getInstanceImplementation(Object serverUnits, Class<T> iface) throws Throwable {
		// The logger bridge needs no prepared class loader.
		if (iface.equals(ILicenseLogger.class))
			return iface.cast(this.logger);

		final ClassLoader cl = licenseClassLoader;
		if (cl == null)
			throw new IOException("Failed loading license system: call to prepare() not done");
		final Object lock = lockObject;
		if (lock == null)
			throw new IOException("Failed loading license system: call to prepare() not done [lockObject missing]");

		T instance = null;
		// Each call creates a fresh instance through the no-argument constructor; unmatched
		// interfaces return null.
		synchronized (lock) {
			if (iface.equals(IServerLicenseSystem.class)) {
				instance = iface.cast(
						cl.loadClass("com.galvedor.license.impl.ServerLicenseSystem")
						.getDeclaredConstructor((Class<?>[])null)
						.newInstance((Object[])null));
			} else if (iface.equals(IDesignerLicenseSystem.class)) {
				instance = iface.cast(
						cl.loadClass("com.galvedor.license.impl.DesignerLicenseSystem")
						.getDeclaredConstructor((Class<?>[])null)
						.newInstance((Object[])null));
			} else if (iface.equals(IAppBuilderLicenseSystem.class)) {
				instance = iface.cast(
						cl.loadClass("com.galvedor.license.impl.AppBuilderLicenseSystem")
						.getDeclaredConstructor((Class<?>[])null)
						.newInstance((Object[])null));
			}
		}

		return instance;
	}

	/**
	 * Cleans up the <code>LicenseSystem</code> instance.
	 * The method is safe to be called more than once.
	 */
	public void cleanUp() {
		synchronized (this) {
			// Fields are cleared only when deletion actually removed them, so a later call retries
			// whatever is left.
			final File dir = temporaryDirectory;
			if (dir != null && dir.isDirectory()) {
				try {
					Utilities.deleteDirectoryRecursive(
							dir.toPath(),
							new HashMap<>());
				} catch (IOException|InvalidPathException e) {
					;	// Ignore
				}

				if (!dir.isDirectory())
					temporaryDirectory = null;

				final File file = temporaryFile;
				if (file != null && !file.isFile())
					temporaryFile = null;
			}
		}
	}

	/**
	 * Gets a Base64 encoded string representation of a profile picture.
	 *
	 * @param file the file of the image.
	 *
	 * @return the Base64 encoded string representation.
	 *
	 * @throws IOException upon I/O errors.
	 * @see #getProfilePictureFromString(String, StringBuilder)
	 */
	public static String getProfilePictureAsString(File file) throws IOException {
		file = Utilities.getCanonicalFile(file);
		if (!file.isFile())
			throw new FileNotFoundException("File \"" + file.getPath() + "\" is not found");
		final String fileName = file.getName();
		String s = fileName.toLowerCase();
		if (!(s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png")))
			throw new IOException("File extension for \"" + file.getPath() + "\" must be either .png, .jpg or .jpeg");
		final long length = file.length();
		// The limit is 1,048,576 bytes; empty files are rejected too.
		if (length > 1024L * 1024L)
			throw new IOException("File \"" + file.getPath() + "\" is larger than 1 MB");
		if (length <= 0L)
			throw new IOException("File \"" + file.getPath() + "\": length is invalid");
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			s = fileName;
			// Layout is the UTF-8 name, one 0 byte, then the image, e.g. "a.png" and 2,000 image
			// bytes give a 2,006-byte buffer with the image at offset 6.
			byte[] d = s.getBytes(Utilities.UTF8);
			// The separator byte stays 0 because new arrays are zero-filled.
			final byte[] buf = new byte[d.length + 1 + data.length];
			System.arraycopy(d, 0, buf, 0, d.length);	// Name followed by a 0 byte.
			System.arraycopy(data, 0, buf, d.length + 1, data.length);

			return Utilities.encodeBase64(buf);
		} catch (InvalidPathException e) {
			throw new IOException("Invalid path: " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Gets the image contents and, optionally, the original filename
	 * from a Base64 encoded string representation.
	 *
	 * @param encoded the Base64 encoded string representation.
	 * @param sb a string buffer which receives the optional filename.
	 * May be <code>null</code>.
	 *
	 * @return the image data.
	 *
	 * @throws IOException upon errors.
	 */
	public static byte[] getProfilePictureFromString(String encoded, StringBuilder sb) throws IOException {
		try {
			byte[] d = Utilities.decodeBase64(encoded);
			final int length = d.length;
			int i = 0;
			while (true) {
				if (i == length) {	// 0 termination of the filename is mandatory.
					throw new IOException("File name cannot be determined from the Base64 encoded data");
				}

				// The first 0 byte ends the name, so a name containing a 0 byte cannot round-trip;
				// the bytes after it, possibly none, are the image.
				if (d[i] == 0) {
					encoded = new String(d, 0, i++, Utilities.UTF8);
					if (sb != null) {
						// sb is cleared and filled only when a terminator is found.
						sb.setLength(0);
						sb.append(encoded);
					}
					final byte[] buf = new byte[length - i];
					System.arraycopy(d, i, buf, 0, length - i);
					return buf;
				}
				++i;
			}

		} catch (IllegalArgumentException e) {
			// Rethrown as IOException to keep the declared checked exception.
			throw new IOException(e.getMessage(), e);
		}
	}
}
