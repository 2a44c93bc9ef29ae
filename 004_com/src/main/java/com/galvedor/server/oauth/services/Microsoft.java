/*
 * Signs a user in through the Microsoft identity platform with OAuth 2 and reads the profile from
 * Microsoft Graph. The constructor picks the common or a tenant-specific end point for the
 * scribejava service. getUserProfileInfo signs a GET of /me. parseProfile maps the names, mail and
 * preferred language from that response. It also makes a second signed request for the photo,
 * using the same service and token. Job title and phone numbers are attached as extra details on
 * the UserProfileInfo.
 */
package com.galvedor.server.oauth.services;

import com.github.scribejava.apis.MicrosoftAzureActiveDirectory20Api;
import com.github.scribejava.core.builder.ScopeBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;
import com.galvedor.user.ProfilePictureInfo;
import com.galvedor.user.UserProfileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Microsoft extends AbstractOAuthService {
	public final static String SCOPE_user_read = "User.Read";
	public final static String SCOPE_openid = "openid";
	
	private static final String[] defaultScopes = {SCOPE_user_read, SCOPE_openid};

	/**
	 * Validation covers appID, appSecret and scopes but not the tenant; the creator builds one
	 * Microsoft per session with these values.
	 */
	public static IServiceCreator<Microsoft> initialize(String tenant, String appID, String appSecret, String... scopes) {
		validate(appID, appSecret, scopes);

		return s -> new Microsoft(s, tenant, appID, appSecret, scopes);
	}
	
	/**
	 * A null, empty or common tenant (any case) uses the library's shared multi-tenant instance;
	 * any other value builds a tenant-specific API through custom(tenant).
	 */
	public Microsoft(OAuthSession session, String tenant, String appID, String appSecret, String... scopes) {
		super(session,
				createServiceBuilder(appID, appSecret)
					.defaultScope(new ScopeBuilder(scopes == null || scopes.length == 0 ? defaultScopes : scopes))
					.callback(session.getCallbackURL())
					.build(tenant == null || tenant.isEmpty() || tenant.equalsIgnoreCase("common") ? MicrosoftAzureActiveDirectory20Api.instance() : MicrosoftAzureActiveDirectory20Api.custom(tenant))
		);
	}
	
	@Override
	public AuthenticationProvider getAuthenticationProvider() { return AuthenticationProvider.Microsoft; }
	
	@Override
	public Size getApproximateSize() { return new Size(750, 550); }
	
	@Override
	public String getLogoutURL() { return null; }
	
	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException {
		// Substring test on the joined scopes: User.Read is in the defaults, and custom scopes
		// without it stop the call before a token is requested.
		if (!service2.getDefaultScope().contains(SCOPE_user_read))
			throw new IllegalStateException("No '"+SCOPE_user_read+"' requested in the scopes");

		OAuth2AccessToken accessToken = getAccessToken2();
			
		OAuthRequest request = new OAuthRequest(Verb.GET, "https://graph.microsoft.com/v1.0/me");
		request.addHeader("Accept-Language", "en-US");
			
		service2.signRequest(accessToken, request);
				
		try (Response response = service2.execute(request)) {
			int code = response.getCode();
			
			if (code != 200) {
				String msg = "Failed retrieving profile, HTTP response "+code+": "+response.getMessage();

				ILog.WARNING(getClass(), msg);
				
				throw new IOException(msg);
			}
				
			String body = response.getBody();
				
			// The service and token are passed along because parseProfile makes its own signed
			// request for the photo.
			UserProfileInfo profile = parseProfile(body, service2, accessToken);
				
			if (profile == null)
				throw new IOException("Failed parsing body JSON response: "+body);
				
			return profile;
		}
	}
	
	/**
	 * Returns null only when id is missing; the photo request and the extra details never make it
	 * fail. Malformed JSON throws from the constructor call before the try.
	 */
	private UserProfileInfo parseProfile(String body, OAuth20Service service, OAuth2AccessToken accessToken) {
		JSONObject obj = new JSONObject(new JSONTokener(body));
		
		System.out.println("JSON body profile response:\n"+obj.toString(2));
		
		try {
			String id = obj.getString("id");
			String namePrefix = null;
			String name = obj.optString("displayName", null);
			String nameFirst = obj.optString("givenName", null);
			String nameMiddle = null;
			String nameLast = obj.optString("surname", null);
			String emailAddress = obj.optString("mail", null);
			// null when userPrincipalName is absent; otherwise true only when mail equals it, so a
			// missing mail (null) against a present userPrincipalName gives false.
			Boolean emailVerified = obj.has("userPrincipalName") ? Objects.equals(emailAddress, obj.optString("userPrincipalName")) : null;
			String nameSuffix = null;
			String locale = obj.optString("preferredLanguage", null);
			
			ProfilePictureInfo[] pictures = null;
			
			// The photo request is signed with the same token as the profile call.
			OAuthRequest request = new OAuthRequest(Verb.GET, "https://graph.microsoft.com/v1.0/me/photo/$value");
			service.signRequest(accessToken, request);

			// Any failure, whether network, status or stream, is swallowed here, so a user without
			// a photo still gets a profile with pictures left null.
			try (Response response = service.execute(request)) {
				int code = response.getCode();

				if (code == 200) {
					String type = response.getHeader("content-type");

					// Only a 200 response whose content-type starts with image/ is kept; the
					// response is closed when this block ends, right after ProfilePictureInfo
					// receives its stream.
					if (type != null && type.startsWith("image/")) {
						InputStream is = response.getStream();

						ProfilePictureInfo pictureInfo = new ProfilePictureInfo(is, type);
						pictures = new ProfilePictureInfo[] {pictureInfo};
					}
				}
			}
			catch (Throwable t) {
				// the profile picture is optional
			}
			
			UserProfileInfo profileInfo = new UserProfileInfo(id, namePrefix, name, nameFirst, nameMiddle, nameLast, emailAddress, emailVerified, nameSuffix, locale, pictures);

			String jobTitle = obj.optString("jobTitle", null);
			if (jobTitle != null && !jobTitle.isEmpty())
				profileInfo.addDetail("IZS-JobTitle", jobTitle);

			// Without a default, optString returns an empty string when the key is absent, which
			// the isEmpty test then skips.
			String mobilePhone = obj.optString("mobilePhone");
			if (mobilePhone != null && !mobilePhone.isEmpty())
				profileInfo.addDetail("IZS-HomeMobile", mobilePhone);

			JSONArray businessPhones = obj.optJSONArray("businessPhones");
			if (businessPhones != null) {
				int size = businessPhones.length();

				if (size > 0) {
					// index counts only non-empty numbers: the first becomes IZS-WorkPhone, the
					// second IZS-WorkPhone-2, the third IZS-WorkPhone-3, and empty entries consume
					// no number.
					for (int i = 0, index = 0; i < size; ++i) {
						String phone = businessPhones.getString(i);

						if (phone != null && !phone.isEmpty()) {
							String key = "IZS-WorkPhone";
							if (index++ > 0)
								key += "-" + index;

							profileInfo.addDetail(key, phone);
						}
					}
				}
			}
			
			return profileInfo;
		} 
		catch (JSONException e) {
			ILog.SEVERE(getClass(), "Failed parsing profile response from JSON body: "+e.getMessage()+"\n"+obj.toString(2));
			
			return null;
		} 
	}
}
