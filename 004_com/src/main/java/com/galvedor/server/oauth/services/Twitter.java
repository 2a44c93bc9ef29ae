/*
 * Builds an OAuth 1.0a service for the Twitter API and uses it to fetch the signed-in account's
 * profile. The service is built from the API key, the secret and the session's callback URL.
 * initialize checks the credentials once and returns a creator that makes one instance per
 * session. getUserProfileInfo signs a GET request with the session's access token and requires
 * HTTP 200. It then turns the JSON body into a UserProfileInfo, including up to two picture URLs
 * derived from the profile image address.
 */
package com.galvedor.server.oauth.services;

import com.github.scribejava.apis.TwitterApi;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.image.ImageType;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;
import com.galvedor.user.ProfilePictureInfo;
import com.galvedor.user.UserProfileInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Twitter extends AbstractOAuthService {
	
	/**
	 * Credentials are checked when the creator is set up, not each time a session needs a service;
	 * the returned lambda captures the key and secret for every later session.
	 */
	public static IServiceCreator<Twitter> initialize(String apiKey, String secret) {
		validate(apiKey, secret, (String[]) null);
		return (session) -> {
			return new Twitter(session, apiKey, secret);
		};
	}

	public Twitter(OAuthSession session, String apiKey, String secret) {
		// The secret and the session's callback URL are set on the builder before build, so the
		// finished service carries both for the authorization redirect and for signing.
		super(session, createServiceBuilder(apiKey, secret)
				.apiSecret(secret)
				.callback(session.getCallbackURL())
				.build(TwitterApi.instance()));
	}

	@Override
	public AuthenticationProvider getAuthenticationProvider() {
		return AuthenticationProvider.Twitter;
	}

	@Override
	public Size getApproximateSize() {
		return new Size(750, 550);
	}

	@Override
	public String getLogoutURL() {
		// No logout URL is offered for this provider, so callers get null here.
		return null;
	}

	/**
	 * Retrieves the user profile information from the remote host service.
	 * 
	 * @return The user profile information, never <code>null</code>
	 * @throws IOException If the profile cannot be retrieved or parsed
	 * @throws InterruptedException If connection was interrupted
	 * @throws ExecutionException If service request processing throws an exception
	 */
	@Override
	public UserProfileInfo getUserProfileInfo() throws IOException, InterruptedException, ExecutionException {
		// The query asks for the e-mail address and leaves out status and entities, which keeps
		// the body down to the account fields parsed below.
		OAuth1AccessToken accessToken = getAccessToken1();
		OAuthRequest profileRequest = new OAuthRequest(
				Verb.GET, "https://api.twitter.com/1.1/account/verify_credentials.json?include_email=true&skip_status=true&include_entities=false");
		service1.signRequest(accessToken, profileRequest);
		// Try-with-resources closes the response on every path, including the two IOException
		// throws.
		try (Response profileResponse = service1.execute(profileRequest)) {
			int code = profileResponse.getCode();
			// Any code other than 200 is logged and thrown, so no error body is ever parsed as a
			// profile.
			if (code != 200) {
				String msg = "Failed retrieving profile, HTTP response " + code + ": " + profileResponse.getMessage();
				ILog.WARNING(getClass(), msg);
				throw new IOException(msg);
			}
			final String body = profileResponse.getBody();
			UserProfileInfo profileInfo = parseUserProfile(body);
			// A null result means a required field such as id_str was missing; it becomes an
			// IOException that carries the raw body.
			if (profileInfo != null) {
				return profileInfo;
			}
			throw new IOException("Failed parsing body JSON response: "+body);
		}
	}
	
	private UserProfileInfo parseUserProfile(final String body) {
		JSONObject json = new JSONObject(new JSONTokener(body));
		System.out.println("JSON body profile response:\n" + json.toString(2));
		try {
			String cloudId = json.getString("id_str");
			String userName = null;
			String fullName = json.optString("name");
			String firstName = null;
			String familyName = null;
			String middleName = null;
			// A null default keeps an absent e-mail as null rather than an empty string, and the
			// verified flag can only be true when an e-mail is present.
			String eMail = json.optString("email", null);
			boolean isEmailVerified = eMail != null && json.optBoolean("verified");
			String phone = null;
			String verifiedPhone = null;
			ProfilePictureInfo[] profilePictureURLs = null;
			// A picture is built only when the account does not use the default image; otherwise
			// the picture array stays null.
			if (!json.optBoolean("default_profile_image")) {
				final String profileImageURL = json.optString("profile_image_url_https");
				if (profileImageURL != null) {
					int indexSuffixFile = profileImageURL.lastIndexOf('.');
					if (indexSuffixFile > 0) {
						int indexFilename = profileImageURL.lastIndexOf('/');
						// Both checks must pass: there must be a slash, and at least one character
						// must sit between the last slash and the last dot. For example,
						// ".../abc_normal.jpg" passes, but ".../.jpg" does not.
						if (indexFilename > 0 && indexSuffixFile > indexFilename+1) {
							ImageType imageType = ImageType.fromExtension(profileImageURL.substring(indexSuffixFile+1));
							if (imageType != null && imageType.isValidExtension) {
								String mimeType = imageType.mediaType;
								try {
									ProfilePictureInfo originalProfilePicture = new ProfilePictureInfo(profileImageURL, mimeType);
									int indexNormal = profileImageURL.lastIndexOf("_normal.");
									// "_normal" is 7 characters long, so this test holds only when
									// it sits right before the extension. For ".../abc_normal.jpg"
									// a second entry ".../abc.jpg" is added after the original.
									if (indexNormal + 7 == indexSuffixFile) {
										ProfilePictureInfo originalProfilePictureURL = new ProfilePictureInfo(
												profileImageURL.substring(0, indexNormal) +
												profileImageURL.substring(indexSuffixFile),
												mimeType);
										profilePictureURLs = new ProfilePictureInfo[] {originalProfilePicture, originalProfilePictureURL};
									} else {
										profilePictureURLs = new ProfilePictureInfo[] {originalProfilePicture};
									}
								} catch (MalformedURLException | URISyntaxException e) {
									// A malformed URL only drops the pictures; the profile is
									// still returned without them.
									ILog.WARNING(getClass(), "Profile image URL error: " + profileImageURL, e);
								}
							}
						}
					}
				}
			}
			return new UserProfileInfo(cloudId, userName, fullName,
					firstName, familyName,
					middleName, eMail, isEmailVerified,
					phone, verifiedPhone,
					profilePictureURLs);
		} catch (JSONException e) {
			// The whole JSON is logged for diagnosis, and null tells getUserProfileInfo to throw.
			ILog.SEVERE(getClass(), "Failed parsing profile response from JSON body: " + e.getMessage() + "\n" + json.toString(2));
			return null;
		}
	}
}
