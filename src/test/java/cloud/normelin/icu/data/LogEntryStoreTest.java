package cloud.normelin.icu.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.text.KString;

/**
 * The ICU log (the log and overview screens): the log entries load from their JSON store, an entry
 * replaced by a CHANGE or removed by a DELETE is no longer shown, the shown entries are sorted newest first,
 * and the overview's mission totals are summed from them per year. The donut chart of the overview parses as
 * the HTML text its field takes.
 * <p>
 * Writing entries needs users from the database, which the tests do not start yet: this test writes the store
 * file itself. The class runs in its own JVM (surefire does not reuse forks), so the store directory comes from
 * the user.home set here.
 */
class LogEntryStoreTest {

	@TempDir
	static Path home;

	private static String entry(long id, String operation, String type, String fields) {
		return "{\"id\":" + id + ",\"timestamp\":\"2024-06-10T00:00Z[UTC]\",\"operation\":\"" + operation +
				"\",\"type\":\"" + type + "\",\"userID\":1,\"userName\":\"alicen\"" + fields + "}";
	}

	private static String collection(String method, String dateTime, int weight) {
		return ",\"method\":\"" + method + "\",\"localDateTime\":\"" + dateTime +
				"\",\"location\":\"EAST_BEACH\",\"weight\":" + weight;
	}

	@BeforeAll
	static void writeStore() throws Exception {
		System.setProperty("user.home", home.toString());
		File directory = home.resolve(".iiziServerData/ICU-LogEntryData").toFile();
		assertTrue(directory.mkdirs());
		List<String> entries = List.of(
				entry(1, "ADD", "COLLECTION", collection("TEAM_COLLECTION_2019", "2019-08-10T09:00", 100)),
				entry(2, "ADD", "COLLECTION", collection("TEAM_COLLECTION_NEW", "2024-06-03T10:00", 250) + ",\"modifiedID\":3"),
				entry(3, "CHANGE", "COLLECTION", collection("TEAM_COLLECTION_NEW", "2024-06-03T10:00", 300)),
				entry(4, "ADD", "RECYCLE", ",\"method\":\"SHREDDING\",\"localDateTime\":\"2024-06-04T11:00\",\"location\":\"PITCAIRN\",\"weight\":40"),
				entry(5, "ADD", "COLLECTION", collection("OTHER_NEW", "2024-06-05T12:00", 70) + ",\"modifiedID\":6"),
				entry(6, "DELETE", "COLLECTION", ""));
		Files.writeString(new File(directory, "icu-logentries.json").toPath(),
				"{\"datetime\":\"2024-06-10_00:00\",\"logEntryCount\":6,\"logEntries\":[" + String.join(",", entries) + "]}",
				StandardCharsets.UTF_8);
		LogEntry.loadLogEntries();
	}

	@Test
	void replacedAndDeletedEntriesAreNotShown() {
		List<LogEntry> shown = LogEntry.getVisibleSortedLogEntries();
		assertEquals(List.of(4L, 3L, 1L), shown.stream().map(e -> e.id).toList());
		assertEquals(6, LogEntry.getAllLogEntries().length);
	}

	@Test
	void missionTotalsPerYear() {
		MissionData missionData = new MissionData();
		assertEquals(100, missionData.getTotalCollected2019());
		assertEquals(300, missionData.getTotalCollected2024());
		assertEquals("1,234 kg", DBOps.formatWeight(1234));
	}

	@Test
	void donutChartIsHTML() {
		KString chart = DBOps.getDonutChart_fr();
		assertTrue(chart.isHTML());
		assertTrue(chart.toString().contains("Terminée"), chart.toString());
	}
}
