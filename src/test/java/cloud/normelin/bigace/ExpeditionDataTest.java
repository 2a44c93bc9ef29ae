package cloud.normelin.bigace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.NotFoundException;

/**
 * The data of the BIGACE app, read from the web-server directory alias "ba" as {@link MainVS#onCreate} does: the team
 * ({@link TeamMembers}, team.utf8.txt with the headshots), the route (geoloc.json) and the expedition log
 * (log/log.utf8.txt with its media) ({@link Operations}).
 */
class ExpeditionDataTest {

	private static final String HEADSHOTS = "People/all-headshot-sizes/";

	private static final String TEAM = """
			| Name | Title |
			---|---
			*** Science
			* Alex Sample, Climate scientist
			Lead author

			Studies sea ice.

			Twenty years in the Arctic.
			$i alexsample
			$i alexsample.lab
			$f https://facebook.example/alex
			$l https://linkedin.example/alex
			$y [Talk](https://youtube.example/watch?v=abcdefgh1)
			===
			*** Crew
			* Bo Rider

			<p>Deckhand</p>
			===
			* Alex Sample

			===
			###END###
			""";

	private static final String LOG = """
			| BIG ACE expedition log |
			===
			* Alex Sample
			2025-06-24 08:30
			! 78.5, 16.25
			# 1
			+ 1/ice.jpg
			+ 1/notes.txt
			<html>Sea ice, see 1/ice.jpg</html>
			===
			* Guest Writer
			2025-06-25 10:00:15
			Calm sea.

			Whales ahead.
			===
			* Bo Rider
			2025-06-26 12:00
			===
			""";

	private static final String GEOLOC = """
			{"geolocationPoints":[
			 {"dateTime":"2025-06-25 12:00","latitude":78.9,"longitude":11.9,"label":"Ny-Alesund","tooltip":"Research village"},
			 {"dateTime":"2025-06-23 07:00:30","latitude":78.22,"longitude":15.65,"label":"","tooltip":""}
			]}
			""";

	@TempDir
	static Path ba;

	private Operations ops;

	/** Writes the data and loads it as MainVS.onCreate does (the loaders are singletons, initialized once). */
	@BeforeEach
	void loadData() throws Exception {
		Files.createDirectories(ba.resolve(HEADSHOTS));
		for (String image : new String[] { "UNKNOWN-80.png", "UNKNOWN-400.png", "Alex_Sample-80.png", "Alex_Sample-400.png" }) {
			Files.write(ba.resolve(HEADSHOTS + image), new byte[] { 1 });
		}
		Files.writeString(ba.resolve("team.utf8.txt"), TEAM);
		Files.writeString(ba.resolve("geoloc.json"), GEOLOC);
		Files.createDirectories(ba.resolve("log/1"));
		Files.writeString(ba.resolve("log/1/ice.jpg"), "jpeg");
		Files.writeString(ba.resolve("log/1/notes.txt"), "text");
		Files.writeString(ba.resolve("log/log.utf8.txt"), LOG);

		TeamMembers.initialize(ba.toFile()).loadTeamMembersIfNeeded();
		ops = Operations.initialize(ba.toFile());
		ops.loadGeolocationFileUpdate();
		ops.loadLogInformation();
	}

	@Test
	void readsTheTeamWithTitlesDescriptionsHandlesAndHeadshots() {
		TeamMembers team = TeamMembers.getInstance();
		assertEquals(List.of("Science", "Crew"), List.copyOf(team.groups.keySet()));
		assertEquals(List.of("Alex Sample", "Bo Rider"), List.copyOf(team.all.keySet()));

		TeamMember alex = team.getTeamMember("Alex Sample", false);
		assertEquals("Climate scientist\nLead author", alex.jobTitle);
		assertTrue(alex.descr.isPLAIN());
		assertEquals("Studies sea ice.\n\u00A0\nTwenty years in the Arctic.\n", alex.descr.getRawString());
		assertEquals("alexsample", alex.instagram1);
		assertEquals("alexsample.lab", alex.instagram2);
		assertEquals("https://facebook.example/alex", alex.facebook);
		assertEquals("https://linkedin.example/alex", alex.linkedin);
		assertEquals("[Talk](https://youtube.example/watch?v=abcdefgh1)", alex.youtube);
		assertEquals("~/ba~/People/all-headshot-sizes/Alex_Sample-80.png", alex.getIcon().getClientImageData().getDefaultResource());
		assertEquals(40, alex.getIcon().getClientImageData().width);
		assertEquals("~/ba~/People/all-headshot-sizes/Alex_Sample-400.png", alex.getImage().getClientImageData().getDefaultResource());
		// a name alone in a later group is the member already read
		assertSame(alex, team.groups.get("Crew").get("Alex Sample"));

		TeamMember bo = team.getTeamMember("Bo Rider", false);
		assertTrue(bo.descr.isHTML());
		assertEquals("~/ba~/People/all-headshot-sizes/UNKNOWN-80.png", bo.getIcon().getClientImageData().getDefaultResource());

		assertThrows(NotFoundException.class, () -> team.getTeamMember("Nobody", false));
	}

	@Test
	void refusesATeamFileWithAMemberLineWithoutStar() throws Exception {
		Files.writeString(ba.resolve("team.utf8.txt"), TEAM.replace("* Bo Rider", "Bo Rider"));
		IOException e = assertThrows(IOException.class, () -> TeamMembers.getInstance().loadTeamMembersIfNeeded());
		assertTrue(e.getMessage().contains("Bo Rider"), e.getMessage());
	}

	@Test
	void refusesATeamFileWithoutItsEndMarker() throws Exception {
		Files.writeString(ba.resolve("team.utf8.txt"), TEAM.replace("###END###\n", ""));
		IOException e = assertThrows(IOException.class, () -> TeamMembers.getInstance().loadTeamMembersIfNeeded());
		assertTrue(e.getMessage().contains("No team members found"), e.getMessage());
	}

	@Test
	void readsTheLogEntriesWithTheirMediaAndTheRoute() {
		List<LogEntry> entries = ops.getLogEntries();
		assertEquals(2, entries.size(), entries::toString);

		LogEntry ice = entries.get(0);
		assertSame(TeamMembers.getInstance().getTeamMember("Alex Sample", false), ice.member);
		assertEquals(LocalDateTime.of(2025, 6, 24, 8, 30), ice.dateTime);
		assertEquals(78.5, ice.getLatitude());
		assertEquals(16.25, ice.getLongitude());
		List<LogAsset> media = ice.message.getSupportedMediaFiles();
		assertEquals(1, media.size(), media::toString);
		assertEquals("~/ba~/log/1/ice.jpg", media.get(0).getClientURL());
		assertTrue(ice.message.getLogMessageKString().isHTML());
		assertEquals("Sea ice, see <a href=\"~/ba~/log/1/ice.jpg\">ice.jpg</a>", ice.message.getLogMessageKString().getRawString());

		LogEntry sea = entries.get(1);
		// an author missing from the team is shown with the unknown headshot
		assertEquals("Guest Writer", sea.member.name);
		assertEquals("~/ba~/People/all-headshot-sizes/UNKNOWN-80.png", sea.member.getIcon().getClientImageData().getDefaultResource());
		assertEquals(LocalDateTime.of(2025, 6, 25, 10, 0, 15), sea.dateTime);
		assertFalse(sea.hasGeolocation());
		assertTrue(sea.message.getSupportedMediaFiles().isEmpty());
		assertEquals("Calm sea.\n\u00A0\nWhales ahead.", sea.message.getLogMessageKString().getRawString());

		List<GeolocationPoint> route = ops.getGeolocationPointsList();
		assertEquals(2, route.size());
		assertEquals(LocalDateTime.of(2025, 6, 23, 7, 0, 30), route.get(0).dateTime);
		assertEquals(15.65, route.get(0).longitude);
		assertTrue(route.get(0).tooltip.startsWith("(Jun 23, 2025"), route.get(0).tooltip);
		assertEquals("Ny-Alesund", route.get(1).label);
		assertTrue(route.get(1).tooltip.startsWith("Research village \u2014 (Jun 25, 2025"), route.get(1).tooltip);
	}

	@Test
	void stopsReadingTheLogAtAnEntryWithoutAuthorLine() throws Exception {
		Files.writeString(ba.resolve("log/log.utf8.txt"), LOG.replace("* Guest Writer", "Guest Writer"));
		ops.loadLogInformation();
		List<LogEntry> entries = ops.getLogEntries();
		assertEquals(1, entries.size(), entries::toString);
		assertEquals("Alex Sample", entries.get(0).member.name);
	}

	@Test
	void refusesALogWhoseMediaFileIsMissing() throws Exception {
		Files.delete(ba.resolve("log/1/ice.jpg"));
		ops.loadLogInformation();
		assertTrue(ops.getLogEntries().isEmpty(), ops.getLogEntries()::toString);
	}
}
