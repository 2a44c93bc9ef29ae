package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.geo.DeviceLocation;
import com.galvedor.prop.GeoLocation;
import com.galvedor.server.StartBehindTheGate;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.geo.LocationsManager;
import com.galvedor.server.geo.UserLocationHistory;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserSessions;
import com.galvedor.user.geo.Nearby;
import com.galvedor.user.geo.UserLocation;

import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;

/**
 * Device and user locations, on the development server started behind the licence gate: the locations that
 * {@link LocationsManager#addLocation} records for a user, as ClientSessionGyro stores those of the user's device, make
 * the user's {@link UserLocationHistory}, whose latest location finds the users {@link Nearby} within a distance and
 * an age; the {@link AggregateLocationService} of an application session that the stand-in browser opens passes on
 * the locations of its client's device. An undefined user has no history, and the background location does not start
 * before it is configured.
 */
class LocationsTest {

	private static StartBehindTheGate started;

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu");
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
	}

	private static AuthenticatedUser user(String name) throws Exception {
		UserAuthentication auth = UserAuthentication.getInstance();
		BasicUserInfo.createNewUser(name, auth.createNewPasswordHash(name, "pw"), false, null, null, false, null);
		return auth.getUser(name);
	}

	private static DeviceLocation at(long time, double latitude, double altitude) {
		return new DeviceLocation("device", new GeoLocation(time, latitude, 15.63, altitude, 5, 0));
	}

	@Test
	void theHistoryOfAUserFindsTheUsersNearby() throws Exception {
		AuthenticatedUser ada = user("ada"), bo = user("bo"), cy = user("cy"), di = user("di");
		LocationsManager manager = LocationsManager.getInstance();
		long now = System.currentTimeMillis();
		for (int i = 0; i <= 100; i++) {
			assertTrue(manager.addLocation(ada, at(now - 100 + i, 78.22, 10)));
		}
		manager.addLocation(bo, at(now, 78.221, 40)); // 0.001° north, 30 m higher
		manager.addLocation(cy, at(now, 78.23, 10)); // 0.01° north
		manager.addLocation(di, at(now - 600_000, 78.2205, 10)); // 0.0005° north, ten minutes ago

		UserLocationHistory history = ada.getLocationHistory();
		DeviceLocation[] locations = history.getLocations();
		assertEquals(100, locations.length); // maxGeolocationHistory: the oldest is dropped
		assertEquals(now - 99, locations[0].getLocation().getTimestamp());
		assertSame(locations[99], history.getLatestLocation());

		List<Nearby> near = history.findNearbyUsers(500, 60_000, false);
		assertEquals(1, near.size());
		assertSame(bo, near.get(0).getUserLocationHistory().user);
		assertEquals(111.195, near.get(0).getDistance(), 0.001);
		Nearby higher = history.findNearbyUsers(500, 60_000, true).get(0);
		assertEquals(115.171, higher.getDistance(), 0.001);
		assertTrue(higher.isElevationUsed());
		assertEquals(Set.of(bo, cy, di), history.findNearbyUsers(2000, 3_600_000, false).stream()
			.map(nearby -> nearby.getUserLocationHistory().user).collect(Collectors.toSet()));

		assertFalse(manager.addLocation(AuthenticatedUser.getUndefinedUser(), at(now, 78.22, 10)));
	}

	@Test
	void anAppSessionPassesOnTheLocationsOfItsClient() throws Exception {
		AuthenticatedUser eve = user("eve");
		String developer = "iiziRun Developer";
		try (StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, "icu", developer, null, Device.DESKTOP, false)) {
			browser.open();
			browser.awaitSession(30);
			assertTrue(browser.await(60, () -> browser.getShownPanel() != null));
			UserSessions sessions = started.server.getActiveUserSessions().getUserSessions("icu", developer).get(0);
			AppSessionGyro appSession = sessions.getAppSessionGyro(sessions.getSessionIDs()[0]);
			AggregateLocationService service = new AggregateLocationService(appSession);
			LinkedBlockingQueue<DeviceLocation> changed = new LinkedBlockingQueue<>(), requested = new LinkedBlockingQueue<>();
			LinkedBlockingQueue<UserLocation> followed = new LinkedBlockingQueue<>();

			assertTrue(service.addLocationChangeListener((client, location) -> changed.add(location)));
			assertEquals(1, service.requestLocation((client, location) -> requested.add(location)));
			assertTrue(eve.getLocationHistory().addLocationListener(appSession, followed::add));
			browser.moveTo(-24.3812, -128.3251);

			DeviceLocation location = changed.poll(20, TimeUnit.SECONDS);
			assertEquals(-24.3812, location.getLocation().latitude);
			assertEquals(location, requested.poll(20, TimeUnit.SECONDS));
			assertEquals(location, service.getLatestLocation());
			assertEquals(location.getLocation(), service.getCurrentLocation());
			LocationsManager.getInstance().addLocation(eve, location);
			assertSame(eve, followed.poll(5, TimeUnit.SECONDS).user);

			IllegalStateException notConfigured = assertThrows(IllegalStateException.class, service::startBackgroundLocation);
			assertEquals("Location service is not configured yet", notConfigured.getMessage());
		}
	}
}
