package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.comm.PortConfig;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;

/**
 * The designer's embedded web server {@link IntegratedWebServer}, started on a free loopback port for a web
 * root made in a temporary folder: it serves the root's files, the welcome page <code>index-devel-IDE.html</code> and
 * the files of a named root and a file replacement added with <code>addFileRedirection</code>, and it stops. A root
 * without <code>iiziApp.html</code> is not started.
 */
class IntegratedWebServerTest {

	@TempDir
	Path dir;

	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/** The pages of the designer: no external page is served */
	private static final IExternalBrowserPages pages = new IExternalBrowserPages() {
		@Override public boolean isTargetValid(PortConfig portconfig, String requestURI) { return false; }
		@Override public boolean doAuthenticate(PortConfig portconfig, String authorization) { return false; }
		@Override public void print(PortConfig portconfig, PrintWriter out, String originalURI, String rootURL,
				HttpServletRequest request, HttpServletResponse response) { throw new UnsupportedOperationException(); }
		@Override public Object getFileOrResource(String rootPath, String resource) { return null; }
		@Override public File getCustomizedAppHTML(File defaultIndexHtmlFile, String dirFormat, String cfgInIDE) { return null; }
	};

	private static final WebSocketAcceptor acceptor = new WebSocketAcceptor() {
		@Override public String[] getHandledContextPaths() { return new String[] { "/iiziLink.ws" }; }
		@Override public Object isRequestURIAccepted(IWebSocketComm comm, String requestURI, Map<String, List<String>> headers) { return null; }
	};

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private Path webRoot(boolean withAppPage) throws IOException {
		Path root = Files.createDirectories(dir.resolve("root"));
		Files.createDirectories(root.resolve("iz/css"));
		Files.writeString(root.resolve("iz/css/dir.css"), "body { color: black; }");
		if (withAppPage) {
			Files.writeString(root.resolve("iiziApp.html"), "<html>%%DEVEL%%app</html>");
		}
		Files.writeString(root.resolve("index-devel-IDE.html"), "<html>designer welcome</html>");
		Files.writeString(root.resolve("notes.txt"), "notes of the root");
		return root;
	}

	private HttpResponse<String> get(int port, String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void servesTheRootTheWelcomePageAndRedirectedFilesUntilStopped() throws Exception {
		Path root = webRoot(true);
		Path lib = Files.createDirectories(dir.resolve("lib"));
		Files.writeString(lib.resolve("tool.js"), "var tool;");
		Files.writeString(lib.resolve("old.js"), "var old;");
		Files.writeString(dir.resolve("new.js"), "var replaced;");

		IntegratedWebServer server = new IntegratedWebServer(dir.toFile(), new HashMap<>(), root.toString());
		int port = freePort();
		assertEquals(port, server.startWebServer(pages, null, acceptor, "http://designer.test",
				new PortConfig[] { new PortConfig(null, "127.0.0.1", port, false, false, 0) }, null, null, false));
		boolean stopped;
		try {
			assertEquals(port, server.getWebServerPort());
			assertEquals("notes of the root", get(port, "/notes.txt").body());
			HttpResponse<String> welcome = get(port, "/");
			assertEquals(200, welcome.statusCode());
			assertEquals("<html>designer welcome</html>", welcome.body());

			// the redirections are taken by the running server
			server.addFileRedirection("lib", lib.toFile());
			server.addFileRedirection(lib.resolve("old.js").toFile().getCanonicalFile(), dir.resolve("new.js").toFile());
			assertEquals("var tool;", get(port, "/$lib$/tool.js").body());
			assertEquals("var replaced;", get(port, "/$lib$/old.js").body());
		} finally {
			stopped = server.stopWebServer(10_000);
		}
		assertTrue(stopped);
		IOException refused = assertThrows(IOException.class, () -> get(port, "/notes.txt"));
		assertTrue(refused instanceof ConnectException || refused.getCause() instanceof ConnectException, refused.toString());
	}

	@Test
	void aRootWithoutTheAppPageIsNotStarted() throws Exception {
		Path root = webRoot(false);
		IntegratedWebServer server = new IntegratedWebServer(dir.toFile(), new HashMap<>(), root.toString());
		int port = freePort();

		assertEquals(0, server.startWebServer(pages, null, acceptor, "http://designer.test",
				new PortConfig[] { new PortConfig(null, "127.0.0.1", port, false, false, 0) }, null, null, false));
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
	}
}
