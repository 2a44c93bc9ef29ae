package com.galvedor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A self-signed X.509 certificate made by {@link GenerateKeystore} in a PKCS12 key store, as a server key is made, and
 * a jar signed with it by {@link JarSigner}, which runs the JDK's jarsigner; a wrong store password fails the signing.
 */
class GenerateKeystoreTest {

	@BeforeAll
	static void registerBouncyCastle() {
		GenerateKeystore.initialize();
	}

	@Test
	void selfSignedCertificateLoadsBackWithThePassword() throws Exception {
		X500Principal subject = new X500Principal("CN=server.example.test, O=Galvedor, C=SE");
		char[] password = "s3cret".toCharArray();

		KeyStore made = GenerateKeystore.generateSelfSignedX509Certificate(subject, "server", password);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		made.store(file, password);
		KeyStore loaded = KeyStore.getInstance("PKCS12");
		loaded.load(new ByteArrayInputStream(file.toByteArray()), password);

		assertTrue(loaded.isKeyEntry("server"));
		Certificate[] chain = loaded.getCertificateChain("server");
		assertEquals(1, chain.length);
		X509Certificate certificate = (X509Certificate) chain[0];
		assertEquals(subject, certificate.getSubjectX500Principal());
		assertEquals(subject, certificate.getIssuerX500Principal());
		certificate.verify(certificate.getPublicKey());
		certificate.checkValidity();
		certificate.checkValidity(new Date(System.currentTimeMillis() + 10L * 365 * 24 * 60 * 60 * 1000));
		assertTrue(certificate.getSerialNumber().signum() > 0);

		// the private key of the entry is the one of the certificate
		PrivateKey key = (PrivateKey) loaded.getKey("server", password);
		byte[] data = "signed by the server key".getBytes(StandardCharsets.UTF_8);
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key);
		signer.update(data);
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(certificate);
		verifier.update(data);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void aJarIsSignedWithTheKeyOfTheStore(@TempDir Path directory) throws Exception {
		char[] password = "s3cret".toCharArray();
		KeyStore made = GenerateKeystore.generateSelfSignedX509Certificate(new X500Principal("CN=signer.example.test"), "signer", password);
		File store = directory.resolve("signer.p12").toFile();
		try (FileOutputStream out = new FileOutputStream(store)) {
			made.store(out, password);
		}
		File jar = directory.resolve("app.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("app/data.txt"));
			out.write("data".getBytes(StandardCharsets.UTF_8));
		}

		JarSigner.signJar(jar, null, store, "PKCS12", "s3cret", "s3cret", "signer", null);
		try (JarFile signed = new JarFile(jar, true)) {
			JarEntry entry = signed.getJarEntry("app/data.txt");
			signed.getInputStream(entry).readAllBytes();
			assertEquals(made.getCertificate("signer"), entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
		}

		IOException refused = assertThrows(IOException.class, () -> JarSigner.signJar(jar, null, store, "PKCS12", "wrong", "wrong", "signer", null));
		assertTrue(refused.getMessage().startsWith("JarSigner failed with return code = 1"), refused.getMessage());
	}
}
