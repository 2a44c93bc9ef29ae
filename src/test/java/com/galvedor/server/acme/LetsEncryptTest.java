package com.galvedor.server.acme;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;
import com.galvedor.Utilities;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.StartBehindTheGate;
import com.galvedor.server.prop.WebServerPortConfig;

import stubs.acme.AcmeServerStandIn;
import stubs.acme.AcmeServerStandIn.Validation;

/**
 * Let's Encrypt: a server started behind the gate, in its own JVM whose working directory is a temporary folder
 * (LetsEncrypt keeps its files in .acmeCertificates there), serves its web root on port 80 of the loopback address, and
 * has the HTTPS port of the domain localhost and its LetsEncryptDomain, which auto-accepts the terms of service. The
 * setting iizi.letsencrypt.url points the ACME client at the stand-in of the certificate authority (stubs/acme), which
 * validates the HTTP-01 challenge on port 80 of localhost. The renewal of the domain, which the server starts once it
 * has started, gets its first certificate, which is then renewed when it expires within expireDays days, and not
 * otherwise. A challenge written into another folder than
 * the served web root is not validated, and the request fails.
 */
class LetsEncryptTest {

	private static final String ANSWER = "@@ ";

	@TempDir
	static Path directory;

	private static AcmeServerStandIn acme;
	private static Process process;
	private static PrintWriter commands;
	private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private static final StringBuffer output = new StringBuffer();

	@BeforeAll
	static void start() throws Exception {
		acme = new AcmeServerStandIn(80).start(0);
		acme.setValidityDays(30);
		Path root = directory.resolve("webroot");
		Utilities.copyDirectoryRecursively(new File("004_com/src/main/webroot"), root.toFile(), true);
		// the home page that the renewal reaches at http://localhost/ before it requests a certificate
		Files.writeString(root.resolve("index.html"), "<html><body>localhost</body></html>");
		Files.writeString(directory.resolve("config.iiziServer"), """
			<?xml version="1.0" encoding="UTF-8"?>
			<ServerSettings name="config">
				<WebServerPortConfig name="http">
					<IntProp name="port" value="80"/>
					<StringProp name="bindAddress" value="127.0.0.1"/>
				</WebServerPortConfig>
				<!-- The HTTPS port of the domain localhost: not started while the domain has no certificate -->
				<WebServerPortConfig name="https">
					<IntProp name="port" value="443"/>
					<StringProp name="bindAddress" value="127.0.0.1"/>
					<StringProp name="letsEncryptDomain" value="localhost"/>
				</WebServerPortConfig>
				<LetsEncryptDomain name="localhost">
					<BoolProp name="autoAccept" value="true"/>
				</LetsEncryptDomain>
				<ServerConfigEnvProps name="default"/>
				<StringProp name="defaultEnv" value="default"/>
				<StringProp name="root" value="%s"/>
			</ServerSettings>
			""".formatted(root));
		// the server's JVM resolves localhost only: no other server is reached, Let's Encrypt's the least
		Files.writeString(directory.resolve("hosts"), "127.0.0.1 localhost\n");
		process = MainRun.command(List.of("-Djdk.net.hosts.file=" + directory.resolve("hosts"),
			"-Diizi." + LetsEncrypt.LETSENCRYPT_URL_SETTING + "=" + acme.getDirectoryURL()), Server.class, directory.resolve("config.iiziServer").toString())
			.directory(directory.toFile()).start();
		commands = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					output.append(line).append('\n');
					if (line.startsWith(ANSWER)) {
						answers.add(line.substring(ANSWER.length()));
					}
				}
			} catch (Exception ignored) {
				// the server ended
			}
			answers.add("ended");
		});
		reader.setDaemon(true);
		reader.start();
		assertEquals("started", answers.poll(180, TimeUnit.SECONDS), output::toString);
		// the renewal that the server started gets the first certificate, which the HTTPS port then holds
		await(() -> {
			try {
				return !acme.getIssued().isEmpty() && portKeyStore(acme.getIssued().get(0)) != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		if (process != null) {
			commands.println("quit");
			if (!process.waitFor(60, TimeUnit.SECONDS)) {
				process.destroy();
			}
		}
		if (acme != null) {
			acme.stop();
		}
	}

	private static String ask(String command) throws InterruptedException {
		commands.println(command);
		String answer = answers.poll(120, TimeUnit.SECONDS);
		assertNotNull(answer, () -> "No answer to " + command + ":\n" + output);
		return answer;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); !condition.getAsBoolean(); Thread.sleep(200)) {
			assertTrue(System.nanoTime() < end, output::toString);
		}
	}

	/** The key store that the HTTPS port hands the web server, when it has one with the given leaf certificate */
	private static KeyStore portKeyStore(X509Certificate leaf) throws Exception {
		Path file = directory.resolve("port.p12");
		String password = ask("keystore " + file);
		if (password.equals("none")) {
			return null;
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			keyStore.load(in, password.toCharArray());
		}
		return leaf.equals(keyStore.getCertificate(keyStore.aliases().nextElement())) ? keyStore : null;
	}

	@Test
	void theDomainGetsItsCertificateAtTheStartThatIsRenewedWhenItExpiresWithinItsExpireDays() throws Exception {
		X509Certificate first = acme.getIssued().get(0);
		KeyStore keyStore = portKeyStore(first);
		// the first renewal was tried once the server had started, not before
		assertFalse(output.toString().contains("Server is not yet started"), output::toString);

		// the challenge file was served from the web root, then deleted
		Validation validation = acme.getValidations().get(0);
		assertTrue(validation.valid(), validation::toString);
		String token = validation.url().substring(validation.url().lastIndexOf('/') + 1);
		assertEquals("http://localhost:80/.well-known/acme-challenge/" + token, validation.url());
		assertTrue(validation.body().startsWith(token + '.'), validation.body());
		try (Stream<Path> files = Files.list(directory.resolve("webroot/.well-known/acme-challenge"))) {
			assertEquals(List.of(), files.toList());
		}

		// the terms of service were auto-accepted and saved in the configuration
		assertEquals(acme.getTermsOfService() + " null", ask("tos"));
		assertTrue(Files.readString(directory.resolve("config.iiziServer")).contains("\"" + acme.getTermsOfService() + "\""));

		// the HTTPS port's key store: the certificate for localhost signed by the CA, its key that of the CSR
		Certificate[] chain = keyStore.getCertificateChain(LetsEncryptDomain.ALIAS);
		assertNotNull(chain, () -> "No entry " + LetsEncryptDomain.ALIAS);
		assertArrayEquals(new Certificate[] { first, acme.getCACertificate() }, chain);
		first.verify(acme.getCACertificate().getPublicKey());
		assertTrue(first.getSubjectAlternativeNames().contains(List.of(2, "localhost")), first.getSubjectAlternativeNames()::toString);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign((PrivateKey)keyStore.getKey(LetsEncryptDomain.ALIAS, LetsEncryptDomain.DEFAULT_PASSWORD.toCharArray()));
		signature.update(new byte[] { 1, 2, 3 });
		byte[] signed = signature.sign();
		signature.initVerify(first);
		signature.update(new byte[] { 1, 2, 3 });
		assertTrue(signature.verify(signed));
		// the identity file it came from is kept, the other support files are deleted
		KeyStore identity = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(directory.resolve(".acmeCertificates/localhost-identity.p12").toFile())) {
			identity.load(in, LetsEncryptDomain.DEFAULT_PASSWORD.toCharArray());
		}
		assertEquals(first, identity.getCertificate(LetsEncryptDomain.ALIAS));
		try (Stream<Path> files = Files.list(directory.resolve(".acmeCertificates"))) {
			assertEquals(List.of("localhost-identity.p12"), files.map(p -> p.getFileName().toString()).toList());
		}

		// expiring in 30 days, it is renewed 7 days before: not now
		Thread.sleep(3000);
		assertEquals(1, acme.getIssued().size(), output::toString);

		// to be renewed 60 days before it expires: at once, and the next one, valid 90 days, is not
		acme.setValidityDays(90);
		assertEquals("expireDays 60", ask("expireDays 60"));
		await(() -> acme.getIssued().size() > 1);
		X509Certificate second = acme.getIssued().get(1);
		await(() -> {
			try {
				return portKeyStore(second) != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(second.getNotAfter().toInstant().isAfter(Instant.now().plus(89, ChronoUnit.DAYS)), second::toString);
		second.verify(acme.getCACertificate().getPublicKey());
		Thread.sleep(3000);
		assertEquals(2, acme.getIssued().size(), output::toString);
	}

	@Test
	void aChallengeWrittenOutsideTheServedWebRootFails() throws Exception {
		int validated = acme.getValidations().size(), issued = acme.getIssued().size();
		Path elsewhere = Files.createDirectories(directory.resolve("elsewhere"));
		String answer = ask("challenge " + elsewhere + " " + acme.getTermsOfService());

		assertEquals(validated + 1, acme.getValidations().size(), answer);
		Validation validation = acme.getValidations().get(validated);
		assertEquals(404, validation.status(), validation::toString);
		assertFalse(validation.valid());
		assertTrue(answer.startsWith("failed org.shredzone.acme4j.exception.AcmeException: Let's Encrypt challenge failed for domain localhost after "), answer);
		assertTrue(answer.endsWith(": Invalid response from " + validation.url() + ": 404"), answer);
		assertEquals(issued, acme.getIssued().size());
		// the challenge file was written there, and deleted
		try (Stream<Path> files = Files.list(elsewhere.resolve(".well-known/acme-challenge"))) {
			assertEquals(List.of(), files.toList());
		}
	}

	/**
	 * The server of the test, started behind the gate on port 80 with the configuration it is given. It reads
	 * commands, one a line, and answers each with a line that starts with {@value LetsEncryptTest#ANSWER}:
	 * <code>expireDays N</code> sets the expireDays of the domain localhost and has its renewal take the change; <code>tos</code> gives its accepted terms of service and
	 * those to accept; <code>keystore FILE</code> stores the key store of the HTTPS port in a file, and gives its
	 * password; <code>challenge WEBROOT TOS</code> requests a certificate for localhost with its challenge written in
	 * the web root WEBROOT; <code>quit</code> stops the server.
	 */
	public static final class Server {

		public static void main(String[] args) throws Exception {
			PrintStream out = System.out;
			StartBehindTheGate started = StartBehindTheGate.start(80, JettyRunConfiguration.class, "-config", args[0]);
			WebServerPortConfig https = started.server.getServerSettings().getProp("https", WebServerPortConfig.class);
			LetsEncryptDomain domain = https.getLetsEncryptDomain("localhost");
			out.println(ANSWER + "started");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null && !line.equals("quit");) {
				String[] command = line.split(" ");
				String answer;
				try {
					switch (command[0]) {
					case "expireDays" -> {
						domain.setInt(LetsEncryptDomain.EXPIRE_DAYS, Integer.parseInt(command[1]));
						domain.getRenewalInstance().processSettingsChanges();
						answer = "expireDays " + domain.getExpirationDayCount();
					}
					case "tos" -> answer = domain.getTermsOfServiceURI() + " " + domain.getNeedToAcceptTermsOfServiceURI();
					case "keystore" -> {
						StringBuilder password = new StringBuilder();
						KeyStore keyStore = https.getKeyStore(password);
						if (keyStore != null) {
							try (FileOutputStream file = new FileOutputStream(command[1])) {
								keyStore.store(file, password.toString().toCharArray());
							}
						}
						answer = keyStore != null ? password.toString() : "none";
					}
					case "challenge" -> answer = "identity " + LetsEncrypt.createCertificateChallenge(command[1], "localhost", LetsEncrypt.Type.HTTP,
						new StringBuilder(command[2]), null, null, null);
					default -> answer = "unknown command " + line;
					}
				} catch (Exception e) {
					answer = "failed " + e;
				}
				out.println(ANSWER + answer.replace('\n', ' '));
			}
			started.stop();
			System.exit(0);
		}
	}
}
