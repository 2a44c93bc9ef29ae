package com.galvedor.server.jakarta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.galvedor.server.JettyRunConfiguration;

/**
 * Job A10: {@link JakartaEEServer#main} in a child JVM makes its server shell and runs the start class given after
 * -class with the arguments between the -jakartaee markers. The development server started so ends at the licence
 * gate, as the README start does; a missing start class or arguments, and an unknown class, end with its own exit
 * codes.
 */
class JakartaEEServerTest {

	private record Run(int exitCode, String output) {
	}

	private static Run main(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), JakartaEEServer.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		byte[] output = process.getInputStream().readAllBytes();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return new Run(process.exitValue(), new String(output, StandardCharsets.UTF_8));
	}

	@Test
	void theStartClassRunsInsideAndEndsAtTheLicenceGate() throws Exception {
		Run run = main("-class", JettyRunConfiguration.class.getName(), "-jakartaee", "-config", "server/config.iiziServer",
				"-app", "icu", "-project", "003_normelin/icu", "-jakartaee");
		assertEquals(9, run.exitCode(), run.output());
		assertTrue(run.output().contains("iiziServer Jakarta EE, Version"), run.output());
		assertTrue(run.output().contains("Failed starting server: [java.lang.Exception: License System is not found]"), run.output());
	}

	@Test
	void wrongArgumentsEndWithItsExitCodes() throws Exception {
		Run noClass = main("-jakartaee", "-config", "server/config.iiziServer");
		assertEquals(9, noClass.exitCode());
		assertTrue(noClass.output().contains("No Jakarta EE start class specified in command line parameters"), noClass.output());

		Run noArguments = main("-class", JettyRunConfiguration.class.getName());
		assertEquals(9, noArguments.exitCode());
		assertTrue(noArguments.output().contains("No Jakarta EE arguments are specified"), noArguments.output());

		Run unknown = main("-class", "no.such.Start", "-jakartaee", "x");
		assertEquals(8, unknown.exitCode());
		assertTrue(unknown.output().contains("Failure loading Jakarta EE Server start class no.such.Start"), unknown.output());
	}
}
