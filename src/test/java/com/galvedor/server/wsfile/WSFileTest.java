package com.galvedor.server.wsfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.server.StartBehindTheGate;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.urn.URNResourceType;
import com.galvedor.wsfile.IWSFile;
import com.galvedor.wsfile.IWSFileDownload;
import com.sun.net.httpserver.HttpServer;

/**
 * File storage and downloads, with the server started behind the licence gate (its database, threads and
 * proxy settings): a {@link WSFileProviderEngine} on a new folder makes the providers of the resource types, whose
 * {@link WSFileProvider} downloads files from the URLs of an HTTP server on loopback ({@link WSFileDownload}) and whose
 * published files the engine finds by their URL; the providers of the database types keep their files in the table of
 * their type through {@link DatabaseFileCache}. A URL that answers 404, an ID of another class than the type's and a
 * file stored without the ID of its type are refused.
 */
class WSFileTest {

	private static final byte[] PNG = { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13 };

	private static StartBehindTheGate started;
	private static HttpServer http;
	private static ServerSettings settings;

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer");
		settings = started.server.getServerSettings();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = switch (exchange.getRequestURI().getPath()) {
			case "/files/notes.txt" -> "Northwind notes".getBytes(StandardCharsets.UTF_8);
			case "/logo" -> PNG;
			default -> null;
			};
			if (body != null) {
				exchange.getResponseHeaders().add("Content-Type", body == PNG ? "image/png" : "text/plain");
			}
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		http.start();
	}

	@AfterAll
	static void stop() throws Exception {
		http.stop(0);
		started.stop();
	}

	private static URL url(String path) throws Exception {
		return URI.create("http://127.0.0.1:" + http.getAddress().getPort() + path).toURL();
	}

	private static void download(WSFileProvider provider, IWSFileDownload... downloads) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		provider.downloadFiles(null, downloads, done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	@Test
	void filesAreDownloadedIntoTheFolderOfTheProvider(@TempDir File root) throws Exception {
		WSFileProvider provider = new WSFileProviderEngine(root).getCreateFileProvider(URNResourceType.COMMON_VOLATILE, "Downloads",
				null, null, false, settings);
		IWSFileDownload notes = provider.createDownloadInstance(url("/files/notes.txt"), "unused", "Notes");
		IWSFileDownload logo = provider.createDownloadInstance(url("/logo"), null, "Logo");
		IWSFileDownload missing = provider.createDownloadInstance(url("/files/missing.txt"), null, "Missing");

		download(provider, notes, logo, missing);

		assertNull(notes.getID()); // the type has no IDs
		assertEquals(provider.getRoot(), notes.getFile().getParentFile());
		assertTrue(notes.getFile().getName().matches("notes\\d+\\.txt"), notes.getFile().getName());
		assertEquals("Northwind notes", Files.readString(notes.getFile().toPath()));
		assertTrue(logo.getFile().getName().matches("logo\\d+\\.png"), logo.getFile().getName()); // from its Content-Type
		assertArrayEquals(PNG, Files.readAllBytes(logo.getFile().toPath()));
		assertNull(missing.getFile());
		assertInstanceOf(FileNotFoundException.class, missing.getException());
		assertEquals(3, provider.getRoot().list().length); // with _contents_, without the missing file's
	}

	@Test
	void thePublishedFileOfAProviderIsFoundByItsUrl(@TempDir File root) throws Exception {
		WSFileProviderEngine engine = new WSFileProviderEngine(root);
		WSFileProvider provider = engine.getCreateFileProvider(URNResourceType.APPLICATION_PERSISTENT, "Files of icu", "icu", null,
				true, settings);
		assertSame(provider, engine.getCreateFileProvider(URNResourceType.APPLICATION_PERSISTENT, "Again", "icu", null, true, settings));
		File map = new File(provider.getRoot(), "map.png");
		Files.write(map.toPath(), PNG);

		IWSFile file = provider.reserveFile(map, "Map", null);
		assertTrue(file.publish());
		assertEquals("/$$ap/icu/map.png", file.getFullTargetURL());
		assertEquals(map.getCanonicalFile(), engine.getFileResourceFromExternalURL("/$$ap/icu/map.png?v=2"));
		assertTrue(file.unpublish());
		assertNull(engine.getFileResourceFromExternalURL("/$$ap/icu/map.png"));

		IllegalArgumentException wrongID = assertThrows(IllegalArgumentException.class,
				() -> engine.getCreateFileProvider(URNResourceType.USER_DATABASE_FILES, "Files of ada", "ada", "42", true, settings));
		assertEquals("id class must be java.lang.Long but is java.lang.String", wrongID.getMessage());
	}

	/** The size, CRC32, description and data of a file in a table */
	private static String row(String table, String fileName) throws Exception {
		try (Connection conn = DBUtilities.getPooledConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT size,crc32,descr,data FROM " + table + " WHERE filename=?")) {
			ps.setString(1, fileName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getString(3) + "," + new String(rs.getBytes(4), StandardCharsets.UTF_8)
						: null;
			}
		}
	}

	private static int crc32(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return (int)crc.getValue();
	}

	@Test
	void theFilesOfADatabaseTypeAreKeptInTheTableOfTheType(@TempDir File root) throws Exception {
		WSFileProvider common = new WSFileProviderEngine(root).getCreateFileProvider(URNResourceType.COMMON_DATABASE_PERSISTENT,
				"Common", null, null, true, settings);
		IWSFileDownload notes = common.createDownloadInstance(url("/files/notes.txt"), null, "Notes");
		download(common, notes);
		assertEquals("download.txt", notes.getFile().getName());
		assertEquals("15," + crc32("Northwind notes") + ",Notes,Northwind notes", row("IZS.FILES", "download.txt"));

		DatabaseFileCache groupFiles = new DatabaseFileCache(URNResourceType.GROUP_DATABASE_FILES, root, settings);
		File crew = new File(root, "crew.txt");
		Files.writeString(crew.toPath(), "Ada");
		assertTrue(groupFiles.store(7L, crew, "Crew", true));
		Files.writeString(crew.toPath(), "Ada, Bo");
		assertFalse(groupFiles.store(7L, crew, "Crew of the boat", true));
		assertEquals("7," + crc32("Ada, Bo") + ",Crew of the boat,Ada, Bo", row("IZS.GROUP_FILES", "crew.txt"));
		// the copy stays cached when the cache is loaded again
		new DatabaseFileCache(URNResourceType.GROUP_DATABASE_FILES, root, settings);
		assertEquals("Ada, Bo", Files.readString(new File(root, URNResourceType.GROUP_DATABASE_FILES.internalSubDirectory + "/crew.txt").toPath()));
		assertTrue(groupFiles.delete(7L, crew));
		assertNull(row("IZS.GROUP_FILES", "crew.txt"));

		NullPointerException noID = assertThrows(NullPointerException.class, () -> groupFiles.store(null, crew, "Crew", true));
		assertEquals("id must be specified but is null", noID.getMessage());
	}
}
