package com.galvedor.server.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.comm.oauth.IOAuthListener;
import com.galvedor.server.StartBehindTheGate;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.oauth.services.Google;
import com.galvedor.server.user.UserSessions;
import com.galvedor.user.UserProfileInfo;

import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;
import stubs.oauth.OAuthProviderStandIn;

/**
 * An app session that starts a Google sign-in has its client open the service's authorization page, with this
 * server's callback URL and the session's state; the callback of a user who denies the access, and a window the user
 * closes, end the authentication with their codes. Against the sign-in service's stand-in (stubs/oauth), that the
 * setting iizi.googleoauth.url points at, the callback's code is exchanged for a token and the user's profile reaches
 * the session; a code the service did not give gets no profile.
 */
class OAuthSessionTest {

	private static final String USER = "signing user";

	private static StartBehindTheGate started;

	private static OAuthProviderStandIn provider;

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu");
		provider = new OAuthProviderStandIn("client-1", "secret-1").start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		provider.stop();
		started.stop();
	}

	/** Starts a Google sign-in in the app session, and waits for its page to open in the client */
	private static String authenticate(StandInBrowser browser, Google google, CompletableFuture<IOAuthListener.Code> completed)
		throws Exception {
		int windows = (int)browser.getMessages().stream().filter(m -> m.startsWith("Open window: ")).count();
		google.doAuthenticate(completed::complete);
		assertTrue(browser.await(20, () -> browser.getMessages().stream().filter(m -> m.startsWith("Open window: ")).count() > windows));
		List<String> opened = browser.getMessages().stream().filter(m -> m.startsWith("Open window: ")).toList();
		return opened.get(opened.size() - 1).substring("Open window: ".length());
	}

	@Test
	void theAuthorizationPageOpensAndTheCallbackOrTheClosedWindowEndsIt() throws Exception {
		try (StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, "icu", USER, "en", Device.DESKTOP, false)) {
			browser.open();
			browser.awaitSession(30);
			assertTrue(browser.await(60, () -> browser.getShownPanel() != null));
			UserSessions sessions = started.server.getActiveUserSessions().getUserSessions("icu", USER).get(0);
			AppSessionGyro appSession = sessions.getAppSessionGyro(sessions.getSessionIDs()[0]);

			CompletableFuture<IOAuthListener.Code> denied = new CompletableFuture<>();
			String page = authenticate(browser, new Google(new OAuthSession(appSession), "client-1", "secret-1", "openid"), denied);
			String callback = OAuthEngine.getCurrentInstance().getCallbackURL(appSession);
			assertTrue(page.startsWith("https://accounts.google.com/"), page);
			assertTrue(page.contains("client_id=client-1") && page.contains("redirect_uri=" + URLEncoder.encode(callback, StandardCharsets.UTF_8)), page);
			Matcher state = Pattern.compile("[?&]state=([^&]+)").matcher(page);
			assertTrue(state.find(), page);
			// the user denies the access: the service redirects to the callback of this server
			HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(callback + "?state=" + state.group(1) + "&error=access_denied")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, reply.statusCode());
			assertTrue(reply.body().contains("window.close()"), reply.body());
			assertEquals(IOAuthListener.Code.ACCESS_DENIED, denied.get(20, TimeUnit.SECONDS));

			// the user closes the window of another sign-in
			CompletableFuture<IOAuthListener.Code> cancelled = new CompletableFuture<>();
			authenticate(browser, new Google(new OAuthSession(appSession), "client-1", "secret-1", "openid"), cancelled);
			browser.closeWindow();
			assertEquals(IOAuthListener.Code.DISPOSED_USER_CANCEL, cancelled.get(20, TimeUnit.SECONDS));
		}
	}

	@Test
	void aUserSignsInThroughTheServiceAndItsProfileReachesTheSession() throws Exception {
		System.setProperty("iizi." + Google.GOOGLE_OAUTH_URL_SETTING, provider.getBaseURL());
		try {
			signIn();
		} finally {
			System.clearProperty("iizi." + Google.GOOGLE_OAUTH_URL_SETTING);
		}
	}

	private static void signIn() throws Exception {
		try (StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, "icu", USER, "en", Device.DESKTOP, false)) {
			browser.open();
			browser.awaitSession(30);
			assertTrue(browser.await(60, () -> browser.getShownPanel() != null));
			UserSessions sessions = started.server.getActiveUserSessions().getUserSessions("icu", USER).get(0);
			String[] ids = sessions.getSessionIDs();
			AppSessionGyro appSession = sessions.getAppSessionGyro(ids[ids.length - 1]);

			Google google = new Google(new OAuthSession(appSession), "client-1", "secret-1", Google.SCOPE_email, Google.SCOPE_profile);
			CompletableFuture<IOAuthListener.Code> signedIn = new CompletableFuture<>();
			String page = authenticate(browser, google, signedIn);
			assertTrue(page.startsWith(provider.getBaseURL() + "/o/oauth2/v2/auth?"), page);
			Matcher state = Pattern.compile("[?&]state=([^&]+)").matcher(page);
			assertTrue(state.find(), page);
			// on the service's page the user signs in; the service sends the browser to the callback with a code
			String code = provider.signIn("client-1", new JSONObject().put("sub", "1001").put("name", "Ada Signer")
				.put("given_name", "Ada").put("family_name", "Signer").put("email", "ada@example.test").put("email_verified", true));
			String callback = OAuthEngine.getCurrentInstance().getCallbackURL(appSession);
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(callback + "?state=" + state.group(1) + "&code=" + code)).build(),
				HttpResponse.BodyHandlers.ofString());
			assertEquals(IOAuthListener.Code.SUCCESS, signedIn.get(20, TimeUnit.SECONDS));
			UserProfileInfo profile = google.getUserProfileInfo();
			assertEquals("ada@example.test", profile.getEmailAddress());
			assertEquals("Ada", profile.getFirstName());
			assertEquals("Signer", profile.getLastName());
			// the token is kept: a second call does not trade the code again, which the service would refuse
			assertEquals("ada@example.test", google.getUserProfileInfo().getEmailAddress());

			// a code the service did not give is refused by it
			Google other = new Google(new OAuthSession(appSession), "client-1", "secret-1", Google.SCOPE_profile);
			CompletableFuture<IOAuthListener.Code> refused = new CompletableFuture<>();
			Matcher otherState = Pattern.compile("[?&]state=([^&]+)").matcher(authenticate(browser, other, refused));
			assertTrue(otherState.find());
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(callback + "?state=" + otherState.group(1) + "&code=forged")).build(),
				HttpResponse.BodyHandlers.ofString());
			assertEquals(IOAuthListener.Code.SUCCESS, refused.get(20, TimeUnit.SECONDS));
			assertThrows(Exception.class, other::getUserProfileInfo);
		}
	}
}
