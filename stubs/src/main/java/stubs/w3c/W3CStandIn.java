/*
 * A local stand-in for the W3C web site (http://www.w3.org), for tests and runs on a machine without internet: the
 * site's files, such as the XHTML 1.0 entity files under /TR/xhtml1/DTD/ that BuildHTMLCharacterEntities loads, are
 * served from a folder that mirrors the site. It is reached as the HTTP proxy of the JVM (the standard system
 * properties http.proxyHost and http.proxyPort), so that the tool's own URLs reach it unchanged.
 */
package stubs.w3c;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP proxy on 127.0.0.1 that answers <code>GET http://www.w3.org/PATH</code> with the file PATH of its folder,
 * e.g. <code>TR/xhtml1/DTD/xhtml-lat1.ent</code>; <code>404</code> for a file that the folder does not hold or a path
 * out of it, and for another host; <code>405</code> for another method.
 */
public class W3CStandIn {

	private static final String HOST = "www.w3.org";

	private final Path folder;
	private HttpServer server;

	/**
	 * @param folder the folder that mirrors the site
	 */
	public W3CStandIn(Path folder) {
		this.folder = folder.toAbsolutePath().normalize();
	}

	/**
	 * Starts the proxy on 127.0.0.1.
	 *
	 * @param port the port, 0 for any free port
	 * @return this
	 * @throws IOException if the port cannot be bound
	 */
	public synchronized W3CStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::get);
		server.start();
		return this;
	}

	/** Stops the proxy at once. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** @return the port, the value of <code>http.proxyPort</code> */
	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	private void get(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("GET")) {
			reply(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		URI uri = exchange.getRequestURI();
		Path file = HOST.equalsIgnoreCase(uri.getHost()) ? folder.resolve(uri.getPath().substring(1)).normalize() : null;
		if (file == null || !file.startsWith(folder) || !Files.isRegularFile(file)) {
			reply(exchange, 404, "text/plain", ("Not found: " + uri).getBytes(StandardCharsets.UTF_8));
			return;
		}
		reply(exchange, 200, "application/xml-dtd", Files.readAllBytes(file));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Runs the proxy until the JVM ends.
	 *
	 * @param args the folder that mirrors the site, and the port (0 or none for any free port)
	 * @throws IOException if the port cannot be bound
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1 || !new File(args[0]).isDirectory()) {
			System.err.println("Usage: stubs.w3c.W3CStandIn FOLDER [PORT]");
			System.exit(1);
		}
		W3CStandIn standIn = new W3CStandIn(Path.of(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("W3C stand-in: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + standIn.getPort());
	}
}
