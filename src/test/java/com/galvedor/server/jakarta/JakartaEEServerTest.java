package com.galvedor.server.jakarta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.galvedor.MainRun;
import com.galvedor.server.JettyRunConfiguration;

/**
 * {@link JakartaEEServer#main} in a child JVM makes its server shell and runs the start class given after
 * -class with the arguments between the -jakartaee markers. The development server started so ends at the licence
 * gate, as the README start does; a missing start class or arguments, and an unknown class, end with its own exit
 * codes.
 */
class JakartaEEServerTest {

	private static MainRun main(String... args) throws Exception {
		return MainRun.run(JakartaEEServer.class, args);
	}

	@Test
	void theStartClassRunsInsideAndEndsAtTheLicenceGate() throws Exception {
		MainRun run = main("-class", JettyRunConfiguration.class.getName(), "-jakartaee", "-config", "server/config.iiziServer",
				"-app", "icu", "-project", "003_normelin/icu", "-jakartaee");
		assertEquals(9, run.exitCode(), run.output());
		assertTrue(run.output().contains("iiziServer Jakarta EE, Version"), run.output());
		assertTrue(run.output().contains("Failed starting server: [java.lang.Exception: License System is not found]"), run.output());
	}

	@Test
	void wrongArgumentsEndWithItsExitCodes() throws Exception {
		MainRun noClass = main("-jakartaee", "-config", "server/config.iiziServer");
		assertEquals(9, noClass.exitCode());
		assertTrue(noClass.output().contains("No Jakarta EE start class specified in command line parameters"), noClass.output());

		MainRun noArguments = main("-class", JettyRunConfiguration.class.getName());
		assertEquals(9, noArguments.exitCode());
		assertTrue(noArguments.output().contains("No Jakarta EE arguments are specified"), noArguments.output());

		MainRun unknown = main("-class", "no.such.Start", "-jakartaee", "x");
		assertEquals(8, unknown.exitCode());
		assertTrue(unknown.output().contains("Failure loading Jakarta EE Server start class no.such.Start"), unknown.output());
	}
}
