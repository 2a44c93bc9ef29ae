/*
 * A local stand-in for an ACME certificate authority (RFC 8555), Let's Encrypt's, for tests and runs on a machine
 * without internet. A certificate authority is not rebuilt: it only answers the calls that acme4j makes for the
 * framework's Let's Encrypt classes (com.galvedor.server.acme): directory, new-nonce, new-account, new-order,
 * authorization, challenge, finalize and certificate. It checks the nonce, URL and signature of each JWS-signed request,
 * validates an HTTP-01 challenge by fetching the key authorization from the domain's web server, as Let's Encrypt does,
 * and signs the certificate of the CSR's public key with a CA key of its own.
 */
package stubs.acme;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1: <code>GET /directory</code>, <code>HEAD /new-nonce</code>, and JWS (RS256) POSTs to
 * <code>/new-account</code> (once the terms of service are agreed), <code>/new-order</code>, <code>/authz/N</code>,
 * <code>/chall/N</code> (validated by <code>GET http://DOMAIN:PORT/.well-known/acme-challenge/TOKEN</code>),
 * <code>/finalize/N</code> (a CSR of the order's names) and <code>/cert/N</code> (the PEM chain). The setting
 * <code>iizi.letsencrypt.url</code> points the framework at {@link #getDirectoryURL()}.
 */
public class AcmeServerStandIn {

	/** An HTTP-01 validation: the URL fetched, the status and body of the answer (-1 and the error if none) */
	public record Validation(String url, int status, String body, boolean valid) {
	}

	private final int httpPort;
	private final KeyPair caKeys;
	private final X509Certificate caCertificate;
	private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger ids = new AtomicInteger();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final Map<String, JSONObject> keys = new ConcurrentHashMap<>(), resources = new ConcurrentHashMap<>();
	private final Map<String, String> owners = new ConcurrentHashMap<>(), chains = new ConcurrentHashMap<>();
	private final List<Validation> validations = new CopyOnWriteArrayList<>();
	private final List<X509Certificate> issued = new CopyOnWriteArrayList<>();
	private volatile int validityDays = 90;
	private HttpServer server;
	private String base;

	/** @param httpPort the port of the domains' web servers for HTTP-01 validation, 80 as in RFC 8555 */
	public AcmeServerStandIn(int httpPort) throws Exception {
		this.httpPort = httpPort;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKeys = generator.generateKeyPair();
		caCertificate = certificate(new X500Name("CN=ACME stand-in CA"), SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()), 3650, null);
	}

	/** Starts the server on 127.0.0.1, on a port or 0 for any free port */
	public synchronized AcmeServerStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return this;
	}

	/** Stops the server at once. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** @return the directory URL, e.g. <code>http://127.0.0.1:40123/directory</code> */
	public String getDirectoryURL() {
		return base + "/directory";
	}

	/** @return the URL of the terms of service that accounts agree to */
	public String getTermsOfService() {
		return base + "/terms";
	}

	/** @return the certificate of the CA that signs the certificates */
	public X509Certificate getCACertificate() {
		return caCertificate;
	}

	/** @param days the validity of the certificates issued from now on */
	public void setValidityDays(int days) {
		validityDays = days;
	}

	/** @return the certificates issued, in order */
	public List<X509Certificate> getIssued() {
		return List.copyOf(issued);
	}

	/** @return the HTTP-01 validations done, in order */
	public List<Validation> getValidations() {
		return List.copyOf(validations);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), nonce = random(16);
		nonces.add(nonce);
		exchange.getResponseHeaders().set("Replay-Nonce", nonce);
		try {
			if (path.equals("/directory")) {
				reply(exchange, 200, new JSONObject().put("newNonce", base + "/new-nonce").put("newAccount", base + "/new-account")
					.put("newOrder", base + "/new-order").put("meta", new JSONObject().put("termsOfService", getTermsOfService())));
			} else if (path.equals("/new-nonce")) {
				exchange.sendResponseHeaders(exchange.getRequestMethod().equals("HEAD") ? 200 : 204, -1);
				exchange.close();
			} else if (!exchange.getRequestMethod().equals("POST")) {
				throw new Problem(405, "malformed", "ACME resources take POST");
			} else {
				post(exchange, path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			Problem p = e instanceof Problem problem ? problem : new Problem(500, "serverInternal", e.toString());
			reply(exchange, p.status, problem(p.type, p.getMessage(), p.status));
		}
	}

	private void post(HttpExchange exchange, String path, JSONObject jws) throws Exception {
		JSONObject header = new JSONObject(new String(decode(jws.getString("protected")), StandardCharsets.UTF_8));
		String payload = new String(decode(jws.getString("payload")), StandardCharsets.UTF_8);
		String account = header.has("jwk") ? null : header.optString("kid").replace(base, "");
		JSONObject jwk = account == null ? header.getJSONObject("jwk") : keys.get(account);
		if (!nonces.remove(header.optString("nonce"))) {
			throw new Problem(400, "badNonce", "Nonce not given by this server");
		} else if (!header.optString("url").equals(base + path)) {
			throw new Problem(401, "unauthorized", "The JWS URL " + header.optString("url") + " is not the request's");
		} else if (jwk == null || !jwk.optString("kty").equals("RSA") || !header.optString("alg").equals("RS256") || path.equals("/new-account") != (account == null)) {
			throw new Problem(400, "malformed", "A new account is signed RS256 with its RSA jwk, a request of an account with its kid");
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
			new RSAPublicKeySpec(new BigInteger(1, decode(jwk.getString("n"))), new BigInteger(1, decode(jwk.getString("e"))))));
		signature.update((jws.getString("protected") + '.' + jws.getString("payload")).getBytes(StandardCharsets.US_ASCII));
		if (!signature.verify(decode(jws.getString("signature")))) {
			throw new Problem(400, "malformed", "The JWS signature does not verify");
		}
		JSONObject claims = payload.isEmpty() ? null : new JSONObject(payload);
		if (account == null) {
			newAccount(exchange, jwk, claims);
			return;
		} else if (path.equals("/new-order")) {
			newOrder(exchange, account, claims.getJSONArray("identifiers"));
			return;
		}
		String resource = path.replaceFirst("^/(finalize|cert)/", "/order/");
		if (!account.equals(owners.get(resource))) {
			throw new Problem(404, "malformed", "No resource " + path + " of this account");
		} else if (path.startsWith("/cert/")) {
			reply(exchange, 200, "application/pem-certificate-chain", chains.get(path));
			return;
		}
		JSONObject json = resources.get(resource);
		if (path.startsWith("/chall/") && claims != null && json.getString("status").equals("pending")) {
			validate(json, resources.get(path.replace("/chall/", "/authz/")), account);
		} else if (path.startsWith("/finalize/")) {
			finalize(json, path.replace("/finalize/", "/cert/"), claims.getString("csr"));
		}
		if (resource.startsWith("/order/")) {
			exchange.getResponseHeaders().set("Location", base + resource);
			readiness(json);
		}
		reply(exchange, 200, json);
	}

	private void newAccount(HttpExchange exchange, JSONObject jwk, JSONObject claims) throws Exception {
		String account = keys.entrySet().stream().filter(e -> thumbprint(e.getValue()).equals(thumbprint(jwk))).map(Map.Entry::getKey).findFirst().orElse(null);
		boolean created = account == null;
		if (created && !claims.optBoolean("termsOfServiceAgreed")) {
			throw new Problem(403, "malformed", "The terms of service " + getTermsOfService() + " must be agreed to");
		} else if (created) {
			account = "/acct/" + ids.incrementAndGet();
			resources.put(account, new JSONObject().put("status", "valid").put("termsOfServiceAgreed", true));
			keys.put(account, jwk);
			owners.put(account, account);
		}
		exchange.getResponseHeaders().set("Location", base + account);
		reply(exchange, created ? 201 : 200, resources.get(account));
	}

	private void newOrder(HttpExchange exchange, String account, JSONArray identifiers) throws Exception {
		String order = "/order/" + ids.incrementAndGet();
		JSONArray authorizations = new JSONArray();
		for (int i = 0; i < identifiers.length(); i++) {
			if (!identifiers.getJSONObject(i).optString("type").equals("dns")) {
				throw new Problem(400, "rejectedIdentifier", "DNS identifiers are taken: " + identifiers.get(i));
			}
			String id = order.substring(7) + '-' + i;
			JSONObject challenge = new JSONObject().put("type", "http-01").put("url", base + "/chall/" + id).put("status", "pending").put("token", random(32));
			resources.put("/chall/" + id, challenge);
			resources.put("/authz/" + id, new JSONObject().put("identifier", identifiers.get(i)).put("status", "pending").put("challenges", new JSONArray().put(challenge)));
			owners.put("/chall/" + id, account);
			owners.put("/authz/" + id, account);
			authorizations.put(base + "/authz/" + id);
		}
		resources.put(order, new JSONObject().put("status", "pending").put("identifiers", identifiers).put("authorizations", authorizations)
			.put("finalize", base + order.replace("/order/", "/finalize/")));
		owners.put(order, account);
		exchange.getResponseHeaders().set("Location", base + order);
		reply(exchange, 201, resources.get(order));
	}

	private void validate(JSONObject challenge, JSONObject authorization, String account) throws Exception {
		String token = challenge.getString("token"), expected = token + '.' + thumbprint(keys.get(account)), error;
		String url = "http://" + authorization.getJSONObject("identifier").getString("value") + ':' + httpPort + "/.well-known/acme-challenge/" + token;
		try {
			HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
			error = answer.statusCode() != 200 ? "Invalid response from " + url + ": " + answer.statusCode()
				: answer.body().trim().equals(expected) ? null : "The key authorization file from the server did not match this challenge: " + answer.body().trim();
			validations.add(new Validation(url, answer.statusCode(), answer.body(), error == null));
		} catch (IOException e) {
			error = "Fetching " + url + ": " + e;
			validations.add(new Validation(url, -1, e.toString(), false));
		}
		challenge.put("status", error == null ? "valid" : "invalid");
		if (error != null) {
			challenge.put("error", problem("unauthorized", error, 403));
		}
		authorization.put("status", challenge.getString("status"));
	}

	/** A pending order is ready once its authorizations are valid, invalid once one is */
	private void readiness(JSONObject order) {
		if (order.getString("status").equals("pending")) {
			for (Object url : order.getJSONArray("authorizations")) {
				String status = resources.get(url.toString().replace(base, "")).getString("status");
				if (!status.equals("valid")) {
					order.put("status", status.equals("invalid") ? "invalid" : "pending");
					return;
				}
			}
			order.put("status", "ready");
		}
	}

	private void finalize(JSONObject order, String certificatePath, String request) throws Exception {
		readiness(order);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(decode(request));
		Set<String> names = new TreeSet<>(), ordered = new TreeSet<>();
		GeneralNames san = csr.getRequestedExtensions() == null ? null : GeneralNames.fromExtensions(csr.getRequestedExtensions(), Extension.subjectAlternativeName);
		for (GeneralName name : san == null ? new GeneralName[0] : san.getNames()) {
			names.add(name.getName().toString());
		}
		order.getJSONArray("identifiers").forEach(identifier -> ordered.add(((JSONObject)identifier).getString("value")));
		if (!order.getString("status").equals("ready")) {
			throw new Problem(403, "orderNotReady", "The order is " + order.getString("status"));
		} else if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())) || !names.equals(ordered)) {
			throw new Problem(400, "badCSR", "The CSR of " + names + " is not signed, or not of the order's names " + ordered);
		}
		X509Certificate certificate = certificate(new X500Name("CN=" + names.iterator().next()), csr.getSubjectPublicKeyInfo(), validityDays,
			new GeneralNames(names.stream().map(name -> new GeneralName(GeneralName.dNSName, name)).toArray(GeneralName[]::new)));
		issued.add(certificate);
		chains.put(certificatePath, pem(certificate) + pem(caCertificate));
		order.put("status", "valid").put("certificate", base + certificatePath);
	}

	/** A certificate signed by the CA's key, the CA's own without names */
	private X509Certificate certificate(X500Name subject, SubjectPublicKeyInfo key, int days, GeneralNames names) throws Exception {
		Instant now = Instant.now();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(names == null ? subject : X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
			new BigInteger(64, random), Date.from(now.minus(1, ChronoUnit.MINUTES)), Date.from(now.plus(days, ChronoUnit.DAYS)), subject, key)
			.addExtension(Extension.basicConstraints, true, new BasicConstraints(names == null));
		if (names != null) {
			builder.addExtension(Extension.subjectAlternativeName, false, names);
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	private static String pem(X509Certificate certificate) throws Exception {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
	}

	/** RFC 7638 thumbprint of an RSA JWK, as in the key authorization of a challenge */
	private static String thumbprint(JSONObject jwk) {
		try {
			String canonical = "{\"e\":\"" + jwk.getString("e") + "\",\"kty\":\"RSA\",\"n\":\"" + jwk.getString("n") + "\"}";
			return encode(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String random(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return encode(bytes);
	}

	private static String encode(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static byte[] decode(String base64url) {
		return Base64.getUrlDecoder().decode(base64url);
	}

	private static JSONObject problem(String type, String detail, int status) {
		return new JSONObject().put("type", "urn:ietf:params:acme:error:" + type).put("detail", detail).put("status", status);
	}

	private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
		reply(exchange, status, status < 300 ? "application/json" : "application/problem+json", json.toString());
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@SuppressWarnings("serial")
	private static final class Problem extends Exception {
		final int status;
		final String type;

		Problem(int status, String type, String detail) {
			super(detail);
			this.status = status;
			this.type = type;
		}
	}
}
