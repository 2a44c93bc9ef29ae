package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.galvedor.MainRun;

/**
 * The start of the development server: {@link JettyRunConfiguration#main} run in a child JVM as the
 * README runs it, from the repository root with the example configuration {@code server/config.iiziServer} and
 * the apps' module projects. The configuration is read, the system application loads from the class path, and
 * the start ends at the licence gate with exit code 9, since no licence exists. Wrong arguments end before the
 * server is made.
 */
class JettyRunConfigurationTest {

	private static MainRun main(String... args) throws Exception {
		return MainRun.run(JettyRunConfiguration.class, args);
	}

	@Test
	void theStartEndsAtTheLicenceGate() throws Exception {
		MainRun run = main("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu",
				"-app", "BIGACE", "-project", "003_normelin/BIGACE");
		String out = run.output();
		assertEquals(9, run.exitCode(), out);
		assertTrue(out.contains("IIZI Development Server"), out);
		assertTrue(out.contains("Server configuration loaded from " + new File("server/config.iiziServer").getCanonicalPath()), out);
		assertTrue(out.contains("iiziApp 'iiziSystem' loaded"), out);
		assertTrue(out.contains("Starting server"), out);
		assertTrue(out.contains("Failed starting server: [java.lang.Exception: License System is not found]"), out);
		assertFalse(out.contains("Server started"), out);
	}

	@Test
	void wrongArgumentsEndBeforeTheServerIsMade() throws Exception {
		MainRun unknown = main("-config", "server/config.iiziServer", "-bogus", "x");
		assertEquals(9, unknown.exitCode());
		assertTrue(unknown.output().contains("Unknown option -bogus"), unknown.output());

		MainRun noApp = main("-config", "server/config.iiziServer");
		assertEquals(9, noApp.exitCode());
		assertTrue(noApp.output().contains("No IIZI Module projects are specified!"), noApp.output());
		assertFalse(noApp.output().contains("Server configuration loaded"), noApp.output());
	}
}
