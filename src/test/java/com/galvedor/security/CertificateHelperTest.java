package com.galvedor.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificates: {@link CertificateHelper} loads a certificate from a PEM and from a DER file written with the
 * JDK, for a subject made by its {@link CertificateHelper#createX500Principal}, and a certificate chain it wrote to a
 * file loads back in its order, as the server loads its code signing chain; a country code of three letters is refused.
 */
class CertificateHelperTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void registerBouncyCastle() {
		GenerateKeystore.initialize();
	}

	private static X509Certificate selfSigned(X500Principal subject) throws Exception {
		return (X509Certificate) GenerateKeystore.generateSelfSignedX509Certificate(subject, "cert", "pw".toCharArray()).getCertificate("cert");
	}

	@Test
	void aCertificateLoadsFromAPemAndADerFile() throws Exception {
		X500Principal subject = CertificateHelper.createX500Principal("build.example.test", "Apps", "Galvedor", "Lund", "Skane", "se");
		X509Certificate certificate = selfSigned(subject);
		File der = Files.write(dir.resolve("cert.der"), certificate.getEncoded()).toFile();
		File pem = Files.writeString(dir.resolve("cert.pem"), "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
				+ "\n-----END CERTIFICATE-----\n").toFile();

		X509Certificate fromPem = CertificateHelper.loadCertificate(pem);
		assertEquals(certificate, fromPem);
		assertEquals(subject, fromPem.getSubjectX500Principal());
		assertEquals(certificate, CertificateHelper.loadCertificate(der.getPath()));
	}

	@Test
	void aChainWrittenToAFileLoadsBackInItsOrder() throws Exception {
		X509Certificate[] chain = { selfSigned(new X500Principal("CN=signer.example.test")), selfSigned(new X500Principal("CN=ca.example.test")) };
		File file = dir.resolve("chain.pkipath").toFile();

		CertificateHelper.writeCertificates(file, chain);

		assertArrayEquals(chain, CertificateHelper.loadCertificates(file.getPath()));
		assertArrayEquals(chain, CertificateHelper.loadCertificates(Files.readAllBytes(file.toPath())));
	}

	@Test
	void aCountryCodeOfThreeLettersIsRefused() {
		Exception refused = assertThrows(Exception.class,
				() -> CertificateHelper.createX500Principal("build.example.test", "Apps", "Galvedor", "Lund", "Skane", "SWE"));
		assertEquals("The certificate (C) value for Country code is not a valid, it must be two characters", refused.getMessage());
	}
}
