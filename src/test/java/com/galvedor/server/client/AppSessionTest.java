package com.galvedor.server.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.ILoggerRedirector;
import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.StartBehindTheGate;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.UserSessions;

import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;

/**
 * Application sessions of both apps, opened by the stand-in browser on the development server started behind the
 * licence gate: the server creates the session, virtualizes the app's VirtualSpace and the panel of its first focus
 * for the device, and the app's @OnVSCreate runs; closing the browser ends the client session on the server. A
 * request naming no registered app, or without the client's public key, is refused.
 */
class AppSessionTest {

	private static final String USER = "iiziRun Developer";

	private static StartBehindTheGate started;

	private static final LinkedBlockingQueue<String> log = new LinkedBlockingQueue<>();

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu",
				"-app", "BIGACE", "-project", "003_normelin/BIGACE");
		Loggers.setRedirector(new ILoggerRedirector() {
			@Override
			public void onEventLogged(LogEntry entry) {
				log.add(entry.getMessage());
			}

			@Override
			public void disposeAndFlush() {
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		Loggers.setRedirector(null);
		started.stop();
	}

	private static StandInBrowser open(String appID, Device device) throws Exception {
		StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, appID, USER, null, device, false);
		browser.open();
		browser.awaitSession(30);
		return browser;
	}

	/** The VirtualSpace of the newest application session of the user in an app */
	private static VirtualSpace virtualSpace(String appID) {
		List<UserSessions> sessions = started.server.getActiveUserSessions().getUserSessions(appID, USER);
		String[] ids = sessions.get(0).getSessionIDs();
		AppSessionGyro appSession = sessions.get(0).getAppSessionGyro(ids[ids.length - 1]);
		return ((IVSComponent)appSession.getCurrentFocus()).getVirtualSpace();
	}

	@Test
	void anIcuSessionOpensOnItsHomePanelAndEndsWithTheBrowser() throws Exception {
		StandInBrowser browser = open("icu", Device.DESKTOP);
		assertTrue(browser.await(60, () -> "home-desktop".equals(browser.getShownPanel())));
		String shown = browser.show(null);
		assertTrue(shown.contains("home-desktop/lang [UIImage] vsAction=\"toggle-language\" title=\"Changer la langue en Français\""), shown);
		assertTrue(virtualSpace("icu").getField("version").get_String().startsWith("App version "));

		ClientEndPoint endPoint = (ClientEndPoint)started.server.getEndPointsInstances()[0];
		assertEquals(SessionConnectionStatistics.State.CONNECTED, endPoint.getStatistics().getCurrentState());
		browser.close();
		assertEquals(1000, browser.awaitClose(10));
		for (int i = 0; i < 100 && started.server.getEndPointsInstances().length > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, started.server.getEndPointsInstances().length);
		assertEquals(SessionConnectionStatistics.State.DISPOSED, endPoint.getStatistics().getCurrentState());
	}

	@Test
	void aBigaceSessionOpensOnItsHomePanel() throws Exception {
		try (StandInBrowser browser = open("BIGACE", Device.PHONE)) {
			assertTrue(browser.await(60, () -> browser.getShownPanel() != null && browser.getShownPanel().startsWith("home-")));
			VirtualSpace vs = virtualSpace("BIGACE");
			assertTrue(vs.getField("version").get_String().startsWith("App version 5.1.0."));
			assertTrue(!vs.getField("date").get_String().isEmpty());
		}
	}

	@Test
	void requestsWithoutARegisteredAppOrAKeyAreRefused() throws Exception {
		log.clear();
		try (StandInBrowser unknown = new StandInBrowser("127.0.0.1", started.port, "nope", USER, null, Device.DESKTOP, false)) {
			unknown.open();
			ExecutionException refused = assertThrows(ExecutionException.class, () -> unknown.awaitSession(30));
			assertTrue(refused.getCause().getMessage().startsWith("WebSocket upgrade refused: HTTP/1.1 404"), refused.getCause().getMessage());
		}
		try (StandInBrowser keyless = new StandInBrowser("127.0.0.1", started.port, "icu", USER, null, Device.DESKTOP, false)) {
			keyless.putQuery("k", null);
			keyless.open();
			assertThrows(ExecutionException.class, () -> keyless.awaitSession(30));
		}
		assertTrue(log.stream().anyMatch(m -> m.startsWith("Client request rejected: Server application 'nope' is not registered")), log.toString());
		assertTrue(log.stream().anyMatch(m -> m.startsWith("Client request rejected: Client Public Key is missing")), log.toString());
	}
}
