/*
 * Signs a user in through LinkedIn with OAuth 2 and assembles their profile from two API v2 calls.
 * initialize validates the credentials and returns a per-session creator. getUserProfileInfo first
 * asks for the email address, only when r_emailaddress is among the scopes, and tolerates that
 * call failing. It then requests the lite profile, which must succeed. parseProfile combines the
 * email from the first call with the id, names, locale and public picture variants of the second.
 */
package com.galvedor.server.oauth.services;

import com.github.scribejava.apis.LinkedInApi20;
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
import com.galvedor.user.ProfilePictureInfo;
import com.galvedor.user.UserProfileInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LinkedIn extends AbstractOAuthService {
	public final static String SCOPE_r_liteprofile  = "r_liteprofile";
	public final static String SCOPE_r_emailaddress = "r_emailaddress";
	
	/**
	 * Used when no scopes, or an empty array, are passed to the constructor.
	 */
	public final static String[] DEFAULT_SCOPES = {SCOPE_r_liteprofile, SCOPE_r_emailaddress};

	/**
	 * Runs validate once and returns a creator that makes one LinkedIn per OAuthSession with these
	 * credentials and scopes.
	 */
	public static IServiceCreator<LinkedIn> initialize(String apiKey, String apiSecret, String... scopes) {
		validate(apiKey, apiSecret, scopes);

		return s -> new LinkedIn(s, apiKey, apiSecret, scopes);
	}

	public LinkedIn(OAuthSession session, String apiKey, String apiSecret, String... scopes) {
		super(session,
				createServiceBuilder(apiKey, apiSecret)
					.defaultScope(new ScopeBuilder(scopes == null || scopes.length == 0 ? DEFAULT_SCOPES : scopes))
					.callback(session.getCallbackURL())
					.build(LinkedInApi20.instance()));
	}

	@Override
	public AuthenticationProvider getAuthenticationProvider() { return AuthenticationProvider.LinkedIn; }
	
	@Override
	public Size getApproximateSize() { return new Size(750, 550); }
	
	@Override
	public String getLogoutURL() { return "https://www.linkedin.com/m/logout/"; }

	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException {
		String scopes = service2.getDefaultScope();
		
		// A plain substring test: with the defaults the joined scope string contains
		// r_liteprofile, which includes profile, so it passes; any scope string lacking that
		// substring fails before any request is made.
		if (!scopes.contains("profile"))
			throw new IllegalStateException("No profile requested in the scopes");
		
		String emailAddress = null;
		
		// The email is optional: the request is made only when r_emailaddress was requested, and
		// on any failure below emailAddress stays null and the profile is still fetched.
		if (scopes.contains(SCOPE_r_emailaddress)) {
			OAuth2AccessToken accessToken = getAccessToken2();
				
			OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.linkedin.com/v2/emailAddress?q=members&projection=(elements*(handle~))");
			request.addHeader("x-li-format", "json");
			request.setCharset("utf-8");
			request.addHeader("Accept-Language", "en-US");
			
			service2.signRequest(accessToken, request);

			String body = null;
			try (Response response = service2.execute(request)) {
				int code = response.getCode();
				
				System.out.println(code);
				
				// Unlike the profile call, a non-200 status here is only logged and does not
				// throw.
				if (code != 200) {
					String msg = "Failed retrieving LinkedIn '"+SCOPE_r_emailaddress+"', HTTP response "+code+": "+response.getMessage();
	
					ILog.WARNING(getClass(), msg);
				}
				else {
					body = response.getBody();
					
					emailAddress = parseEmailAddress(body);
				}
			}
			catch (JSONException e) {
				// JSONException can come from parseEmailAddress when the body is not a JSON
				// object; it is logged with the body and swallowed, leaving the email null.
				ILog.SEVERE(getClass(), "Failed parsing '"+SCOPE_r_emailaddress+"' request body: "+e.getMessage()+": "+body, e);
			}
		}
		
		// A separate token lookup, since the one above exists only inside the email branch.
		OAuth2AccessToken accessToken = getAccessToken2();
			
		OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.linkedin.com/v2/me?projection=(id,firstName,lastName,localizedFirstName,localizedLastName,profilePicture(displayImage~digitalmediaAsset:playableStreams))");
		request.addHeader("x-li-format", "json");
		request.setCharset("utf-8");
		request.addHeader("Accept-Language", "en-US");
			
		service2.signRequest(accessToken, request);
				
		// The profile call is required: a status other than 200 throws IOException, as does a body
		// that parseProfile cannot map.
		try (Response response = service2.execute(request)) {
			int code = response.getCode();
			
			if (code != 200) {
				String msg = "Failed retrieving LinkedIn '"+SCOPE_r_liteprofile+"', HTTP response "+code+": "+response.getMessage();

				ILog.WARNING(getClass(), msg);
				
				throw new IOException(msg);
			}
			
			String body = response.getBody();
			
			UserProfileInfo profile = parseProfile(body, emailAddress);
				
			if (profile == null)
				throw new IOException("Failed parsing body JSON response: "+body);
				
			return profile;
		}
	}
	
	/**
	 * Returns the email of the first entry in elements, or null after logging when any step of the
	 * path is missing; a body that is not a JSON object throws before the try.
	 */
	private String parseEmailAddress(String body) {
		JSONObject obj = new JSONObject(new JSONTokener(body));
		
		try {
			JSONArray elements = obj.getJSONArray("elements");
			
			// Only the first element is read; any further handles are ignored.
			String email = elements.getJSONObject(0).getJSONObject("handle~").getString("emailAddress");

			return email;
		} 
		catch (JSONException e) {
			ILog.SEVERE(getClass(), "Failed parsing '"+SCOPE_r_emailaddress+"' response from JSON body: "+e.getMessage()+"\n"+obj.toString(2));
			
			return null;
		}
	}
	
	/**
	 * Builds the profile from the /v2/me body plus the email fetched earlier, which may be null.
	 * The id is required and anything missing beyond it yields null fields. Country and language
	 * come from one name's preferredLocale. Pictures are kept only when at least one usable public
	 * variant is found.
	 */
	private UserProfileInfo parseProfile(String body, String emailAddress) {
		JSONObject obj = new JSONObject(new JSONTokener(body));
		
		try {
			String id = obj.getString("id");
			String namePrefix = null;
			String name = null;
			String nameFirst = obj.optString("localizedFirstName", null);
			String nameMiddle = null;
			String nameLast = obj.optString("localizedLastName", null);
			String country = null;
			String language = null;
			
			ProfilePictureInfo[] pictures = null;
			
			JSONObject lastNameObj = obj.optJSONObject("lastName");
			// firstName is consulted only when lastName is absent, so the locale is taken from
			// lastName whenever it exists.
			JSONObject firstNameObj = lastNameObj != null ? null : obj.optJSONObject("firstName");
			
			// Either object may lack preferredLocale, in which case country and language stay
			// null.
			if (lastNameObj != null || firstNameObj != null) {
				JSONObject parentObj = lastNameObj != null ? lastNameObj : firstNameObj;
				
				JSONObject preferredLocaleObj = parentObj.optJSONObject("preferredLocale");
				
				if (preferredLocaleObj != null) {
					country = preferredLocaleObj.optString("country", null);
					language = preferredLocaleObj.optString("language", null);
				}
			}
			
			Boolean emailAddressVerified = null;

			// Each step down profilePicture, displayImage~ and elements is optional; a missing
			// level leaves pictures null.
			JSONObject profilePictureRoot = obj.optJSONObject("profilePicture");
			
			if (profilePictureRoot != null) {
				 JSONObject displayImageObj = profilePictureRoot.optJSONObject("displayImage~");

				 if (displayImageObj != null) {
					 JSONArray elements = displayImageObj.optJSONArray("elements");

					 if (elements != null) {
						 ArrayList<ProfilePictureInfo> list = new ArrayList<>();
						 
						 for (int i = 0, len = elements.length(); i < len; ++i) {
							 JSONObject elem = elements.optJSONObject(i);

							 if (elem != null) {
								 JSONArray identifiersElem = elem.optJSONArray("identifiers");
								 JSONObject dataElem = elem.optJSONObject("data");

								 // Elements without identifiers or data are skipped, as are those
								 // whose authorizationMethod is not PUBLIC, including a missing
								 // one, which optString turns into an empty string.
								 if (identifiersElem == null || dataElem == null)
									 continue;

								 // only publicly accessible pictures are used
								 if (!"PUBLIC".equals(elem.optString("authorizationMethod")))
									 continue;
									 
								 
								 // -1 marks an unknown size and is kept when the StillImage or its
								 // storageSize is absent, or when width or height is missing.
								 int storageWidth = -1;
								 int storageHeight = -1;

								 JSONObject stillImageElem = dataElem.optJSONObject("com.linkedin.digitalmedia.mediaartifact.StillImage");

								 if (stillImageElem != null) {
									 JSONObject storageSizeElem = stillImageElem.optJSONObject("storageSize");

									 if (storageSizeElem != null) {
										 storageWidth = storageSizeElem.optInt("width", -1);
										 storageHeight = storageSizeElem.optInt("height", -1);
									 }
								 }

								 // Every identifier of an element becomes its own
								 // ProfilePictureInfo sharing that element's size; for example,
								 // one 100x100 element with two identifiers adds two entries, both
								 // 100x100.
								 for (int j = 0, len2 = identifiersElem.length(); j < len2; ++j) {
									 JSONObject identifierElem = identifiersElem.optJSONObject(j);

									 if (identifierElem == null)
										 continue;

									 String url = identifierElem.optString("identifier", null);
									 String type = identifierElem.optString("mediaType", null);

									 if (url == null || type == null)
										 continue;

									 // A URL the constructor rejects is logged and skipped,
									 // without dropping the other variants.
									 try {
										 ProfilePictureInfo pictureInfo = new ProfilePictureInfo(url, type, storageWidth, storageHeight);
										 list.add(pictureInfo);
									 } 
									 catch (MalformedURLException | URISyntaxException e) {
										 ILog.SEVERE(getClass(), "Failed adding ProfilePictureInfo, url = "+url+": "+e.getMessage());
									 }
								 }
							 }
						 }

						 // An empty list leaves pictures null rather than a zero-length array.
						 int len = list.size();
						 
						 if (len > 0)
							pictures = list.toArray(new ProfilePictureInfo[len]);
					 }
				 }
			}

			return new UserProfileInfo(id, namePrefix, name, nameFirst, nameMiddle, nameLast, emailAddress, emailAddressVerified, country, language, pictures);
		} 
		catch (JSONException e) {
			ILog.SEVERE(getClass(), "Failed parsing '"+SCOPE_r_liteprofile+"' response from JSON body: "+e.getMessage()+"\n"+obj.toString(2));
			
			return null;
		}
	}
}
