/*
 * Signs a user in through Facebook with OAuth 2 and reads their profile from the Graph API.
 * initialize checks the credentials once and returns a creator that builds one instance per
 * OAuthSession. The constructor sets up the scribejava service with the session's callback and
 * with the requested or default scopes. All instances share one FacebookApi for Graph version
 * 10.0. After the OAuth exchange, getUserProfileInfo signs a GET of /me with the access token, and
 * parseProfile maps the JSON body to a UserProfileInfo.
 */
package com.galvedor.server.oauth.services;

import com.github.scribejava.apis.FacebookApi;
import com.github.scribejava.core.builder.ScopeBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;
import com.galvedor.user.UserProfileInfo;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Facebook extends AbstractOAuthService {
	public final static String SCOPE_public_profile = "public_profile";
	public final static String SCOPE_email = "email";
	private static final String[] defaultScopes = {SCOPE_public_profile, SCOPE_email};
	
	/**
	 * Shared by every Facebook instance; null until the first call to buildAuthorizationUrl, then
	 * kept for the life of the class.
	 */
	private static FacebookApi cachedApi;
	
	/**
	 * Returns the FacebookApi for Graph version 10.0, creating it on first use and returning the
	 * same object afterwards; the version must stay in step with the v10.0 path in
	 * getUserProfileInfo's request URL.
	 */
	private static FacebookApi buildAuthorizationUrl() {
		// XXX be careful with this impl, caches and reuses an instance

	    FacebookApi api = cachedApi;
	    if (api == null) {
	        // Double-check idiom for lazy initialization.
	        synchronized ("10.0") {
	            api = cachedApi;
		        if (api == null)
		        	cachedApi = api = FacebookApi.customVersion("10.0");
	        }
	    }

	    return api;
	}

	/**
	 * Credentials and scopes are validated once here, not per session; the returned creator builds
	 * a new Facebook for each OAuthSession it receives, reusing the same appID, appSecret and
	 * scopes.
	 */
	public static IServiceCreator<Facebook> initialize(String appID, String appSecret, String... scopes) {
		validate(appID, appSecret, scopes);

		return s -> new Facebook(s, appID, appSecret, scopes);
	}

	/**
	 * A null or empty scopes array falls back to public_profile plus email.
	 */
	public Facebook(OAuthSession session, String appID, String appSecret, String... scopes) {
		super(session,
				createServiceBuilder(appID, appSecret)
					.defaultScope(new ScopeBuilder(scopes == null || scopes.length == 0 ? defaultScopes : scopes))
					.callback(session.getCallbackURL())
					.build(buildAuthorizationUrl()));
	}
	
	@Override
	public AuthenticationProvider getAuthenticationProvider() { return AuthenticationProvider.Facebook; }
	
	@Override
	public Size getApproximateSize() { return new Size(750, 550); }

	
	@Override
	public String getLogoutURL() { return null; }

	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException {
		// This is a substring test on the joined scope string, so reading the profile needs
		// public_profile among the given or default scopes; without it the call fails before any
		// network request.
		if (!service2.getDefaultScope().contains(SCOPE_public_profile))
			throw new IllegalStateException("No 'public_profile' requested in the scopes");

		OAuth2AccessToken accessToken = getAccessToken2();
			
		OAuthRequest request = new OAuthRequest(Verb.GET, "https://graph.facebook.com/v10.0/me");
		request.addHeader("Accept-Language", "en-US");
			
		service2.signRequest(accessToken, request);
				
		// The response is closed on every path out of this block; any status other than 200 is
		// logged and thrown as IOException, and a body that parseProfile cannot map also becomes
		// an IOException carrying the raw body.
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
		// A body that is not a JSON object throws JSONException here, outside the try below, so it
		// reaches the caller unchanged instead of becoming a null result.
		JSONObject obj = new JSONObject(new JSONTokener(body));
		
		System.out.println("JSON body profile response:\n"+obj.toString(2));
		
		try {
			// Only the id is required: a missing sub key throws and makes the method return null,
			// while each optional field is simply null when absent.
			String id = obj.getString("sub");
			String namePrefix = null;
			String name = obj.optString("name", null);
			String nameFirst = obj.optString("given_name", null);
			String nameMiddle = null;
			String nameLast = obj.optString("family_name", null);
			String emailAddress = obj.optString("email", null);
			// Three-valued: null when the key is absent, otherwise the value, with optBoolean
			// giving false for anything that is not a boolean.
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
