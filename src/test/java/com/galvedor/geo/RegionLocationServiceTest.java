package com.galvedor.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.location.LocationUtils;
import com.galvedor.prop.GeoLocation;
import com.sun.net.httpserver.HttpServer;

/**
 * The region lookup of IP addresses through {@link RegionLocationService} and {@link RegionLocationRequests},
 * as {@link LocationUtils#getGeoLocation} asks it for AcceptedAgreement. The repository has no provider; the service's
 * {@code parse} implies one that asks a web service for JSON, so the provider here asks a stand-in of such a service
 * on the loopback address. A lookup is asked in the background, the lookups of an address waiting for it share one
 * request, and the answer is then taken from the cache; an address the service does not know fails the lookup.
 */
class RegionLocationServiceTest {

	private static HttpServer service;

	private static final Map<String, AtomicInteger> asked = new ConcurrentHashMap<>();

	private static final CountDownLatch answer = new CountDownLatch(1);

	/** The provider, asking the stand-in service for {@code /json/address}; the stand-in answers one address when let */
	private static final class JsonProvider extends RegionLocationService {

		JsonProvider() {
			super("stand-in", 5000);
		}

		@Override
		protected RegionLocation request(String address) throws IOException {
			JSONObject json = parse(URI.create("http://127.0.0.1:" + service.getAddress().getPort() + "/json/" + address).toURL()
					.openConnection());
			return new RegionLocation(address, json.getString("countryCode"), json.getString("region"), json.getString("city"),
					json.getDouble("lat"), json.getDouble("lon"));
		}
	}

	@BeforeAll
	static void start() throws IOException {
		service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		service.createContext("/json/", exchange -> {
			String address = exchange.getRequestURI().getPath().substring("/json/".length());
			asked.computeIfAbsent(address, a -> new AtomicInteger()).incrementAndGet();
			if (address.equals("203.0.113.20")) {
				byte[] body = "{\"countryCode\":\"NO\",\"region\":\"Svalbard\",\"city\":\"Longyearbyen\",\"lat\":78.22,\"lon\":15.65}"
						.getBytes(StandardCharsets.UTF_8);
				try {
					answer.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		service.start();
		JsonProvider provider = new JsonProvider();
		provider.configure(100, true, true);
		RegionLocationService.initialize(provider);
	}

	@AfterAll
	static void stop() {
		service.stop(0);
	}

	@Test
	void aLookupIsAskedOnceInTheBackgroundAndThenTakenFromTheCache() throws Exception {
		RegionLocationService provider = RegionLocationService.getInstance(null);
		HostNameRegionLocation first = provider.createRegionLocation("203.0.113.20");
		HostNameRegionLocation second = provider.createRegionLocation(InetAddress.getByName("203.0.113.20"));
		assertTrue(first.toString().endsWith(",WAIT]"), first.toString());
		answer.countDown();

		RegionLocation location = first.getRegionLocation();
		assertSame(location, second.getRegionLocation());
		assertTrue(location.isValid(), location.toString());
		assertEquals("NO Svalbard Longyearbyen", location.countryCode + " " + location.region + " " + location.city);
		assertTrue(location.loadTime >= 0, location.toString());

		GeoLocation geo = LocationUtils.getGeoLocation(InetAddress.getByName("203.0.113.20"));
		assertEquals(78.22, geo.latitude);
		assertEquals(15.65, geo.longitude);
		assertEquals(1, asked.get("203.0.113.20").get());
	}

	@Test
	void anAddressTheServiceDoesNotKnowFailsTheLookup() throws Exception {
		InetAddress unknown = InetAddress.getByName("198.51.100.7");
		IOException failed = assertThrows(IOException.class, () -> LocationUtils.getGeoLocation(unknown));
		assertEquals("stand-in failed: java.io.IOException: Request failed: 404 Not Found", failed.getMessage());
		// the failure is cached as well
		assertThrows(IOException.class, () -> LocationUtils.getGeoLocation(unknown));
		assertEquals(1, asked.get("198.51.100.7").get());
	}
}
