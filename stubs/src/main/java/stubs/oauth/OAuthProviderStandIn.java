/*
 * A local stand-in for an OAuth 2.0 sign-in service (Google's authorization, token and user-info end points), for
 * tests and runs on a machine without internet. A sign-in service is not rebuilt: it is not Google's code, and it
 * only answers the calls that the framework's Google service (com.galvedor.server.oauth.services.Google, through
 * scribejava) makes after the user's browser comes back with a code: the token request and the user-info request,
 * for the user it is given.
 */
package stubs.oauth;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 with the paths of Google's OAuth 2.0 service under its base URL:
 * <ul>
 * <li>{@link #signIn(String, JSONObject)}: what the user does on the authorization page, for a client: it gives the
 * code that the service sends to the callback URL;</li>
 * <li><code>POST {base}/token</code> (form <code>grant_type=authorization_code&amp;code=C&amp;redirect_uri=R</code>,
 * the client's credentials in the form or in Basic authentication): the access token of the code, once;
 * <code>400 {"error":"invalid_grant"}</code> for another code, <code>401 {"error":"invalid_client"}</code> for another
 * client;</li>
 * <li><code>GET {base}/oauth2/v3/userinfo</code> with <code>Authorization: Bearer T</code>: the profile of the user of
 * the token; <code>401</code> for another token.</li>
 * </ul>
 * The setting <code>iizi.googleoauth.url</code> points the framework's Google service at {@link #getBaseURL()}.
 */
public class OAuthProviderStandIn {

	private final String clientID;
	private final String clientSecret;
	private final Map<String, JSONObject> profilesByCode = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> profilesByToken = new ConcurrentHashMap<>();
	private HttpServer server;

	/**
	 * @param clientID the only client accepted
	 * @param clientSecret its secret
	 */
	public OAuthProviderStandIn(String clientID, String clientSecret) {
		this.clientID = clientID;
		this.clientSecret = clientSecret;
	}

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port the port, 0 for any free port
	 * @return this
	 * @throws IOException if the port cannot be bound
	 */
	public synchronized OAuthProviderStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/token", this::token);
		server.createContext("/oauth2/v3/userinfo", this::userInfo);
		server.start();
		return this;
	}

	/** Stops the server at once. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** @return the base URL of the service, e.g. <code>http://127.0.0.1:40123</code> */
	public synchronized String getBaseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * The user signs in on the authorization page of the client and agrees.
	 *
	 * @param client the client ID of the authorization request
	 * @param profile the user's profile (<code>sub</code>, <code>name</code>, <code>email</code>, ...)
	 * @return the code the service gives the callback URL; null for an unknown client
	 */
	public String signIn(String client, JSONObject profile) {
		if (!clientID.equals(client)) {
			return null;
		}
		String code = UUID.randomUUID().toString();
		profilesByCode.put(code, profile);
		return code;
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String basic = exchange.getRequestHeaders().getFirst("Authorization");
		String client = basic != null && basic.startsWith("Basic ")
			? new String(java.util.Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8)
			: form.get("client_id") + ':' + form.get("client_secret");
		if (!client.equals(clientID + ':' + clientSecret)) {
			reply(exchange, 401, new JSONObject().put("error", "invalid_client"));
			return;
		}
		JSONObject profile = "authorization_code".equals(form.get("grant_type")) ? profilesByCode.remove(String.valueOf(form.get("code"))) : null;
		if (profile == null) {
			reply(exchange, 400, new JSONObject().put("error", "invalid_grant"));
			return;
		}
		String token = UUID.randomUUID().toString();
		profilesByToken.put(token, profile);
		reply(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
	}

	private void userInfo(HttpExchange exchange) throws IOException {
		String bearer = exchange.getRequestHeaders().getFirst("Authorization");
		JSONObject profile = bearer != null && bearer.startsWith("Bearer ") ? profilesByToken.get(bearer.substring(7)) : null;
		if (profile == null) {
			reply(exchange, 401, new JSONObject().put("error", "invalid_token"));
			return;
		}
		reply(exchange, 200, profile);
	}

	private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
