package com.galvedor.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.RunMode;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppDefinition;

/**
 * Server keys: the {@link ServerSecurityManager} of a server created from a configuration file in a temporary
 * folder, its keys loaded by the server's {@link JettyRunConfiguration#loadPluginsAndConfig()} from
 * <code>iiziServer.keys</code> beside that file. A parameter encoded with a new AES key decodes back, the key is
 * saved to the keys file, and a new manager loaded from the file decodes it and encodes with the same key; a parameter
 * changed after it was encoded is refused. Without a server, the manager writes and reads the keys file itself: that
 * test runs first, before a server is created.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServerSecurityManagerTest {

	@TempDir
	Path dir;

	private JettyRunConfiguration server;

	@BeforeAll
	static void runAsServer() {
		synchronized (RunMode.class) {
			if (RunMode.getCurrent() == null) {
				RunMode.setRunMode(RunMode.SERVER);
			}
		}
	}

	@AfterEach
	void dispose() {
		ServerSecurityManager.getInstance().dispose();
		if (server != null) {
			server.dispose();
		}
	}

	@Test
	void anEncodedParameterDecodesBackAlsoWithTheKeysLoadedFromTheFile() throws Exception {
		Path config = Files.writeString(dir.resolve("config.iiziServer"), "<ServerSettings name=\"config\"/>");
		server = new JettyRunConfiguration(config.toFile(), null, null, true, new AppDefinition[0], Map.of());
		server.loadPluginsAndConfig();
		Path keys = dir.toRealPath().resolve(ServerSecurityManager.DEFAULT_SERVER_KEYS_FILENAME);
		assertTrue(Files.notExists(keys));

		String encoded = ServerSecurityManager.getInstance().encodeParameter("user@example.test\tpa55word");
		String fingerPrint = encoded.substring(encoded.lastIndexOf(',') + 1);
		assertEquals("user@example.test\tpa55word", ServerSecurityManager.getInstance().decodeParameter(encoded));
		assertNotEquals(encoded, ServerSecurityManager.getInstance().encodeParameter("user@example.test\tpa55word"), "random prefix");

		// the new key is saved by a server thread
		long deadline = System.currentTimeMillis() + 20_000;
		while (!(Files.exists(keys) && Files.readString(keys).contains(fingerPrint)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue(Files.readString(keys).contains(fingerPrint), "key saved");

		// a new manager, loaded as the server loads it
		ServerSecurityManager.getInstance().dispose();
		server.loadPluginsAndConfig();
		assertEquals("user@example.test\tpa55word", ServerSecurityManager.getInstance().decodeParameter(encoded));
		assertTrue(ServerSecurityManager.getInstance().encodeParameter("other").endsWith("," + fingerPrint));

		int i = encoded.indexOf(',') / 2;
		String changed = encoded.substring(0, i) + (encoded.charAt(i) == 'A' ? 'B' : 'A') + encoded.substring(i + 1);
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> ServerSecurityManager.getInstance().decodeParameter(changed));
		assertTrue(refused.getMessage().endsWith("has been tampered with since it was encoded with 'encodeParameter()', signature is different"),
				refused.getMessage());
	}

	@Test
	void aManagerWithoutAServerWritesAndReadsTheKeysFileItself() throws Exception {
		assertNull(ServerShell.getInstance());
		File keys = dir.resolve(ServerSecurityManager.DEFAULT_SERVER_KEYS_FILENAME).toFile();
		ServerSecurityManager.getInstance().loadKeys(keys);
		String encoded = ServerSecurityManager.getInstance().encodeParameter("pa55word");
		assertTrue(Files.readString(keys.toPath()).contains(encoded.substring(encoded.lastIndexOf(',') + 1)), "key saved");

		ServerSecurityManager.getInstance().dispose();
		ServerSecurityManager.getInstance().loadKeys(keys);
		assertEquals("pa55word", ServerSecurityManager.getInstance().decodeParameter(encoded));
	}
}
