package com.galvedor.server.agreement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;
import com.galvedor.jdbc.DBServerState;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;

/**
 * The command-line tool {@link LicenseAgreement#main} ({@code name descr lang file [lang file]...}): the
 * text of each file is stored in the server's database under the next agreement id of its language, with CR LF made
 * LF and the language code made lowercase with {@code -}. The tool reaches the database through DBFunctions, so its
 * main runs in the JVM of a database the test starts as the server does; a wrong language code ends the tool in a
 * child JVM before the database is used.
 */
class LicenseAgreementTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void startDatabase() throws Exception {
		TestDatabase.start(dir);
	}

	@AfterAll
	static void stopDatabase() throws IOException {
		assertEquals(DBServerState.STOPPED, TestDatabase.stop());
	}

	private static List<String> agreements() throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection conn = DBUtilities.getPooledConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(
						"SELECT lang_code,id,name,descr,updated_by_id,text FROM IZS.AGREEMENTS ORDER BY lang_code,id")) {
			while (rs.next()) {
				rows.add(rs.getString(1) + " " + rs.getLong(2) + " " + rs.getString(3) + " '" + rs.getString(4) + "' "
						+ rs.getLong(5) + " [" + rs.getString(6) + "]");
			}
		}
		return rows;
	}

	@Test
	void eachLanguageGetsItsNextIdAndASecondRunMarksTheOlderRow() throws Exception {
		Path en = dir.resolve("terms-en.txt"), sv = dir.resolve("terms-sv.txt");
		Files.writeString(en, "Terms 1\r\nNo warranty.\r\n");
		Files.writeString(sv, "Villkor 1\n");
		LicenseAgreement.main(new String[] { "Standard", "Standard terms", "en_US", en.toString(), "SV", sv.toString() });
		assertEquals(List.of(
				"en-us 1 Standard 'Standard terms' 0 [Terms 1\nNo warranty.\n]",
				"sv 1 Standard 'Standard terms' 0 [Villkor 1\n]"), agreements());

		Files.writeString(en, "Terms 2\n");
		LicenseAgreement.main(new String[] { "Standard", "Revised terms", "en-US", en.toString() });
		// the older row of the name and language is marked as updated by the new one
		assertEquals(List.of(
				"en-us 1 Standard 'Standard terms' 2 [Terms 1\nNo warranty.\n]",
				"en-us 2 Standard 'Revised terms' 0 [Terms 2\n]",
				"sv 1 Standard 'Standard terms' 0 [Villkor 1\n]"), agreements());
	}

	@Test
	void aLanguageCodeThatIsNotOneEndsWithExitCode1() throws Exception {
		Path text = Files.writeString(dir.resolve("terms.txt"), "Terms\n");
		MainRun run = MainRun.run(MainRun.command(List.of(), LicenseAgreement.class, "Standard", "Standard terms", "sv_SE_x", text.toString())
				.directory(dir.toFile()));
		assertEquals(1, run.exitCode(), run.output());
		assertTrue(run.output().contains("Language code 'sv-se-x' is not found, but sv-SE was found instead"), run.output());
	}
}
