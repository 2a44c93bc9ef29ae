package com.talravex.jre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;
import com.galvedor.comm.ICertificateUI;

/**
 * The Java Deployment (Control Panel) settings read by {@link ControlPanel}: the proxy bypass lists and the trusted
 * and client certificates of the user's <code>$HOME/.java/deployment</code>. The class finds that folder through the
 * HOME environment variable and keeps what it read in static fields and system properties, so each case runs in a
 * fresh JVM with HOME set to a temporary folder, and with host names served from a hosts file of that folder, so
 * that no name is looked up on the network.
 */
class ControlPanelTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	/** Runs in the child JVM: prints what {@link ControlPanel} gives, one <code>key=value</code> a line. */
	public static final class Probe {

		public static void main(String[] args) throws Exception {
			System.out.println("loaded=" + ControlPanel.initDeployData(false));
			if (args[0].equals("proxies")) {
				ControlPanel.readSystemProxies(false, false);
				ArrayList<Proxy> given = new ArrayList<>(List.of(
						new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("socks.corp", 1080)),
						new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("web.corp", 3128))));
				for (String url : Arrays.copyOfRange(args, 1, args.length)) {
					List<Proxy> proxies = ControlPanel.getProxies(new URI(url).toURL(), given, false);
					String shown = "direct";
					if (proxies != null) {
						ArrayList<String> names = new ArrayList<>();
						for (Proxy p : proxies) {
							InetSocketAddress a = (InetSocketAddress) p.address();
							names.add(p.type() + " " + a.getHostString() + ":" + a.getPort());
						}
						shown = String.join(",", names);
					}
					System.out.println(url + "=" + shown);
				}
			} else {
				TreeSet<String> trusted = new TreeSet<>();
				for (X509Certificate c : ControlPanel.getCertificates(false)[2]) {
					trusted.add(c.getSubjectX500Principal().getName());
				}
				System.out.println("trusted=" + trusted);
				List<String> answers = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
				StringBuilder asked = new StringBuilder();
				ICertificateUI ui = new ICertificateUI() {
					@Override
					public char[] getStorePassword(String storeName, String message) {
						asked.append('[').append(storeName).append('|').append(message).append(']');
						return answers.isEmpty() ? null : answers.remove(0).toCharArray();
					}

					@Override
					public void showStoreMessage(String message) {
						asked.append("[message]");
					}

					@Override
					public char[] getCertificatePassword(String title, String message) {
						throw new AssertionError("not a key store password");
					}

					@Override
					public boolean isServerCertificateAccepted(String host, String message, X509Certificate certificate) {
						throw new AssertionError("no server certificate");
					}

					@Override
					public boolean isApplet() {
						return false;
					}
				};
				System.out.println("keyManagers=" + ControlPanel.getDeploymentClientCertificates(ui, false).length);
				System.out.println("asked=" + asked);
			}
		}
	}

	@TempDir
	Path home;

	private Path deploymentFolder(String properties) throws Exception {
		Path folder = Files.createDirectories(home.resolve(".java/deployment"));
		Files.writeString(folder.resolve("deployment.properties"), properties);
		return folder;
	}

	/** Runs {@link Probe} with HOME set to the temporary folder; returns its lines by key. */
	private Map<String, String> probe(String... args) throws Exception {
		Path hosts = Files.writeString(home.resolve("hosts"), "198.51.100.7 build.corp\n");
		Path none = home.resolve("no-such-store");
		ProcessBuilder builder = MainRun.command(List.of("-Djdk.net.hosts.file=" + hosts, "-Ddeployment.system.security.trusted.certs=" + none,
				"-Ddeployment.system.security.trusted.clientauthcerts=" + none), Probe.class, args)
			.redirectErrorStream(false).redirectError(ProcessBuilder.Redirect.DISCARD);
		builder.environment().put("HOME", home.toString());
		MainRun run = MainRun.run(builder);
		String output = run.output();
		assertEquals(0, run.exitCode(), output);
		Map<String, String> lines = new LinkedHashMap<>();
		for (String line : output.split("\n")) {
			int equals = line.indexOf('=');
			if (equals > 0) {
				lines.put(line.substring(0, equals), line.substring(equals + 1));
			}
		}
		return lines;
	}

	/** The given proxies are used, the HTTP one before the Socks one. */
	private static void assertProxied(String shown) {
		int http = shown.indexOf("HTTP web.corp:3128");
		int socks = shown.indexOf("SOCKS socks.corp:1080");
		assertTrue(http >= 0 && socks > http, shown);
	}

	private static final String[] URLS = { "http://www.example.org/", "https://app.intranet.corp/",
			"http://wiki.intranet.corp/", "http://build.corp/", "http://192.168.1.20:8080/", "http://localhost:8080/" };

	@Test
	void userDeploymentPropertiesDecideWhichHostsBypassTheProxies() throws Exception {
		deploymentFolder("""
				deployment.proxy.type=1
				deployment.proxy.http.host=proxy.corp
				deployment.proxy.http.port=3128
				deployment.proxy.bypass.list=*.intranet.corp;198.51.100.*
				deployment.proxy.bypass.local=true
				deployment.proxy.override.hosts=wiki.intranet.corp
				""");

		Map<String, String> result = probe(concat("proxies", URLS));

		assertEquals("true", result.get("loaded"));
		assertEquals("HTTP web.corp:3128,HTTP proxy.corp:3128,SOCKS socks.corp:1080", result.get("http://www.example.org/"));
		assertEquals("direct", result.get("https://app.intranet.corp/"), "bypassed by name");
		assertProxied(result.get("http://wiki.intranet.corp/"));
		assertEquals("direct", result.get("http://build.corp/"), "bypassed by its address");
		assertEquals("direct", result.get("http://192.168.1.20:8080/"), "local address bypassed");
		assertEquals("direct", result.get("http://localhost:8080/"));
	}

	@Test
	void withoutUserDeploymentPropertiesOnlyTheLocalHostGoesDirect() throws Exception {
		Map<String, String> result = probe(concat("proxies", URLS));

		assertEquals("false", result.get("loaded"));
		assertProxied(result.get("https://app.intranet.corp/"));
		assertProxied(result.get("http://build.corp/"));
		assertProxied(result.get("http://192.168.1.20:8080/"));
		assertEquals("direct", result.get("http://localhost:8080/"));
	}

	@Test
	void certificatesComeFromTheUserDeploymentSecurityFolder() throws Exception {
		Path security = Files.createDirectories(deploymentFolder("deployment.proxy.type=0\n").resolve("security"));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		long now = System.currentTimeMillis();

		KeyStore trusted = KeyStore.getInstance("JKS");
		trusted.load(null, null);
		trusted.setCertificateEntry("valid", certificate("Trusted Signer", generator.generateKeyPair(), now - DAY, now + 365 * DAY));
		trusted.setCertificateEntry("expired", certificate("Expired Signer", generator.generateKeyPair(), now - 20 * DAY, now - DAY));
		store(trusted, security.resolve("trusted.certs"), "changeit");

		KeyPair clientKeys = generator.generateKeyPair();
		KeyStore client = KeyStore.getInstance("JKS");
		client.load(null, null);
		client.setKeyEntry("me", clientKeys.getPrivate(), "secret".toCharArray(),
				new Certificate[] { certificate("Client", clientKeys, now - DAY, now + 365 * DAY) });
		store(client, security.resolve("trusted.clientcerts"), "secret");

		Map<String, String> result = probe("certificates", "wrong", "secret");

		assertEquals("true", result.get("loaded"));
		assertEquals("[CN=Trusted Signer]", result.get("trusted"));
		assertEquals("1", result.get("keyManagers"));
		assertEquals("[User Java key store|null][User Java key store|Invalid password for client certificates in the User"
				+ " Java key store, please reenter.]", result.get("asked"));
	}

	private static String[] concat(String first, String... rest) {
		List<String> all = new ArrayList<>(List.of(first));
		all.addAll(List.of(rest));
		return all.toArray(new String[0]);
	}

	private static X509Certificate certificate(String commonName, KeyPair keys, long from, long to) throws Exception {
		X500Name name = new X500Name("CN=" + commonName);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(from), new Date(from),
				new Date(to), name, keys.getPublic());
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
	}

	private static void store(KeyStore keyStore, Path file, String password) throws Exception {
		try (OutputStream out = Files.newOutputStream(file)) {
			keyStore.store(out, password.toCharArray());
		}
	}
}
