package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.Utilities;

/**
 * The pages and files of a web root whose configuration allows directory listings (wsDirectoryListing): a copy of the web
 * root, with a folder of files of which one has a pre-compressed copy (.gz), served by the development server
 * started behind the licence gate with a configuration that points at it.
 */
class WebRootTest {

	@TempDir
	static Path directory;

	private static StartBehindTheGate started;
	private static final HttpClient http = HttpClient.newHttpClient();
	private static byte[] compressed;

	@BeforeAll
	static void start() throws Exception {
		Path root = directory.resolve("webroot");
		Utilities.copyDirectoryRecursively(new File("004_com/src/main/webroot"), root.toFile(), true);
		Files.createDirectories(root.resolve("notes"));
		Files.writeString(root.resolve("notes/plain.txt"), "plain text");
		Files.writeString(root.resolve("notes/packed.txt"), "the text of the packed file");
		Utilities.createOrUpdateGzip(root.resolve("notes/packed.txt").toFile());
		compressed = Files.readAllBytes(root.resolve("notes/packed.txt.gz"));

		String config = Files.readString(Path.of("server/config.iiziServer"))
			.replace("value=\"004_com/src/main/webroot\"/>", "value=\"" + root + "\"/>\n\t<BoolProp name=\"wsDirectoryListing\" value=\"true\"/>");
		Path configFile = directory.resolve("config.iiziServer");
		Files.writeString(configFile, config);
		started = StartBehindTheGate.start("-config", configFile.toString(), "-app", "icu", "-project", "003_normelin/icu");
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
	}

	private static HttpResponse<byte[]> get(String path, String encoding) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + started.port + path));
		if (encoding != null) {
			request.header("Accept-Encoding", encoding);
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	void aFolderIsListedAndAPreCompressedFileIsServedAsItIs() throws Exception {
		HttpResponse<byte[]> listing = get("/notes/", null);
		assertEquals(200, listing.statusCode());
		String html = new String(listing.body(), StandardCharsets.UTF_8);
		assertTrue(html.contains("plain.txt") && html.contains("packed.txt"), html);

		HttpResponse<byte[]> packed = get("/notes/packed.txt", "gzip");
		assertEquals("gzip", packed.headers().firstValue("Content-Encoding").orElse(null));
		assertArrayEquals(compressed, packed.body());
		// a client that takes no gzip gets the plain file
		assertEquals("the text of the packed file", new String(get("/notes/packed.txt", null).body(), StandardCharsets.UTF_8));
	}
}
