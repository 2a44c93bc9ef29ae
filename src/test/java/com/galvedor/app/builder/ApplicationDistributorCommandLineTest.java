package com.galvedor.app.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;
import com.galvedor.Utilities;
import com.galvedor.server.StartBehindTheGate;

import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;

/**
 * {@link ApplicationDistributorCommandLine} run from its main in a child JVM as its users run it: it builds
 * the iiziApp jar of a copy of the ICU module project, named by the project's <code>.iiziApp</code>, and the
 * development server started behind the licence gate loads that jar with <code>-appjar</code> and opens its sessions.
 * Without arguments it prints its syntax (exit code 99); a missing project directory counts as an error.
 */
class ApplicationDistributorCommandLineTest {

	private static MainRun main(String... args) throws Exception {
		return MainRun.run(ApplicationDistributorCommandLine.class, args);
	}

	@Test
	void theJarOfTheIcuProjectIsBuiltAndTheServerRunsIt(@TempDir Path directory) throws Exception {
		Path project = directory.resolve("icu");
		Utilities.copyDirectoryRecursively(new File("003_normelin/icu"), project.toFile(), false);
		MainRun run = main("-silent", project.toString());
		File jar = project.resolve("icu.iiziApp.jar").toFile();
		assertEquals(0, run.exitCode(), run.output());
		try (JarFile built = new JarFile(jar)) {
			assertNotNull(built.getEntry("iiziApp.xml"));
			assertNotNull(built.getEntry("icu/assets/team/UNKNOWN-400.png"));
		}

		StartBehindTheGate started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-appjar", jar.getPath());
		try {
			StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, "icu", "iiziRun Developer", "en", Device.DESKTOP, false);
			try {
				browser.open();
				browser.awaitSession(30);
				assertTrue(browser.await(60, () -> "home-desktop".equals(browser.getShownPanel())), browser.show(null));
			} finally {
				browser.close();
			}
		} finally {
			started.stop();
		}
	}

	@Test
	void wrongArgumentsAreRefused(@TempDir Path directory) throws Exception {
		MainRun usage = main();
		assertEquals(99, usage.exitCode());
		assertTrue(usage.output().contains("Syntax: java -ea -server -Xmx256m -classpath ... com.galvedor.app.builder.ApplicationDistributorCommandLine"), usage.output());

		MainRun missing = main("-silent", directory.resolve("none").toString());
		assertEquals(1, missing.exitCode());
		assertTrue(missing.output().contains(" - Directory does not exist: " + directory.resolve("none")), missing.output());
	}
}
