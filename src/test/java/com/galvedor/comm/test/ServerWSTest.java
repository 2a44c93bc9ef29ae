package com.galvedor.comm.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;

/**
 * The manual WebSocket tools of this package run from their mains in child JVMs on 127.0.0.1:
 * {@link ServerWS} accepts {@code /iiziLink.ws} and sends random transactions to each client, {@link ClientWS}
 * sends ten transactions Base64-encoded in text frames and prints the binary frames it gets, and {@link ClientTS}
 * exchanges random transactions through a TransactionComm. Both sides seed their random with 11, so the first
 * transaction each way is the same: 219109 bytes, its first sub-transaction of code 69. A port that is not a number
 * ends the server before it listens.
 */
class ServerWSTest {

	@TempDir
	Path dir;

	private Process start(Path out, Class<?> tool, String... args) throws IOException {
		return MainRun.command(List.of(), tool, args).directory(dir.toFile()).redirectOutput(out.toFile()).start();
	}

	/** Waits until the output of a tool matches, and returns the match. */
	private static Matcher await(Path out, String regex) throws IOException, InterruptedException {
		Pattern pattern = Pattern.compile(regex);
		String text = "";
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < end; Thread.sleep(200)) {
			text = Files.readString(out, StandardCharsets.ISO_8859_1);
			Matcher matcher = pattern.matcher(text);
			if (matcher.find()) {
				return matcher;
			}
		}
		return fail("No " + regex + " in " + out.getFileName() + ":\n" + text.substring(0, Math.min(text.length(), 4000)));
	}

	@Test
	void bothClientsAreAcceptedAndTransactionsGoBothWays() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		Path server = dir.resolve("server.out"), ws = dir.resolve("clientws.out"), ts = dir.resolve("clientts.out");
		List<Process> processes = new ArrayList<>();
		try {
			processes.add(start(server, ServerWS.class, "127.0.0.1", Integer.toString(port)));
			String listening = await(server, "WebSocket server listening on 127.0.0.1, port (\\d+)").group(1);

			processes.add(start(ws, ClientWS.class, "127.0.0.1", listening));
			await(server, "TRANSCOMM \\[Client\\{1\\}\\]: Connected");
			processes.add(start(ts, ClientTS.class, "127.0.0.1", listening));
			await(server, "TRANSCOMM \\[Client\\{2\\}\\]: Connected");

			// ClientWS -> server: its tenth transaction, code 10 with "Hello from ClientWS 10"
			await(server, "TRANSCOMM \\[Client\\{1\\}\\]: Transaction, size = 31,");
			await(server, "\n  - sub-trans code 10, size 27\n");
			assertEquals(10, Pattern.compile("TRANSCOMM \\[Client\\{1\\}\\]: Transaction")
					.matcher(Files.readString(server, StandardCharsets.ISO_8859_1)).results().count());
			// server -> ClientWS: the frame of the first transaction, as many bytes as the server sent
			String sent = await(server, "TSENDER \\[Client\\{1\\}\\]: sent byte size = (\\d+)").group(1);
			await(ws, "Comm data: size=" + sent + "\n");

			// ClientTS -> server and server -> ClientTS: the same first transaction
			await(ts, "TSENDER: sending trans size 219109, sub-trans count 4:\n  - sub-trans code 69, size 50328\n");
			await(server, "TRANSCOMM \\[Client\\{2\\}\\]: Transaction, size = 219109,");
			await(server, "TSENDER \\[Client\\{2\\}\\]: sending trans size 219109, sub-trans count 4:\n  - sub-trans code 69, size 50328\n");
			await(ts, "Comm data: SubTransaction\\[69\\], size = 50322\n");
			for (Process process : processes) {
				assertTrue(process.isAlive());
			}
		} finally {
			for (Process process : processes) {
				process.destroy();
				process.waitFor(10, TimeUnit.SECONDS);
			}
		}
	}

	@Test
	void aPortThatIsNotANumberEndsTheServerBeforeItListens() throws Exception {
		Path out = dir.resolve("server.out");
		Process process = start(out, ServerWS.class, "127.0.0.1", "abc");
		try {
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
			String text = Files.readString(out, StandardCharsets.ISO_8859_1);
			assertEquals(0, process.exitValue(), text);
			assertTrue(text.contains("Testing WebSocket NIO Server bound to 127.0.0.1:abc"), text);
			assertTrue(text.contains("java.lang.NumberFormatException: For input string: \"abc\""), text);
			assertFalse(text.contains("WebSocket server listening"), text);
		} finally {
			process.destroy();
		}
	}
}
