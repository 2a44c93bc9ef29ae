package com.galvedor.server.agreement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.geo.RegionLocation;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.server.StartBehindTheGate;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserSessions;

import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;

/**
 * The licence agreements of the server's database as the server would offer them: the agreements are listed
 * with their texts or without, a text left out is loaded when asked for, and an agreement accepted in a client session
 * of the stand-in browser is stored in {@code IZS.ACC_AGR} with the session's address and the region lookup's
 * coordinates (a provider that knows one place). The text of an agreement deleted meanwhile is not loaded. The
 * numbering of the agreements by {@link LicenseAgreement#main} is LicenseAgreementTest's.
 */
class AgreementsTest {

	private static final String USER = "iiziRun Developer";

	private static StartBehindTheGate started;

	@BeforeAll
	static void start() throws Exception {
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "BIGACE", "-project", "003_normelin/BIGACE");
		RegionLocationService.initialize(new RegionLocationService("one-place", 5000) {
			@Override
			protected RegionLocation request(String address) {
				return new RegionLocation(address, "NO", "Svalbard", "Longyearbyen", 78.22, 15.65);
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
	}

	/** The client session of the stand-in browser, once the server has it */
	private static ClientSessionGyro clientSession() {
		for (UserSessions sessions : started.server.getActiveUserSessions().getUserSessions("BIGACE", USER)) {
			for (String id : sessions.getSessionIDs()) {
				ClientSessionGyro[] gyros = sessions.getAppSessionGyro(id).getClientSessionGyros();
				if (gyros.length > 0) {
					return gyros[0];
				}
			}
		}
		return null;
	}

	@Test
	void anAgreementIsListedReadAndAcceptedInAClientSession() throws Exception {
		LicenseAgreement created = LicenseAgreement.createLicenseAgreement("Terms", "EN_gb", "Terms of use", "Use it\r\nwell");
		List<LicenseAgreement> listed = LicenseAgreements.getLicenseAgreementIDs(null, false);
		assertEquals(1, listed.size());
		LicenseAgreement terms = listed.get(0);
		assertEquals(created.agreementId + " Terms en-gb Terms of use 0", terms.agreementId + " " + terms.agreementName + " "
				+ terms.languageCode + " " + terms.description + " " + terms.updatedById);
		assertTrue(terms.toString().endsWith(",text=[null]]"), terms.toString());
		assertEquals("Use it\nwell", terms.getAgreementText());
		assertTrue(LicenseAgreements.getLicenseAgreementIDs("Terms", false).get(0).toString().endsWith(",text=[Use it\nwell]]"));

		BasicUserInfo.createNewUser("signer", UserAuthentication.getInstance().createNewPasswordHash("signer", "Signer-1"), false,
				null, "en", false, null);
		AuthenticatedUser signer = UserAuthentication.getInstance().getUser("signer");
		long before = System.currentTimeMillis();
		try (StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, "BIGACE", USER, null, Device.DESKTOP, false)) {
			browser.open();
			browser.awaitSession(30);
			ClientSessionGyro[] gyro = new ClientSessionGyro[1];
			assertTrue(browser.await(60, () -> (gyro[0] = clientSession()) != null));
			new AcceptedAgreement(terms, "en-gb", signer, gyro[0]).setAccepted();
		}
		try (Connection conn = DBUtilities.getPooledConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT id,lang_code,uid,accepted,ip_address,longitude,latitude FROM IZS.ACC_AGR")) {
			assertTrue(rs.next());
			assertEquals(terms.agreementId + " en-gb " + signer.getBasicUserInfo().id + " 127.0.0.1 15.65 78.22", rs.getLong(1) + " "
					+ rs.getString(2) + " " + rs.getLong(3) + " " + rs.getString(5) + " " + rs.getDouble(6) + " " + rs.getDouble(7));
			assertTrue(rs.getLong(4) >= before && rs.getLong(4) <= System.currentTimeMillis());
		}
	}

	@Test
	void theTextOfAnAgreementDeletedMeanwhileIsNotLoaded() throws Exception {
		LicenseAgreement.createLicenseAgreement("Privacy", "sv", "Integritet", "Vi sparar inget");
		LicenseAgreement privacy = LicenseAgreements.getLicenseAgreementIDs(null, false).stream()
				.filter(agreement -> agreement.agreementName.equals("Privacy")).findFirst().orElseThrow();
		try (Connection conn = DBUtilities.getPooledConnection();
				PreparedStatement ps = conn.prepareStatement("DELETE FROM IZS.AGREEMENTS WHERE name=?")) {
			ps.setString(1, "Privacy");
			assertEquals(1, ps.executeUpdate());
			conn.commit();
		}
		assertEquals("Failed loading agreement", privacy.getAgreementText());
	}
}
