package com.galvedor.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.Value;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.DeviceAutoSignIn;
import com.galvedor.device.SignInPermissions;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.GProp;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.vs.VSField;
import com.galvedor.server.StartBehindTheGate;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.security.ServerSecurityManager;
import com.galvedor.server.wsfile.WSFileProviderEngine;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserIdentifier;

import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;

/**
 * Users, groups, passwords and profile pictures in the Derby database, called as the server and the ICU app
 * call them on the development server started behind the licence gate with the app icu: a sign-in to the app after
 * 15 failed ones disables the account, whose password then can be neither changed nor reset; a pending verification
 * of an address is marked done and a removed account no longer signs in, while an administrator's account is not
 * removed; the groups of an app's configuration are found by their names and renamed; a profile picture is rendered
 * once at each density. The remembered device sign-in of the app's {@code AppFactory.getUserAuthenticationUI()}, saved
 * on the stand-in browser of a session, reads back, and a changed byte of it is refused.
 */
class UserAccountsTest {

	private static StartBehindTheGate started;

	private static final UserAuthentication auth = UserAuthentication.getInstance();

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu");
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
	}

	private static BasicUserInfo create(String name, String password, Map<String, String> details) throws Exception {
		return BasicUserInfo.createNewUser(name, auth.createNewPasswordHash(name, password), false, name + "@example.test", "en",
				false, details);
	}

	private static SigninResult signIn(String name, String password) {
		return auth.validateUser(new UserIdentifier(name, password), "icu", null).result;
	}

	/** What the sign-in remembered on the client's device gives the fields of the sign-in */
	private static String remembered(IUserAuthenticationUI ui, ClientSessionGyro client, SignInPermissions permissions) throws Exception {
		VSField[] fields = new VSField[5]; // user name, password, remember user, remember password, provider
		List<String> read = new ArrayList<>();
		for (int i = 0; i < fields.length; i++) {
			(fields[i] = new VSField()).setRawValue(Value.Type.String.nullValue, (GProp<?>)null);
		}
		read.add(ui.initialize(client, permissions, fields[0], fields[1], fields[2], fields[3], fields[4]).getTokenizedString());
		for (VSField field : fields) {
			read.add(field.get_String());
		}
		return String.join("|", read);
	}

	@Test
	void aRememberedDeviceSignInReadsBackAndAChangedByteIsRefused() throws Exception {
		IUserAuthenticationUI ui = started.server.getApplication("icu").getUserAuthenticationUI();
		SignInPermissions permissions = SignInPermissions.builder().withAllowed().withRememberUserAllowed().withRememberPasswordAllowed()
				.withAutoSignInUserPasswordAllowed().withAutoSignInProviderAllowed();
		String developer = "iiziRun Developer", key = "dp.$" + DeviceAutoSignIn.NAME;
		try (StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, "icu", developer, null, Device.DESKTOP, false)) {
			browser.open();
			browser.awaitSession(30);
			assertTrue(browser.await(60, () -> browser.getShownPanel() != null));
			UserSessions sessions = started.server.getActiveUserSessions().getUserSessions("icu", developer).get(0);
			ClientSessionGyro client = sessions.getAppSessionGyro(sessions.getSessionIDs()[0]).getClientSessionGyros()[0];
			for (int i = 0; i < 10; i++) { // each with other random separators and mask
				assertTrue(ui.saveUser(client, AuthenticationProvider.Internal, "ronja", "Ronja-" + i, true, permissions));
				assertEquals("ON,USR,PSW,UP,SP|ronja|Ronja-" + i + "|true|true|Internal", remembered(ui, client, permissions));
			}
			// a byte changed inside the encryption that the server gives sensitive device parameters
			String[] saved = ServerSecurityManager.getInstance().decodeParameter(browser.getDeviceStorage().get(key)).split("\n");
			byte[] value = Utilities.decodeBase64(saved[1]);
			value[value.length / 2] ^= 1;
			browser.getDeviceStorage().put(key, ServerSecurityManager.getInstance().encodeParameter(saved[0] + "\n" + Utilities.encodeBase64(value)));
			assertEquals("-|||false|false|", remembered(ui, client, permissions));
		}
	}

	@Test
	void fifteenFailedSignInsDisableTheAccountAndItsPassword() throws Exception {
		BasicUserInfo created = create("ronja", "Ronja-1", null);
		// an empty password entered signs no one in
		assertEquals(SigninResult.INVALID_PASSWORD, auth.validateUser(new UserIdentifier("ronja", "Ronja-1"), "icu", "").result);
		try (Connection conn = DBUtilities.getPooledConnection();
				PreparedStatement ps = conn.prepareStatement("UPDATE IZS.USERS SET fail_count=14,last_fail=1 WHERE uid=?")) {
			ps.setLong(1, created.id); // 14 failures, the last one long ago
			ps.executeUpdate();
			conn.commit();
		}
		assertEquals(SigninResult.INVALID_PASSWORD, signIn("ronja", "wrong"));
		assertEquals(SigninResult.USER_DISABLED, signIn("RONJA", "Ronja-1"));
		assertEquals(SigninResult.USER_DISABLED, signIn("ronja", "Ronja-1"));
		BasicUserInfo info = auth.getUser("ronja").getBasicUserInfo();
		assertNotNull(info.changePassword("Ronja-1", "Ronja-2"));
		StringBuilder generated = new StringBuilder();
		assertNotNull(info.resetPassword(generated));
		assertEquals("", generated.toString());
		try (Connection conn = DBUtilities.getPooledConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT fail_count,disabled,hash_pw,change_pw FROM IZS.USERS WHERE uid=?")) {
			ps.setLong(1, created.id);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(17, rs.getInt(1));
				assertEquals("Too many invalid logins", rs.getString(2));
				assertEquals(created.getPasswordHash(), rs.getString(3));
				assertFalse(rs.getBoolean(4));
			}
		}
	}

	@Test
	void aVerifiedAddressIsMarkedAndARemovedAccountNoLongerSignsIn() throws Exception {
		BasicUserInfo info = create("tove", "Tove-1",
				Map.of("IZS-Email", "Tove@Example.test", "IZS-EmailVerify1", "tove@example.test,1,1000"));
		assertEquals(1, info.setEmailVerified("TOVE@example.test"));
		assertTrue(info.getDetails().get("IZS-EmailVerify1").startsWith("tove@example.test,3,"));
		assertEquals(0, info.setEmailVerified("tove@example.test"));
		assertEquals(-1, info.setEmailVerified("other@example.test"));

		assertEquals(SigninResult.SUCCESS, signIn("tove", "Tove-1"));
		try (Connection conn = DBUtilities.getPooledConnection()) {
			assertTrue(auth.getUser(conn, "tove").removeAccount(conn));
		}
		assertEquals(SigninResult.INVALID_USER, signIn("tove", "Tove-1"));
		assertThrows(NotFoundException.class, () -> auth.getUser("tove"));
	}

	@Test
	void theLinkOfAVerificationMailMarksTheAddressVerifiedAndAWrongCodeIsRefused() throws Exception {
		BasicUserInfo info = create("pia", "Pia-1", Map.of("IZS-Email", "pia@example.test", "IZS-EmailVerify1", "pia@example.test,0,1000"));
		String link = started.server.getEmailVerificationURL(info, "Pia@example.test", "http://127.0.0.1:" + started.port);
		HttpClient client = HttpClient.newHttpClient();
		// a code made the old way, the SHA-512 of "uid,email" that anyone can compute, is refused
		String computed = Utilities.toHex(ServerSecurityManager.digest((info.id + ",pia@example.test").getBytes(StandardCharsets.UTF_8)));
		HttpResponse<String> refused = client.send(HttpRequest.newBuilder(URI.create(link.replaceAll("code=.*", "code=" + computed))).build(), BodyHandlers.ofString());
		assertEquals(403, refused.statusCode());
		// and so is the link without its code
		assertEquals(403, client.send(HttpRequest.newBuilder(URI.create(link.replaceAll("&code=.*", ""))).build(), BodyHandlers.ofString()).statusCode());
		assertTrue(auth.getUser("pia").getBasicUserInfo().getDetails(true).get("IZS-EmailVerify1").startsWith("pia@example.test,0,"));

		HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(link)).build(), BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<body>The email address is verified.</body>"), page.body());
		assertTrue(auth.getUser("pia").getBasicUserInfo().getDetails(true).get("IZS-EmailVerify1").startsWith("pia@example.test,3,"));
	}

	@Test
	void anAdministratorsAccountIsNotRemoved() throws Exception {
		create("iiziAdmin", "Admin-1", null);
		try (Connection conn = DBUtilities.getPooledConnection()) {
			AuthenticatedUser admin = auth.getUser(conn, "iiziadmin");
			IllegalStateException refused = assertThrows(IllegalStateException.class, () -> admin.removeAccount(conn));
			assertEquals("Cannot remove account for user name iiziAdmin", refused.getMessage());
		}
		assertEquals(SigninResult.SUCCESS, signIn("iiziAdmin", "Admin-1"));
	}

	@Test
	void theGroupsOfAnAppsConfigurationAreFoundByNameAndRenamed() throws Exception {
		GroupInfo crew = GroupInfo.createGroup("Crew", "", false, false);
		GroupInfo guests = GroupInfo.createGroup("Guests", "", false, false);
		GroupInfo[] found = GroupInfo.getGroups(new String[] { "guests", "CREW" }, true);
		assertEquals(Arrays.asList(guests.gid, crew.gid), Arrays.stream(found).map(group -> group.gid).toList());

		assertFalse(guests.setInformation("crew", "Visitors of the island", null, null));
		assertTrue(guests.setInformation("Visitors", "Visitors of the island", true, null));
		GroupInfo visitors = GroupInfo.getGroups(new String[] { "visitors" }, true)[0];
		assertEquals(guests.gid, visitors.gid);
		assertEquals("Visitors of the island", visitors.getDescription());
		assertTrue(visitors.isDisabled());
		assertThrows(NotFoundException.class, () -> GroupInfo.getGroups(new String[] { "Guests" }, true));
	}

	@Test
	void theProfilePictureIsRenderedOnceAtEachDensity(@TempDir Path dir) throws Exception {
		create("ines", "Ines-1", null);
		try (Connection conn = DBUtilities.getPooledConnection()) {
			AuthenticatedUser ines = auth.getUser(conn, "ines");
			WSFileProviderEngine engine = new WSFileProviderEngine(dir.toFile());
			File upload = new File(ines.getUserFileProvider(engine).getRoot(), "ines.png");
			ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", upload);
			ines.setProfileImage(engine, conn, "IZS-UploadImage", upload);

			RuntimeImageDefinition image = ines.getProfileImage(40, 40, 0, false);
			assertEquals(ines.getProfileImageName(40, 40, 0), image.name);
			for (int size : new int[] { 40, 60, 80, 120, 160 }) {
				BufferedImage rendered = ImageIO.read(new File(upload.getParentFile(), "profileImage-" + size + "x" + size + ".png"));
				assertEquals(size + "x" + size / 2, rendered.getWidth() + "x" + rendered.getHeight());
			}
			assertSame(image, ines.getProfileImage(40, 40, 0, false));

			// a new picture under the same name is kept, and rendered anew
			ImageIO.write(new BufferedImage(100, 200, BufferedImage.TYPE_INT_RGB), "png", upload);
			ines.setProfileImage(engine, conn, "IZS-UploadImage", upload);
			assertTrue(upload.isFile());
			assertEquals(image.name, ines.getProfileImage(40, 40, 0, false).name);
			BufferedImage rendered = ImageIO.read(new File(upload.getParentFile(), "profileImage-40x40.png"));
			assertEquals("20x40", rendered.getWidth() + "x" + rendered.getHeight());
		}
	}
}
