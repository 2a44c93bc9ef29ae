package com.galvedor.server.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.comm.oauth.IOAuthListener;
import com.galvedor.server.StartBehindTheGate;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.oauth.services.Google;
import com.galvedor.server.user.UserSessions;

import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;

/**
 * Job A6 up to the service: an app session that starts a Google sign-in has its client open the service's
 * authorization page, with this server's callback URL and the session's state; the callback of a user who denies
 * the access, and a window the user closes, end the authentication with their codes. The token and user-info calls
 * of the service are not made here.
 */
class OAuthSessionTest {

	private static final String USER = "signing user";

	private static StartBehindTheGate started;

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu");
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
	}

	/** Starts a Google sign-in in the app session, and waits for its page to open in the client */
	private static String authenticate(StandInBrowser browser, AppSessionGyro appSession, CompletableFuture<IOAuthListener.Code> completed)
		throws Exception {
		int windows = (int)browser.getMessages().stream().filter(m -> m.startsWith("Open window: ")).count();
		new Google(new OAuthSession(appSession), "client-1", "secret-1", "openid").doAuthenticate(completed::complete);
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
			String page = authenticate(browser, appSession, denied);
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
			authenticate(browser, appSession, cancelled);
			browser.closeWindow();
			assertEquals(IOAuthListener.Code.DISPOSED_USER_CANCEL, cancelled.get(20, TimeUnit.SECONDS));
		}
	}
}
