package com.galvedor.server.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.jdbc.DBServerState;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.server.app.DBApp;
import com.galvedor.server.loadbalancer.db.DBLoadBalancer;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.wsfile.WSFileProviderEngine;

/**
 * The server's database as the server uses it past the licence gate ({@code JettyRunConfiguration.onStartServer}):
 * DerbyImpl starts the Derby network server on a new directory, the base tables are made from
 * {@code createBaseTables.sql}, and the framework's own operations work on them: groups found by name in any case,
 * user accounts with their groups, details, password and failed logins, the applications stored in the database
 * that the start loads, a profile image backed up in the user files table, and the load balancer's tables. Derby is
 * started once for the class and stopped the way the server's shutdown hook stops it.
 */
class DatabaseTest {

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

	private static Set<String> names(GroupInfo[] groups) {
		return Arrays.stream(groups).map(GroupInfo::getName).collect(Collectors.toSet());
	}

	@Test
	void groupsAreFoundByNameInAnyCaseAndNamedOnce() throws SQLException {
		GroupInfo created = GroupInfo.createGroup("Expedition-Crew", "The crew", false, true);
		try (Connection conn = DBUtilities.getPooledConnection()) {
			GroupInfo found = GroupInfo.getGroup(conn, "expedition-crew");
			assertEquals(created.gid, found.gid);
			assertEquals("Expedition-Crew", found.getName());
			assertEquals("The crew", found.getDescription());
			assertTrue(found.areAllAppsAllowed());
			assertFalse(found.isDisabled());
			assertThrows(SQLException.class, () -> GroupInfo.createGroup(conn, "EXPEDITION-CREW", "", false, false));
		}
	}

	@Test
	void userAccountKeepsItsGroupsDetailsPasswordAndFailedLogins() throws SQLException {
		GroupInfo.createGroup("Readers", "", false, false);
		GroupInfo writers = GroupInfo.createGroup("Writers", "", false, false);
		UserAuthentication auth = UserAuthentication.getInstance();
		String hash = auth.createNewPasswordHash("Alice", "s3cret!");
		BasicUserInfo created = BasicUserInfo.createNewUser("Alice", hash, true, "alice@example.com", "en,fr", false,
				Map.of("IZS-FullName", "Alice N"), "readers");
		try (Connection conn = DBUtilities.getPooledConnection()) {
			BasicUserInfo info = auth.getUser(conn, "ALICE").getBasicUserInfo();
			assertEquals(created.id, info.id);
			assertEquals("Alice", info.userName);
			assertEquals("alice@example.com", info.email);
			assertEquals(List.of("en", "fr"), info.langCodes);
			assertTrue(info.mustChangePassword());
			assertEquals("Alice N", info.getDetails().get("IZS-FullName"));
			assertEquals(Set.of("Readers"), names(info.getGroups(false)));

			assertEquals(1, info.addGroups(conn, writers));
			assertEquals("Alice N", info.setUserDetail(conn, "IZS-FullName", "Alice NORTHWIND"));
			info.updateFailedLogin(conn, null);
			conn.commit();

			BasicUserInfo reloaded = auth.getUser(conn, "alice").getBasicUserInfo();
			assertEquals(Set.of("Readers", "Writers"), names(reloaded.getGroups(false)));
			assertEquals(Map.of("IZS-FullName", "Alice NORTHWIND"), reloaded.getDetails());
			assertEquals(1, reloaded.getFailCount());
			assertNotNull(auth.getUser(conn, "alice", "s3cret!"));
			assertNull(auth.getUser(conn, "alice", "secret"));
			assertThrows(SQLException.class, () -> BasicUserInfo.createNewUser(conn, "ALICE", hash, false, null, null, false, null));
		}
	}

	@Test
	void enabledAndApprovedAppsOfTheDatabaseAreLoadedWithTheirJar() throws Exception {
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
			out.putNextEntry(new JarEntry("app/hello.txt"));
			out.write("Hello".getBytes(StandardCharsets.UTF_8));
		}
		long icu, bigace;
		try (Connection conn = DBUtilities.getPooledConnection()) {
			try (PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO IZS.APPS (app_id,app_name_id,enabled,def_version,created) VALUES (?,?,TRUE,?,1000)")) {
				for (String[] app : new String[][] { { "cloud.normelin.icu", "1.0" }, { "cloud.normelin.bigace", "2.0" } }) {
					ps.setString(1, app[0]);
					ps.setString(2, app[0]);
					ps.setString(3, app[1]);
					ps.executeUpdate();
				}
			}
			icu = DBFunctions.getAppID(conn, "Cloud.Normelin.ICU");
			bigace = DBFunctions.getAppID(conn, "cloud.normelin.bigace");
			try (PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO IZS.APP_INSTANCE (aid,version,enabled,approval,environment,created,path,jar) VALUES (?,?,TRUE,?,'production',3000,'/icu',?)")) {
				ps.setLong(1, icu);
				ps.setString(2, "1.0");
				ps.setInt(3, 0);
				ps.setBytes(4, jar.toByteArray());
				ps.executeUpdate();
				ps.setLong(1, bigace);
				ps.setString(2, "2.0");
				ps.setInt(3, 1); // waiting for approval
				ps.executeUpdate();
			}
		}
		DBApp[] apps = DBFunctions.getEnabledApps(Set.of());
		assertEquals(1, apps.length);
		DBApp app = apps[0];
		assertEquals("cloud.normelin.icu", app.appID);
		assertEquals(icu, app.aid);
		assertEquals("1.0", app.version);
		assertEquals("production", app.environment);
		assertEquals("/icu", app.path);
		assertEquals(3000L, app.created);
		assertArrayEquals("Hello".getBytes(StandardCharsets.UTF_8), app.jar.getEntryData("app/hello.txt"));
	}

	@Test
	void profileImageIsBackedUpInTheUserFilesTable() throws Exception {
		UserAuthentication auth = UserAuthentication.getInstance();
		BasicUserInfo.createNewUser("bob", auth.createNewPasswordHash("bob", "pw"), false, null, null, false, null);
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		try (Connection conn = DBUtilities.getPooledConnection()) {
			AuthenticatedUser bob = auth.getUser(conn, "bob");
			Files.createDirectories(dir.resolve("files"));
			WSFileProviderEngine engine = new WSFileProviderEngine(dir.resolve("files").toFile());
			File image = new File(bob.getUserFileProvider(engine).getRoot(), "bob.png");
			Files.write(image.toPath(), png);
			bob.setProfileImage(engine, conn, "IZS-UploadImage", image);

			try (PreparedStatement ps = conn.prepareStatement(
					"SELECT size,crc32,extension,descr,data FROM IZS.USER_FILES WHERE uid=? AND filename=?")) {
				ps.setLong(1, bob.getBasicUserInfo().id);
				ps.setString(2, "bob.png");
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					CRC32 crc = new CRC32();
					crc.update(png);
					assertEquals(png.length, rs.getInt(1));
					assertEquals((int) crc.getValue(), rs.getInt(2));
					assertEquals("png", rs.getString(3));
					assertEquals("Profile image for bob", rs.getString(4));
					assertArrayEquals(png, rs.getBytes(5));
				}
			}
			assertEquals("bob.png", auth.getUser(conn, "bob").getBasicUserInfo().getDetails().get("IZS-UploadImage"));
		}
	}

	@Test
	void loadBalancerTablesAreCreatedOnce() throws SQLException {
		assertTrue(DBLoadBalancer.createTables());
		assertFalse(DBLoadBalancer.createTables());
	}
}
