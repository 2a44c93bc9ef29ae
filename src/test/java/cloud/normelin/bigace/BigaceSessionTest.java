package cloud.normelin.bigace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.Utilities;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.StartBehindTheGate;

import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;

/**
 * What the BIGACE app does, through sessions that the stand-in browser opens on the
 * development server started behind the licence gate, on a copy of the sample data of 003_normelin/BIGACE-data
 * that the directory alias "ba" points at, so that a test may change its files as the expedition does.
 */
class BigaceSessionTest {

	private static StartBehindTheGate started;
	private static Path data;

	@BeforeAll
	static void start() throws Exception {
		data = Files.createTempDirectory("BIGACE-data");
		Utilities.copyDirectoryRecursively(new File("003_normelin/BIGACE-data"), data.toFile(), true);
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "BIGACE", "-project", "003_normelin/BIGACE");
		started.server.getServerSettings().getProp("directoryAliases", StringMapProp.class).put("ba", data.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
		Utilities.deleteDirectoryRecursive(data, null);
	}

	static StandInBrowser open(boolean landscape) throws Exception {
		StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, "BIGACE", "iiziRun Developer", "en", Device.PHONE, landscape);
		browser.open();
		browser.awaitSession(30);
		assertTrue(browser.await(60, () -> browser.getShownPanel() != null), "no panel shown");
		return browser;
	}

	/** Waits until the text of the panel shown, with its message box, holds a text */
	static String awaitShown(StandInBrowser browser, String text) throws Exception {
		return browser.awaitShown(text, 40);
	}

	/** Waits until the messages of the server hold one */
	static void awaitMessage(StandInBrowser browser, String message) throws Exception {
		assertTrue(browser.await(20, () -> browser.getMessages().contains(message)), browser.getMessages().toString());
	}

	/** Presses a button and waits for the panel it leads to */
	static void go(StandInBrowser browser, String button, String panel) throws Exception {
		browser.press(button);
		assertTrue(browser.await(20, () -> panel.equals(browser.getShownPanel())), browser.getShownPanel());
	}

	@Test
	void theAppOpensOnItsHomePanelWithTheExpeditionProgress() throws Exception {
		try (StandInBrowser portrait = open(false); StandInBrowser landscape = open(true)) {
			assertEquals("home-portrait", portrait.getShownPanel());
			String home = awaitShown(portrait, "home-portrait/version [UILabel] vsField=\"version\" text=\"App version 5.1.0.");
			assertTrue(home.contains("vsField=\"Log/elapsed\" text=\"Expedition completed • 7/5/25, 9:00"), home);
			assertTrue(home.contains("vsField=\"time\" text=\""), home);
			assertEquals("home-landscape", landscape.getShownPanel());
			// the progress donut, the start and stop of the expedition and the time before its start, in both orientations
			for (StandInBrowser browser : new StandInBrowser[] { portrait, landscape }) {
				String panel = browser.getShownPanel();
				home = awaitShown(browser, panel + "/donut [UILabel] vsField=\"Log/donut\" text=\"<div class=\"ba-donut-item\" style=\"--pct:100\">");
				assertTrue(home.contains(panel + "/start [UILabel] vsField=\"start\" text=\"Jun 23, 2025, 7:00:00"), home);
				assertTrue(home.contains(panel + "/stop [UILabel] vsField=\"stop\" text=\"Jul 5, 2025, 9:00:00"), home);
				assertTrue(home.contains(panel + "/timeBeforeStart-large [UILabel] vsField=\"timeBeforeStart-large\" text=\"Expedition completed • 7/5/25, 9:00"), home);
				assertTrue(home.contains(panel + "/timeBeforeStart-small [UILabel] vsField=\"timeBeforeStart-small\" text=\"\"\n"
					+ panel + "/timeBeforeStart-small-i [UILabel] vsField=\"timeBeforeStart-small-i\""), home);
			}
		}
	}

	@Test
	void theSectionsAreReachedAndLeft() throws Exception {
		try (StandInBrowser browser = open(false)) {
			for (String[] section : new String[][] {{"About", "about-mobile"}, {"Team", "team-mobile"}, {"Science", "science-mobile"},
					{"Map", "map-mobile"}, {"Log", "log-portrait-small"}}) {
				go(browser, "home-portrait/nav-" + section[0], section[1]);
				go(browser, section[1] + "/nav-Home", "home-portrait");
			}
		}
	}

	@Test
	void theAboutAndExternalLinksOpen() throws Exception {
		try (StandInBrowser browser = open(false)) {
			go(browser, "home-portrait/nav-About", "about-mobile");
			browser.press("about-mobile/onMissionBlue");
			awaitMessage(browser, "Open window: https://missionblue.org");
			browser.press("about-mobile/onTEDx");
			awaitMessage(browser, "Open window: https://www.yout-ube.com/watch?v=21KnD15Chw4");
			browser.press("about-mobile/ba");
			awaitMessage(browser, "Open window: https://www.expedition-client.example/");
		}
	}

	@Test
	void theTeamListAndAMembersCardWithItsLinks() throws Exception {
		try (StandInBrowser browser = open(false)) {
			go(browser, "home-portrait/nav-Team", "team-mobile");
			awaitShown(browser, "team-mobile/body/center/team/Crew/1 [MLItemProp] text=\"Bo Rider\"");
			go(browser, "team-mobile/body/center/team/Science/1", "team-member-mobile");
			String card = awaitShown(browser, "team-member-mobile/jobTitle [UILabel] text=\"Climate scientist\"");
			assertTrue(card.contains("team-member-mobile/descr [UILabel] text=\"Studies the Arctic sea ice."), card);
			browser.press("team-member-mobile/buttons2/fb");
			awaitMessage(browser, "Open window: https://www.facebook.com/alexsample");
			browser.press("team-member-mobile/buttons2/in");
			awaitShown(browser, "title=\"Multiple Instagram links\"");
			browser.answer(1);
			awaitMessage(browser, "Open window: https://www.instagram.com/alex.sea");
			browser.press("team-member-mobile/buttons1/yt");
			awaitMessage(browser, "Open window: https://www.youtube.com/watch/alexice2025");
			go(browser, "team-member-mobile/close", "team-mobile");

			// a handle that is not a YouTube link is refused
			go(browser, "team-mobile/body/center/team/Crew/1", "team-member-mobile");
			awaitShown(browser, "text=\"Deckhand\"");
			browser.press("team-member-mobile/buttons1/yt");
			awaitShown(browser, "title=\"Invalid YouTube handle\" message=\"Cannot show the YouTube video because the link or handle \"borider\" is invalid.");
		}
	}

	@Test
	void theSciencePageOpensItsLinksAndItsScientist() throws Exception {
		try (StandInBrowser browser = open(false)) {
			go(browser, "home-portrait/nav-Science", "science-mobile");
			browser.press("science-mobile/body/center/ipcc");
			awaitMessage(browser, "Open window: https://www.ipcc.ch/srocc/");
			go(browser, "science-mobile/profileIcon", "team-member-mobile");
			awaitShown(browser, "text=\"Climate scientist\"");
		}
	}

	@Test
	void theRouteMapAndTheLogFollowTheirFiles() throws Exception {
		try (StandInBrowser browser = open(false)) {
			go(browser, "home-portrait/nav-Map", "map-mobile");
			awaitShown(browser, "Longyearbyen");
			browser.press("map-mobile/centerAndZoom");
			awaitShown(browser, "map-mobile/map [UIMap] vlatitude=\"Map/latitude\" vlongitude=\"Map/longitude\" vzoom=\"Map/zoom\" latitude=\"78.646237\" longitude=\"16.3196685\" zoom=\"4.0\"");
			go(browser, "map-mobile/nav-Home", "home-portrait");

			go(browser, "home-portrait/nav-Log", "log-portrait-small");
			awaitShown(browser, "log-portrait-small/log/log-group/2 [MLItemProp] text=\"Bo Rider\" action=\"true\" type=\"0\" tt=\"Jun 25 10:00 AM\"");
			browser.press("log-portrait-small/toLandscape");
			awaitMessage(browser, "Toast: Turn your device in portrait mode");
			go(browser, "log-portrait-small/log/log-group/1", "log-entry-mobile-popup");
			String popup = awaitShown(browser, "<img src=\"~/ba~/log/1/sea-ice.png\"");
			assertTrue(popup.contains("Sea ice at dawn."), popup);
			browser.back();
			assertTrue(browser.await(20, () -> "log-portrait-small".equals(browser.getShownPanel())), browser.getShownPanel());

			// the expedition writes a new log entry and a new route point: the server reads them on its next round
			append(data.resolve("log/log.utf8.txt"), "* Alex Sample\n2025-06-26 12:00\nGlacier front.\n===\n");
			Files.writeString(data.resolve("geoloc.json"), "{\"geolocationPoints\":[\n"
				+ " {\"dateTime\":\"2025-06-23 07:00\",\"latitude\":78.2232,\"longitude\":15.6267,\"label\":\"L\",\"tooltip\":\"Longyearbyen\"},\n"
				+ " {\"dateTime\":\"2025-06-26 12:00\",\"latitude\":79.0,\"longitude\":12.0,\"label\":\"K\",\"tooltip\":\"Kongsfjorden\"}\n]}");
			awaitShown(browser, "log-portrait-small/log/log-group/3 [MLItemProp] text=\"Alex Sample\" action=\"true\" type=\"0\" tt=\"Jun 26 12:00 PM\"");
			go(browser, "log-portrait-small/nav-Home", "home-portrait");
			go(browser, "home-portrait/nav-Map", "map-mobile");
			awaitShown(browser, "Kongsfjorden");
		}
	}

	@Test
	void aGroupRemovedFromTheTeamFileLeavesTheTeamList() throws Exception {
		Path team = data.resolve("team.utf8.txt");
		String members = Files.readString(team);
		Files.writeString(team, members.substring(0, members.indexOf("*** Crew")) + "###END###\n");
		try (StandInBrowser browser = open(false)) {
			go(browser, "home-portrait/nav-Team", "team-mobile");
			String list = awaitShown(browser, "team-mobile/body/center/team/Science/1 [MLItemProp] text=\"Alex Sample\"");
			assertFalse(list.contains("Bo Rider"), list);
		} finally {
			Files.writeString(team, members);
		}
	}

	private static void append(Path file, String text) throws IOException {
		Files.writeString(file, Files.readString(file) + text);
	}
}
