package com.galvedor.server.oauth;

import com.galvedor.ILog;
import com.galvedor.comm.oauth.IOAuthCallbackProvider;
import com.galvedor.server.ServerShell;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes the OAuth callbacks of the authentication providers to the {@link OAuthSession}s that started the
 * authentications. The callback URL is the external base URL of the web server followed by {@link #CALLBACK_PATH};
 * an OAuth 2.0 session is found by its <code>state</code> parameter, an OAuth 1.0a session by its
 * <code>oauth_token</code>.
 */
public final class OAuthEngine {

	/**
	 * The path of the callback URL, relative to the web server root.
	 */
	public static final String CALLBACK_PATH = "/iizi/oauth/callback";

	private static volatile OAuthEngine currentInstance;

	/**
	 * Creates the engine of the web server, replacing the previous one.
	 *
	 * @param externalBaseURL the external base URL of the web server, e.g. <code>https://host/</code>
	 */
	public static void initializeNewInstance(String externalBaseURL) {
		final OAuthEngine previous = currentInstance;
		currentInstance = new OAuthEngine(externalBaseURL);
		if (previous != null) {
			for (final OAuthSession session : previous.sessions.values()) {
				session.dispose();
			}
		}
	}

	/**
	 * @return the engine of the web server, or null before the web server is started
	 */
	public static OAuthEngine getCurrentInstance() {
		return currentInstance;
	}

	/**
	 * Checks whether a request path is the OAuth callback path.
	 *
	 * @param target the request path
	 * @return true for the callback path
	 */
	public static boolean isAuthenticationCallbackURL(String target) {
		return CALLBACK_PATH.equals(target);
	}

	private final String externalBaseURL;
	private final ConcurrentHashMap<String, OAuthSession> sessions = new ConcurrentHashMap<>();

	private OAuthEngine(String externalBaseURL) {
		this.externalBaseURL = externalBaseURL.endsWith("/") ? externalBaseURL : externalBaseURL + '/';
	}

	/**
	 * @return the external base URL of the web server, ending with '/'
	 */
	public String getExternalBaseURL() {
		return externalBaseURL;
	}

	/**
	 * Gets the callback URL the providers redirect to after an authentication of an application session. The URL is
	 * the same for all sessions, as the providers require it to be registered; the session is identified by the state
	 * or token of the request.
	 *
	 * @param appSessionGyro the application session, or null for the Designer
	 * @return the callback URL
	 */
	public String getCallbackURL(AppSessionGyro appSessionGyro) {
		return externalBaseURL + CALLBACK_PATH.substring(1);
	}

	/**
	 * Registers a session that starts an authentication, to receive its callback, and has its display open the
	 * authorization page.
	 *
	 * @param session the session
	 * @param authorizationURL the authorization URL the user is sent to
	 * @param callbackProvider the provider displaying the authorization page
	 */
	void startAuthentication(OAuthSession session, String authorizationURL, IOAuthCallbackProvider callbackProvider) {
		sessions.put(session.isOAuth2() ? session.getState() : session.getOAuth1Token(), session);
		ILog.FINE(getClass(), "OAuth authentication started with " + session.getService().getServiceName() + ": " + authorizationURL,
			"Callback provider = " + callbackProvider);
		callbackProvider.open(authorizationURL);
	}

	/**
	 * Removes a completed or disposed session.
	 *
	 * @param session the session
	 */
	void removeSession(OAuthSession session) {
		sessions.values().remove(session);
	}

	/**
	 * Processes a request of the callback path: passes the callback to the session that started the authentication
	 * and replies with a page closing the authentication window.
	 *
	 * @param target the request path
	 * @param request the request
	 * @param response the response
	 * @return false when the request is not an OAuth callback
	 * @throws IOException on I/O error
	 */
	public boolean processAuthenticationCallbackURL(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!isAuthenticationCallbackURL(target)) {
			return false;
		}
		final String queryString = request.getQueryString();
		final ClientParams query = new ClientParams(ServerShell.getInstance(), queryString != null ? queryString : "", false);
		String key = query.getParameterValue("state");
		if (key == null) {
			key = query.getParameterValue("oauth_token");
		}
		final OAuthSession session = key != null ? sessions.remove(key) : null;
		if (session == null) {
			ILog.WARNING(getClass(), "OAuth callback for an unknown or completed authentication", "Query = " + queryString);
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Authentication session not found");
			return true;
		}
		session.handleCallback(query, request);
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><script>window.close();</script></body></html>");
		return true;
	}
}
