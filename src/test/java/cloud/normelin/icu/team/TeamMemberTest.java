package cloud.normelin.icu.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cloud.normelin.icu.data.LogEntry;
import cloud.normelin.icu.data.LogEntry.LogEntry_Collection;
import cloud.normelin.icu.data.LogEntry.LogEntry_Collection.Method_Collection;
import cloud.normelin.icu.data.LogEntry.Location;

import com.galvedor.jdbc.DBServerState;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.user.UserAuthentication;

/**
 * The ICU team's accounts and log store on the server's database (the team and log screens): a member's account is
 * made once, with its groups, full name and a password that must be changed, later calls add the missing groups and
 * update the name; a log entry written by a member is saved to the JSON store a few seconds later and read back.
 * The class runs in its own JVM with its own Derby server, and the store directory comes from the user.home set
 * here before the log entries' class is loaded.
 */
class TeamMemberTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void startDatabase() throws Exception {
		System.setProperty("user.home", dir.toString());
		TestDatabase.start(dir);
	}

	@AfterAll
	static void stopDatabase() throws IOException {
		assertEquals(DBServerState.STOPPED, TestDatabase.stop());
	}

	private static Set<String> groupNames(BasicUserInfo info) throws Exception {
		return Arrays.stream(info.getGroups(false)).map(GroupInfo::getName).collect(Collectors.toSet());
	}

	@Test
	void accountIsMadeOnceThenGetsMissingGroupsAndNewName() throws Exception {
		UserAuthentication auth = UserAuthentication.getInstance();
		try (Connection conn = DBUtilities.getPooledConnection()) {
			GroupInfo team = GroupInfo.createGroup(conn, "ICU-Team", "ICU expedition team", false, true);
			GroupInfo admins = GroupInfo.createGroup(conn, "ICU-Administrators", "ICU expedition administrators", false, true);
			TeamMember made = TeamMember.create(conn, auth, "Alice NORTHWIND", "alicen", false, "Skipper|Skipper of the RIB",
					"Pilote", "alice@example.com", null, null, new GroupInfo[] { team });
			conn.commit();
			assertEquals("Skipper", made.shortDescr_EN);
			assertEquals("Skipper of the RIB", made.fullDescr_EN);
			assertEquals("Pilote", made.shortDescr_FR);
			assertEquals("Pilote", made.fullDescr_FR);

			BasicUserInfo info = auth.getUser(conn, "AliceN").getBasicUserInfo();
			assertEquals(made.user.getBasicUserInfo().id, info.id);
			assertTrue(info.mustChangePassword());
			assertEquals("alice@example.com", info.email);
			assertEquals("Alice NORTHWIND", info.getDetails().get(TeamMember.FULL_NAME_DETAIL));
			assertEquals(Set.of("ICU-Team"), groupNames(info));

			TeamMember again = TeamMember.create(conn, auth, "Alice NORTHWIND-SMITH", "alicen", false, "Skipper", "Pilote", null,
					null, null, new GroupInfo[] { team, admins });
			conn.commit();
			info = auth.getUser(conn, "alicen").getBasicUserInfo();
			assertEquals(made.user.getBasicUserInfo().id, again.user.getBasicUserInfo().id);
			assertEquals("Alice NORTHWIND-SMITH", info.getDetails().get(TeamMember.FULL_NAME_DETAIL));
			assertEquals(Set.of("ICU-Team", "ICU-Administrators"), groupNames(info));
		}
	}

	@Test
	void logEntryOfAMemberIsSavedAndReadBack() throws Exception {
		TeamMember bob;
		try (Connection conn = DBUtilities.getPooledConnection()) {
			bob = TeamMember.create(conn, UserAuthentication.getInstance(), "Bob MARLIN", "bobm", false, "Diver", "Plongeur",
					null, null, null, new GroupInfo[0]);
			conn.commit();
		}
		LogEntry_Collection written = new LogEntry_Collection(null, bob.user, bob.name, Method_Collection.TEAM_COLLECTION_NEW,
				LocalDateTime.of(2024, 6, 3, 10, 0), Location.EAST_BEACH, 250, "Nets", "Filets");

		Path store = dir.resolve(".iiziServerData/ICU-LogEntryData/icu-logentries.json");
		long deadline = System.currentTimeMillis() + 20_000L;
		while (!(Files.isRegularFile(store) && Files.readString(store, StandardCharsets.UTF_8).endsWith("]}"))) {
			assertTrue(System.currentTimeMillis() < deadline, "the log store is not written");
			Thread.sleep(200L);
		}
		JSONObject saved = new JSONObject(Files.readString(store, StandardCharsets.UTF_8)).getJSONArray("logEntries").getJSONObject(0);
		assertEquals(bob.user.getBasicUserInfo().id, saved.getLong("userID"));

		LogEntry.loadLogEntries();
		LogEntry_Collection read = assertInstanceOf(LogEntry_Collection.class, LogEntry.getLogEntry(written.id));
		assertEquals("Bob MARLIN", read.getFullName());
		assertEquals(Method_Collection.TEAM_COLLECTION_NEW, read.method);
		assertEquals(LocalDateTime.of(2024, 6, 3, 10, 0), read.localDateTime);
		assertEquals(Location.EAST_BEACH, read.location);
		assertEquals(250, read.weight);
		assertEquals("Nets", read.notes_en);
		assertEquals("Filets", read.notes_fr);
	}
}
