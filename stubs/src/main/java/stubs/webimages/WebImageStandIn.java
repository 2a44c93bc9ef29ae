/*
 * A local stand-in for two web image services, for tests and runs on a machine without internet: the screenshot API
 * of urlbox.io (https://api.urlbox.io/v1/KEY/png?url=SITE&width=W&height=H&retina=true..., the thumbnails of
 * com.galvedor.server.webthumbs.WebThumbnail) and the Logo API of Clearbit (http://logo.clearbit.com/DOMAIN, the logos
 * of com.galvedor.server.weblogos.WebLogo). It is neither service's code: it is written from what those callers send
 * and read, and it draws the PNG that each request asks for: of the requested size, filled with a colour derived from
 * the domain.
 */
package stubs.webimages;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 that answers, under one base URL:
 * <ul>
 * <li><code>GET /v1/KEY/png?url=SITE[&amp;width=W][&amp;height=H][&amp;retina=true]...</code> (urlbox.io): a PNG of
 * W x H pixels (1280 x 1024 by default, twice as large with retina) in the colour of the site's domain; 401 for
 * another key than the one given, 400 without url;</li>
 * <li><code>GET /DOMAIN[?size=S]</code> (Clearbit): a PNG logo of S x S pixels (128 by default) in the colour of the
 * domain.</li>
 * </ul>
 * The settings <code>iizi.urlbox.url</code> and <code>iizi.clearbit.url</code> both take {@link #getBaseURL()}.
 * <p>
 * Run alone: <code>java stubs.webimages.WebImageStandIn [port [key]]</code> (port 0: any free port; key default
 * "local-key"); it prints the base URL.
 */
public class WebImageStandIn {

	private final String urlboxKey;
	private final AtomicInteger images = new AtomicInteger();
	private HttpServer server;

	/**
	 * @param urlboxKey the only urlbox.io API key accepted
	 */
	public WebImageStandIn(String urlboxKey) {
		this.urlboxKey = urlboxKey;
	}

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port the port, 0 for any free port
	 * @return this
	 * @throws IOException if the port cannot be bound
	 */
	public synchronized WebImageStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	/**
	 * Stops the server at once.
	 */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * @return the base URL of both services, e.g. <code>http://127.0.0.1:40123</code>
	 */
	public synchronized String getBaseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * @return the number of images served so far
	 */
	public int getImageCount() {
		return images.get();
	}

	/**
	 * The colour of a domain's images.
	 *
	 * @param domain the domain, e.g. <code>example.org</code>
	 * @return its colour, opaque
	 */
	public static Color color(String domain) {
		return new Color(domain.toLowerCase(Locale.ROOT).hashCode() & 0xFFFFFF);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery());
			int status = 200;
			String domain = null;
			int width = 0, height = 0;
			if (path.startsWith("/v1/")) {
				String[] parts = path.split("/");
				String url = params.get("url");
				if (parts.length != 4 || !parts[2].equals(urlboxKey) || !parts[3].equals("png"))
					status = 401;
				else if (url == null || url.isBlank())
					status = 400;
				else {
					domain = url.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("[/:?#].*", "");
					int scale = "true".equals(params.get("retina")) ? 2 : 1;
					width = scale * Integer.parseInt(params.getOrDefault("width", "1280"));
					height = scale * Integer.parseInt(params.getOrDefault("height", "1024"));
				}
			} else {
				domain = path.substring(1);
				width = height = Integer.parseInt(params.getOrDefault("size", "128"));
			}
			byte[] body;
			if (status == 200) {
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				var g = image.createGraphics();
				g.setColor(color(domain));
				g.fillRect(0, 0, width, height);
				g.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				body = png.toByteArray();
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				images.incrementAndGet();
			} else {
				body = ("{\"error\":{\"status\":" + status + "}}").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			}
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static Map<String, String> parameters(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
