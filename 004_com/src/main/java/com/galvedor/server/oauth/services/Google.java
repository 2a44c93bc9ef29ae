/*
 * Signs a user in through Google with OAuth 2 and fetches their OpenID-style user info. One Google
 * instance is made per OAuthSession by the creator that initialize returns. The googleoauth.url
 * setting is read in two places, and both must point at the same server. api() reads it to choose
 * the authorization and token end points. getUserProfileInfo reads it to build the user-info URL.
 * The signed response body is mapped to a UserProfileInfo by parseProfile, and a missing setting
 * means Google's own hosts are used throughout.
 */
package com.galvedor.server.oauth.services;

import com.github.scribejava.apis.GoogleApi20;
import com.github.scribejava.core.builder.ScopeBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.SystemConfig;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;
import com.galvedor.user.UserProfileInfo;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Google extends AbstractOAuthService {
	public final static String SCOPE_profile = "profile";
	public final static String SCOPE_email = "email";
	
	private static final String[] defaultScopes = {SCOPE_profile, SCOPE_email};

	/**
	 * Key of the {@link SystemConfig} setting (system property <code>iizi.googleoauth.url</code>) giving the base URL
	 * of the OAuth service, e.g. a local stand-in: the authorization, token and user-info end points are then under
	 * it, with Google's paths. When it is not set, the service is Google's.
	 */
	public static final String GOOGLE_OAUTH_URL_SETTING = "googleoauth.url";

	private static GoogleApi20 api() {
		final String base = SystemConfig.getSetting(GOOGLE_OAUTH_URL_SETTING);
		// The base is captured in a final local, so each returned object keeps the value read at
		// this call even if the setting changes later.
		return base == null ? GoogleApi20.instance() : new GoogleApi20() {
			@Override
			public String getAccessTokenEndpoint() { return base + "/token"; }

			@Override
			protected String getAuthorizationBaseUrl() { return base + "/o/oauth2/v2/auth"; }
		};
	}

	/**
	 * Validation happens once, when the creator is made; every session the creator later receives
	 * gets its own Google built with these same credentials and scopes.
	 */
	public static IServiceCreator<Google> initialize(String apiKey, String apiSecret, String... scopes) {
		validate(apiKey, apiSecret, scopes);

		return s -> new Google(s, apiKey, apiSecret, scopes);
	}
	
	/**
	 * api() runs per instance, so a changed googleoauth.url setting applies to sessions created
	 * after the change; null or empty scopes fall back to profile plus email.
	 */
	public Google(OAuthSession session, String apiKey, String apiSecret, String... scopes) {
		super(session,
				createServiceBuilder(apiKey, apiSecret)
					.callback(session.getCallbackURL())
					.defaultScope(new ScopeBuilder(scopes == null || scopes.length == 0 ? defaultScopes : scopes))
					.build(api()));
	}

	@Override
	public AuthenticationProvider getAuthenticationProvider() { return AuthenticationProvider.Google; }
	
	@Override
	public Size getApproximateSize() { return new Size(750, 550); }
	
	@Override
	public String getLogoutURL() { return null; }

	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException {
		// Substring check on the joined default scope: with the default scopes it passes because
		// profile is listed; with custom scopes that lack it, the method stops before fetching a
		// token.
		if (!service2.getDefaultScope().contains(SCOPE_profile))
			throw new IllegalStateException("No profile requested in the scopes");

		OAuth2AccessToken accessToken = getAccessToken2();
			
		OAuthRequest request = new OAuthRequest(Verb.GET, SystemConfig.getSetting(GOOGLE_OAUTH_URL_SETTING, "https://www.googleapis.com") + "/oauth2/v3/userinfo");
		request.addHeader("Accept-Language", "en-US");
			
		service2.signRequest(accessToken, request);
				
		// Only status 200 yields a profile; other codes are logged and thrown as IOException, and
		// a null from parseProfile is reported with the raw body so the failure can be diagnosed.
		try (Response response = service2.execute(request)) {
			int code = response.getCode();
			
			if (code != 200) {
				String msg = "Failed retrieving profile, HTTP response "+code+": "+response.getMessage();

				ILog.WARNING(getClass(), msg);
				
				throw new IOException(msg);
			}
				
			String body = response.getBody();
				
			UserProfileInfo profile = parseProfile(body);
				
			if (profile == null)
				throw new IOException("Failed parsing body JSON response: "+body);
				
			return profile;
		}
	}
	
	private UserProfileInfo parseProfile(String body) {
		// Parsing the body into a JSONObject happens before the try, so malformed JSON surfaces as
		// a JSONException to the caller rather than as a null return.
		JSONObject obj = new JSONObject(new JSONTokener(body));
		
		System.out.println("JSON body profile response:\n"+obj.toString(2));
		
		try {
			// sub is the only mandatory key; its absence throws JSONException, which the catch
			// turns into null, while the remaining fields default to null.
			String id = obj.getString("sub");
			String namePrefix = null;
			String name = obj.optString("name", null);
			String nameFirst = obj.optString("given_name", null);
			String nameMiddle = null;
			String nameLast = obj.optString("family_name", null);
			String emailAddress = obj.optString("email", null);
			// null when email_verified is missing; when present, optBoolean yields the boolean or
			// false if the value cannot be read as one.
			Boolean emailVerified = obj.has("email_verified") ? obj.optBoolean("email_verified") : null;
			String nameSuffix = null;
			String locale = obj.optString("locale", null);
			
			return new UserProfileInfo(id, namePrefix, name, nameFirst, nameMiddle, nameLast, emailAddress, emailVerified, nameSuffix, locale, null);
		} 
		catch (JSONException e) {
			ILog.SEVERE(getClass(), "Failed parsing profile response from JSON body: "+e.getMessage()+"\n"+obj.toString(2));
			
			return null;
		}
	}
}
