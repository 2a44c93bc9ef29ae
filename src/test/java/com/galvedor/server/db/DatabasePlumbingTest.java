package com.galvedor.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.IFileURLResolver;
import com.galvedor.jdbc.DBServerState;
import com.galvedor.jdbc.DefaultTableLoader;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.jdbc.JDBCHelper;

/**
 * The database plumbing past what DatabaseTest covers: the Derby network server keeps the id of its process
 * in a file of the database directory while it runs, and a second start finds it running; tables are made from SQL
 * statements once, for the Derby flavour; a statement that fails ends DBFunctions.execute with its SQLException; CSV
 * records become rows of their column types, and a value not of its column's type ends the loading after the rows
 * before it.
 */
class DatabasePlumbingTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void startDatabase() throws Exception {
		TestDatabase.start(dir);
	}

	@AfterAll
	static void stopDatabase() throws IOException {
		assertEquals(DBServerState.STOPPED, TestDatabase.stop());
		assertFalse(Files.exists(dir.resolve("db/derbyserver.pid")));
	}

	private static List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection conn = DBUtilities.getPooledConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getString(i));
				}
				rows.add(String.join("|", row));
			}
		}
		return rows;
	}

	@Test
	void theDerbyServerRunsOnceWithItsProcessIdInAFile() throws Exception {
		long pid = Long.parseLong(Files.readString(dir.resolve("db/derbyserver.pid")).trim());
		assertTrue(ProcessHandle.of(pid).orElseThrow().isAlive());
		assertEquals(DBServerState.STARTED, DerbyImpl.startServer(JDBCHelper.initialize(new IFileURLResolver() { }),
				dir.resolve("db").toFile(), DBUtilities.getServerPort()));
		assertEquals(Long.toString(pid), Files.readString(dir.resolve("db/derbyserver.pid")));
	}

	@Test
	void tablesAreCreatedOnceForTheDerbyFlavorAndAFailingStatementEndsItsOperation() throws Exception {
		String sql = """
				-- The crew of the island
				CREATE TABLE PLUMBING.CREW (
					name VARCHAR(40) NOT NULL ,
					notes TEXT ,
					bio TEXT(500)
				);
				FLAVOR_MYSQL: CREATE TABLE PLUMBING.MYSQL_ONLY (id INT);
				FLAVOR_DERBY: INSERT INTO PLUMBING.CREW (name) VALUES ('Ada');
				""";
		try (Connection conn = DBUtilities.getPooledConnection()) {
			assertFalse(DBUtilities.isTableCreated(conn, "PLUMBING", "CREW"));
			for (int run = 0; run < 2; run++) {
				DBUtilities.createTables(conn, new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8)));
			}
			assertTrue(DBUtilities.isTableCreated(conn, "PLUMBING", "CREW"));
			assertFalse(DBUtilities.isTableCreated(conn, "PLUMBING", "MYSQL_ONLY"));
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT notes,bio FROM PLUMBING.CREW")) {
				ResultSetMetaData md = rs.getMetaData();
				assertEquals("VARCHAR(4096) VARCHAR(500)", md.getColumnTypeName(1) + "(" + md.getPrecision(1) + ") "
						+ md.getColumnTypeName(2) + "(" + md.getPrecision(2) + ")");
			}
		}
		assertEquals(List.of("Ada"), rows("SELECT name FROM PLUMBING.CREW"));

		SQLException failed = assertThrows(SQLException.class, () -> DBFunctions.execute(conn -> {
			try (Statement st = conn.createStatement()) {
				return st.executeUpdate("INSERT INTO PLUMBING.CREW (name) VALUES (NULL)");
			}
		}));
		assertEquals("23502", failed.getSQLState());
		assertEquals(Integer.valueOf(1), DBFunctions.execute(conn -> {
			try (Statement st = conn.createStatement()) {
				return st.executeUpdate("INSERT INTO PLUMBING.CREW (name) VALUES ('Bo')");
			}
		}));
	}

	@Test
	void csvRecordsBecomeRowsOfTheirColumnTypes() throws Exception {
		try (Connection conn = DBUtilities.getPooledConnection(); Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE PLUMBING.LOG (id INTEGER, name VARCHAR(20), big BIGINT, ok BOOLEAN, lat DOUBLE,"
					+ " amount DECIMAL(8,2), day DATE, clock TIME, stamp TIMESTAMP)");
			String csv = """
					1,"Ada, Lovelace",9000000000,true,78.22,12.50,2026-12-11,06:30:00,2026/12/11 6.30.00.5
					2,Bo,\\N,0,-1.5,0,2026/01/02,23.59.59,null
					3,Annulled,\\N,\\N,\\N,\\N,\\N,\\N,\\N
					""";
			try (DefaultTableLoader loader = new DefaultTableLoader(new StringReader(csv), conn, "PLUMBING.LOG", true,
					"id", "name", "big", "ok", "lat", "amount", "day", "clock", "stamp")) {
				loader.processReader();
			}
		}
		assertEquals(List.of("1|Ada, Lovelace|9000000000|true|78.22|12.50|2026-12-11|06:30:00|2026-12-11 06:30:00.5",
				"2|Bo|null|false|-1.5|0.00|2026-01-02|23:59:59|null", "3|Annulled|null|null|null|null|null|null|null"), rows("SELECT * FROM PLUMBING.LOG ORDER BY id"));
	}

	@Test
	void aValueNotOfItsColumnsTypeEndsTheLoadingAfterTheRowsBeforeIt() throws Exception {
		try (Connection conn = DBUtilities.getPooledConnection(); Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE PLUMBING.TALLY (n INTEGER, name VARCHAR(20))");
			try (DefaultTableLoader loader = new DefaultTableLoader(new StringReader("1,one\n2,two\nthree,3\n4,four\n"), conn,
					"PLUMBING.TALLY", false, "n", "name")) {
				IOException refused = assertThrows(IOException.class, loader::processReader);
				assertTrue(refused.getMessage().startsWith("Parsing error for column 'n': SQL data type INTEGER, got three, value = three"),
						refused.getMessage());
			}
		}
		assertEquals(List.of("1|one", "2|two"), rows("SELECT * FROM PLUMBING.TALLY ORDER BY n"));
	}
}
