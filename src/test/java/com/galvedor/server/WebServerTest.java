package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web server of the development server started behind the licence gate, with both apps: the pages it builds
 * (ExternalBrowserPagesImpl, AppHtmlServlet) and the files of its web root; a page asked for an unknown app is
 * refused with the error of the request's parameters (ClientParams).
 */
class WebServerTest {

	private static StartBehindTheGate started;
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu",
				"-app", "BIGACE", "-project", "003_normelin/BIGACE");
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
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
	void aPageOfAnUnknownAppIsRefused() throws Exception {
		HttpResponse<String> refused = get("/iizi/iiziRun/pkey.json?app=nope&user=someone");
		assertEquals(500, refused.statusCode());
		assertTrue(refused.body().contains("Invalid request format: Server application &apos;nope&apos; is not registered"), refused.body());
	}
}
