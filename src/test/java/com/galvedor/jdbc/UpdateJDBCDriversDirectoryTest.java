package com.galvedor.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;

/**
 * The tool {@link UpdateJDBCDriversDirectory} (<code>destination_directory</code>), run in a child JVM as its users
 * run it: the class-path tree <code>jdbc-drivers</code> (the Derby jars of the build) is copied into an existing
 * folder, and a second run copies again only the files whose size or date differ.
 */
class UpdateJDBCDriversDirectoryTest {

	private static MainRun main(String... args) throws Exception {
		return MainRun.run(UpdateJDBCDriversDirectory.class, args);
	}

	@Test
	void copiesTheDriversAndAgainOnlyWhatChanged(@TempDir Path dir) throws Exception {
		Path dest = dir.toRealPath();
		Path drivers = Path.of(getClass().getClassLoader().getResource("jdbc-drivers").toURI());
		MainRun first = main(dest.toString());
		assertEquals(0, first.exitCode(), first.output());
		List<Path> files;
		try (Stream<Path> walk = Files.walk(drivers)) {
			files = walk.filter(Files::isRegularFile).toList();
		}
		assertTrue(files.contains(drivers.resolve("derby/derby.jar")), files.toString());
		for (Path file : files) {
			Path copy = dest.resolve(drivers.relativize(file).toString());
			assertEquals(-1, Files.mismatch(file, copy), copy.toString());
			assertEquals(Files.getLastModifiedTime(file), Files.getLastModifiedTime(copy), copy.toString());
		}

		// Same size and date with other bytes: left as it is; an older date: copied again
		Path kept = dest.resolve("derby/derbyrun.jar");
		Path dated = dest.resolve("derby/derbyshared.jar");
		FileTime keptTime = Files.getLastModifiedTime(kept);
		byte[] zeros = new byte[(int) Files.size(kept)];
		Files.write(kept, zeros);
		Files.setLastModifiedTime(kept, keptTime);
		Files.setLastModifiedTime(dated, FileTime.fromMillis(1_000_000_000_000L));

		MainRun second = main(dest.toString());
		assertEquals(0, second.exitCode(), second.output());
		assertTrue(second.output().contains("- file unchanged " + kept), second.output());
		assertTrue(second.output().contains("- updating file " + dated + " from "), second.output());
		assertArrayEquals(zeros, Files.readAllBytes(kept));
		assertEquals(-1, Files.mismatch(drivers.resolve("derby/derbyshared.jar"), dated));
		assertEquals(Files.getLastModifiedTime(drivers.resolve("derby/derbyshared.jar")), Files.getLastModifiedTime(dated));
	}

	@Test
	void aMissingDestinationFails(@TempDir Path dir) throws Exception {
		Path missing = dir.toRealPath().resolve("missing");
		MainRun run = main(missing.toString());
		assertEquals(1, run.exitCode(), run.output());
		assertTrue(run.output().contains(UpdateJDBCDriversDirectory.class.getName() + " failed: Destination directory \""
				+ missing + "\" does does not exist"), run.output());
	}
}
