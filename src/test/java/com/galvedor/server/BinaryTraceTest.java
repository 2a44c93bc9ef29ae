package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Diagnostics: the trace file of {@link BinaryTrace}, with data dumped as hex and characters 16 bytes a line
 * after a line naming the time, the session and the thread, the screen output written into it while redirected, and
 * its rotation between two files past the maximum size; a maximum size under 100 KB is refused.
 */
class BinaryTraceTest {

	@TempDir
	Path dir;

	@AfterEach
	void closeTheTraceFile() throws Exception {
		BinaryTrace.setMaximumFileSize(0);
		BinaryTrace.setupTraceFileNames(null, null);
		BinaryTrace.setTraceFileName(null);
	}

	@Test
	void dataIsDumpedAsHexAndCharactersAfterItsPrefixLine() throws Exception {
		Path trace = dir.resolve("trace.txt");
		BinaryTrace.setTraceFileName(trace.toString(), false);
		byte[] data = "0123456789ABCDEF\0A\u00ff".getBytes(StandardCharsets.ISO_8859_1);

		BinaryTrace.dump(null, "packet", data);
		BinaryTrace.setScreenOutputRedirection(true);
		System.out.println("written on the screen");
		BinaryTrace.setScreenOutputRedirection(false);

		List<String> lines = Files.readAllLines(trace, StandardCharsets.UTF_8);
		String thread = String.format("%-32s", Thread.currentThread().getName());
		assertTrue(lines.get(0).endsWith("  <system>          <System>    " + thread + "  TRACE STARTED"), lines.get(0));
		assertEquals("", lines.get(1));
		assertTrue(lines.get(2).endsWith("  <system>          <System>    " + thread + "  packet"), lines.get(2));
		assertEquals(" 30 31 32 33 34 35 36 37 38 39 41 42 43 44 45 46     0123456789ABCDEF", lines.get(3));
		assertEquals(" 00 41 FF .. .. .. .. .. .. .. .. .. .. .. .. ..     .A..............", lines.get(4));
		assertEquals(List.of("", "written on the screen"), lines.subList(5, lines.size()));
	}

	@Test
	void theTraceTurnsToTheOtherFilePastTheMaximumSize() throws Exception {
		Path primary = dir.resolve("trace1.txt");
		Path secondary = dir.resolve("trace2.txt");
		BinaryTrace.setupTraceFileNames(primary.toString(), secondary.toString());
		BinaryTrace.setTraceFileName(primary.toString(), false);
		assertTrue(BinaryTrace.setMaximumFileSize(100 * 1024));
		assertFalse(BinaryTrace.setMaximumFileSize(50 * 1024));
		assertEquals(100 * 1024, BinaryTrace.getMaximumFileSize());

		BinaryTrace.dump(null, "first half", new byte[16 * 1024]);
		assertEquals(primary.toString(), BinaryTrace.getTraceFileName());
		BinaryTrace.dump(null, "second half", new byte[16 * 1024]);

		assertEquals(secondary.toString(), BinaryTrace.getTraceFileName());
		assertTrue(Files.size(primary) > 100 * 1024);
		assertTrue(Files.readString(secondary).trim().endsWith("TRACE STARTED"));
		// and back to the first file, started anew
		assertTrue(BinaryTrace.rotateTraceFiles());
		assertEquals(primary.toString(), BinaryTrace.getTraceFileName());
		assertEquals(Files.size(primary), BinaryTrace.getTraceFileLength());
		assertTrue(Files.size(primary) < 200, "primary is started anew");
	}
}
