package com.galvedor.server.vsviewer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.server.StartBehindTheGate;

import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;

/**
 * The VirtualSpace viewer end point of the development server started behind the licence gate: the viewer
 * page (iiziVSViewer.html, here the stand-in browser on /iizi/vsviewer.ws) attaches to a running app session of its
 * user, and the server sends it the focus of that session as the user moves. A viewer naming no running session is
 * closed.
 */
class VSViewerEndPointTest {

	private static final String USER = "viewed user";

	private static StartBehindTheGate started;

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu");
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
	}

	private static StandInBrowser viewer(String sessionID) throws Exception {
		StandInBrowser viewer = new StandInBrowser("127.0.0.1", started.port, "icu", USER, null, Device.DESKTOP, false);
		viewer.setContextPath(VSViewerEndPointConstructor.CONTEXT_PATH);
		viewer.putQuery("sid", sessionID);
		viewer.open();
		viewer.awaitSession(30);
		return viewer;
	}

	/** Waits until the viewer shows a focus of the session */
	private static void awaitFocus(StandInBrowser viewer, String focus) throws Exception {
		String shown = null;
		for (long end = System.currentTimeMillis() + 30_000; !focus.equals(shown = viewer.getRootString("focus")); Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end, "Focus shown: " + shown);
		}
	}

	@Test
	void theViewerFollowsTheFocusOfTheSession() throws Exception {
		try (StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, "icu", USER, "en", Device.DESKTOP, false)) {
			browser.open();
			browser.awaitSession(30);
			assertTrue(browser.await(60, () -> "home-desktop".equals(browser.getShownPanel())));
			String sessionID = started.server.getActiveUserSessions().getUserSessions("icu", USER).get(0).getSessionIDs()[0];
			try (StandInBrowser viewer = viewer(sessionID)) {
				awaitFocus(viewer, "icu:/vs/main/home");
				browser.press("home-desktop/overview");
				awaitFocus(viewer, "icu:/vs/main/overview");
			}
		}
	}

	@Test
	void aViewerOfNoRunningSessionIsClosed() throws Exception {
		try (StandInBrowser viewer = viewer("NO-SUCH-SESSION")) {
			assertTrue(viewer.awaitClose(30) > 0);
		}
	}
}
