package com.galvedor.run.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;

/**
 * The set-up of the Cordova build environment: {@link BuildEnvironment#main} run in a child JVM with a
 * temporary home. It makes its folders in ~/iiziBuildInstall, then checks the Java it builds with: the running JDK
 * (25) is refused for Android's Gradle, the JDK 21 it then takes from a fixed path is not on this machine, and the
 * set-up fails before anything is downloaded. A home whose ~/iiziBuildInstall is a file stops it at once.
 */
class BuildEnvironmentTest {

	@TempDir
	Path home;

	private MainRun main() throws Exception {
		return MainRun.run(MainRun.command(List.of("-Duser.home=" + home), BuildEnvironment.class).directory(home.toFile()));
	}

	@Test
	void theFoldersAreMadeAndTheRunningJdkIsRefused() throws Exception {
		MainRun run = main();
		String out = run.output();
		Path root = home.resolve("iiziBuildInstall");
		assertEquals(0, run.exitCode(), out);
		assertTrue(out.contains("Creating OS directory " + root.resolve("linux")), out);
		assertTrue(out.contains("Creating Node modules directory " + root.resolve("linux/node/lib/node_modules")), out);
		assertTrue(out.contains("Creating Android SDK directory " + root.resolve("linux/android/SDK")), out);
		assertTrue(out.contains("current version " + System.getProperty("java.version")
				+ " is not supported, using Java JDK in path \"/java/x64/jdk21\" instead"), out);
		assertTrue(out.contains("java.io.IOException: Failed initializing build environment: [Java_NotJDK]: "
				+ "Java found in \"/java/x64/jdk21/bin\" is not a JRE, not Java Development Kit (JDK)"), out);
		assertFalse(out.contains("***** BuildEnvironment setup completed"), out);

		try (Stream<Path> files = Files.walk(home)) {
			assertEquals(List.of("", "iiziBuildInstall", "iiziBuildInstall/common", "iiziBuildInstall/common/gradle",
					"iiziBuildInstall/home", "iiziBuildInstall/linux", "iiziBuildInstall/linux/android",
					"iiziBuildInstall/linux/android/SDK", "iiziBuildInstall/linux/node", "iiziBuildInstall/linux/node/bin",
					"iiziBuildInstall/linux/node/lib", "iiziBuildInstall/linux/node/lib/node_modules",
					"iiziBuildInstall/npm-cache", "iiziBuildInstall/temp"),
					files.filter(Files::isDirectory).map(p -> home.relativize(p).toString()).sorted().toList());
		}
	}

	@Test
	void anInstallFolderTakenByAFileStopsTheSetUp() throws Exception {
		Files.writeString(home.resolve("iiziBuildInstall"), "not a folder");

		MainRun run = main();
		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.output().startsWith("java.nio.file.FileAlreadyExistsException: " + home.resolve("iiziBuildInstall")), run.output());
		assertFalse(run.output().contains("Creating"), run.output());
		assertFalse(run.output().contains("/java/x64/jdk21"), run.output());
		try (Stream<Path> files = Files.list(home)) {
			assertEquals(List.of(home.resolve("iiziBuildInstall")), files.toList());
		}
	}
}
