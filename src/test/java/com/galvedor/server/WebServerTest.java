package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.Utilities;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;

import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;

/**
 * The web server of the development server started behind the licence gate, with both apps: the pages it builds
 * (ExternalBrowserPagesImpl, AppHtmlServlet) and the files of its web root; a page asked for an unknown app is
 * refused with the error of the request's parameters (ClientParams). The development commands, the device
 * locations posted to /locations and the push notification requests of /iizi-push answer as their handlers do.
 */
class WebServerTest {

	private static StartBehindTheGate started;
	private static Path bigace;
	private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void start() throws Exception {
		// BIGACE from a copy of its module project, whose panels a test changes
		bigace = Files.createTempDirectory("BIGACE");
		Utilities.copyDirectoryRecursively(new File("003_normelin/BIGACE"), bigace.toFile(), true);
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu",
				"-app", "BIGACE", "-project", bigace.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
		Utilities.deleteDirectoryRecursive(bigace, null);
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + started.port + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void theServerServesItsPagesAndFiles() throws Exception {
		HttpResponse<String> apps = get("/apps");
		assertEquals(200, apps.statusCode());
		assertTrue(apps.body().contains("<title>IIZI Development Server</title>"), apps.body());
		for (String app : new String[] { "icu", "BIGACE" }) {
			assertTrue(apps.body().contains("href=\"/iiziApp.html?0:0&app=" + app + "&user=iiziRun%20Developer&pw=secret\">start</a>"), apps.body());
		}

		HttpResponse<String> page = get("/iiziApp.html?app=icu&lang=fr");
		assertEquals(200, page.statusCode());
		assertEquals(Files.readString(Path.of("004_com/src/main/webroot/iiziApp.html")), page.body());

		HttpResponse<String> css = get("/iz/css/dir.css");
		assertEquals(200, css.statusCode());
		assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));

		HttpResponse<String> key = get("/iizi/iiziRun/pkey.json?app=BIGACE&user=someone");
		assertEquals(200, key.statusCode());
		JSONObject json = new JSONObject(key.body());
		assertEquals("iiziServer", json.getString("program"));
		assertTrue(json.getString("SPK").matches("[0-9A-F]{64}"), key.body());
	}

	@Test
	void theDirectoryAliasServesTheSampleDataByName() throws Exception {
		for (String file : new String[] { "People/all-headshot-sizes/UNKNOWN-80.png", "log/1/sea-ice.png" }) {
			HttpResponse<byte[]> photo = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + started.port + "/$ba$/" + file)).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(200, photo.statusCode());
			assertEquals("image/png", photo.headers().firstValue("Content-Type").orElse(""));
			assertArrayEquals(Files.readAllBytes(Path.of("003_normelin/BIGACE-data", file)), photo.body());
		}
	}

	@Test
	void aPageOfAnUnknownAppIsRefused() throws Exception {
		HttpResponse<String> refused = get("/iizi/iiziRun/pkey.json?app=nope&user=someone");
		assertEquals(500, refused.statusCode());
		assertTrue(refused.body().contains("Invalid request format: Server application &apos;nope&apos; is not registered"), refused.body());
	}

	private static HttpResponse<String> post(String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + started.port + path))
			.POST(HttpRequest.BodyPublishers.ofString(body));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void theJsonPagesAndTheServerCommandsAnswer() throws Exception {
		JSONObject apps = new JSONObject(get("/iizi/iiziRun/apps.json").body());
		assertEquals("[BIGACE, icu]", apps.getJSONArray("apps").toList().stream().map(app -> ((Map<?, ?>)app).get("id")).sorted().toList().toString());
		assertTrue(get("/iizi/VSViewer/init.json").body().contains("{\"i\":\"icu\"}"));
		// the production configuration of the page: its CSS and JS compressed by the compressors of the class path
		JSONObject app = new JSONObject(get("/iizi/iiziRun/app.json?app=icu&user=*").body());
		assertEquals("[en, fr]", app.getJSONArray("langs").toList().toString());
		assertTrue(!app.has("error"), app.toString());
		assertEquals("body{font-family:sans-serif}", get("/$iiziApp-build-remote-prod.css$").body().strip());
		assertEquals("(function(a,b,c,d){})(window,document,location,navigator);", get("/$iiziApp-build-remote-prod.js$").body().strip());
		assertEquals("iiziRun version too old, please update (server is missing client public key)",
				new JSONObject(get("/iizi/iiziRun/app.json?app=icu&user=ada&devel=true").body()).getString("error"));
		assertEquals(404, get("/nope.html").statusCode());

		HttpResponse<String> commands = get("/iiziServerCmd");
		assertTrue(commands.body().contains("href=\"/iiziServerCmd?cmd=restart&app=icu\">restart</a>"), commands.body());
		assertTrue(get("/iiziServerCmd?cmd=restart&app=icu").body().contains("<p>Restarted application ID <b>icu</b> successfully.</p>"));
		assertTrue(get("/iiziServerCmd?cmd=stop&app=icu").body().contains("<p>Unknown command: \"stop\" for application ID \"icu\"</p>"));
	}

	private static StandInBrowser open() throws Exception {
		StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, "BIGACE", "iiziRun Developer", "en", Device.PHONE, false);
		browser.open();
		browser.awaitSession(30);
		return browser;
	}

	@Test
	void aRestartEndsTheAppsSessionsAndAReloadServesAChangedPanel() throws Exception {
		AppFactory loaded = started.server.getApplication("BIGACE");
		try (StandInBrowser session = open()) {
			assertTrue(get("/iiziServerCmd?cmd=restart&app=BIGACE").body().contains("<p>Restarted application ID <b>BIGACE</b> successfully.</p>"));
			session.awaitClose(20);
		}
		assertNotSame(loaded, started.server.getApplication("BIGACE"));

		// the hot deploy sees the changed panel, /apps offers the reload, and a new session gets the panel reloaded
		Path panel = bigace.resolve("iiziModule/panel/Mobile.panel/Portrait.panel/home-portrait.panel");
		Files.writeString(panel, Files.readString(panel).replace("<UILabel name=\"date\">", "<UILabel name=\"today\">"));
		String reload = "/iiziServerCmd?cmd=reload&app=BIGACE";
		for (long end = System.currentTimeMillis() + 20000; !get("/apps").body().contains("href=\"" + reload + "\">reload</a>"); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, "no reload offered");
		}
		assertTrue(get(reload).body().contains("<p>Application ID <b>BIGACE</b> reloaded successfully.</p>"));
		try (StandInBrowser session = open()) {
			session.awaitShown("home-portrait/today [UILabel] vsField=\"date\"", 40);
		}
	}

	@Test
	void aDevicesLocationsLandInTheHistoryOfItsUser() throws Exception {
		try (Connection conn = DBUtilities.getPooledConnection()) {
			BasicUserInfo.createNewUser(conn, "walker", UserAuthentication.getInstance().createNewPasswordHash("walker", "pw"), false,
				"walker@example.test", "en", false, null, new GroupInfo[0]);
			conn.commit();
		}
		AuthenticatedUser walker = UserAuthentication.getInstance().getUser("walker");
		String user = walker.getBasicUserInfo().id + "-" + walker.getBasicUserInfo().getUUID();
		String batch = "[{\"time\":1750000000000,\"latitude\":78.22,\"longitude\":15.63,\"accuracy\":5},"
			+ "{\"time\":1750000060000,\"latitude\":78.23,\"longitude\":15.64}]";
		// without the client's ID the batch is ignored
		assertEquals(200, post("/locations", batch, "X-iizi-Device-UUID", "device-1", "X-iizi-User-ID", user, "X-iizi-Session-ID", "s1").statusCode());
		assertEquals(0, walker.getLocationHistory().getLocations().length);
		post("/locations", batch, "X-iizi-Device-UUID", "device-1", "X-iizi-User-ID", user, "X-iizi-Session-ID", "s1", "X-iizi-Client-ID", "c1");
		DeviceLocation[] locations = walker.getLocationHistory().getLocations();
		assertEquals(2, locations.length);
		assertEquals(78.23, walker.getLocationHistory().getLatestLocation().getLocation().latitude);
	}

	@Test
	void pushRequestsAnswerAsTheirHandlerDoes() throws Exception {
		String device = UUID.randomUUID().toString();
		assertEquals(400, post("/iizi-push/keys", "{}").statusCode());
		HttpResponse<String> keys = post("/iizi-push/keys", "{\"appID\":\"icu\"}", "X-iizi", device);
		assertEquals(410, keys.statusCode());
		assertTrue(keys.body().contains("Server is not configured for push notification"), keys.body());
		assertEquals(401, post("/iizi-push/count", "{\"appID\":\"icu\"}", "X-iizi", device).statusCode());
		// the count of the device itself, and of a user who gives the Basic credentials of the challenge
		assertEquals("{\"c\":0}", post("/iizi-push/count", "{\"appID\":\"icu\",\"d\":true}", "X-iizi", device).body());
		try (Connection conn = DBUtilities.getPooledConnection()) {
			BasicUserInfo.createNewUser(conn, "pusher", UserAuthentication.getInstance().createNewPasswordHash("pusher", "pw"), false,
				"pusher@example.test", "en", false, null, new GroupInfo[0]);
			conn.commit();
		}
		String basic = "Basic " + Utilities.encodeBase64("pusher:pw".getBytes(StandardCharsets.UTF_8));
		assertEquals("{\"c\":0}", post("/iizi-push/count", "{\"appID\":\"icu\"}", "X-iizi", device, "Authorization", basic).body());
		assertEquals(404, post("/iizi-push/nope", "{}", "X-iizi", device).statusCode());
	}
}
