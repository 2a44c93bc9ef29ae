package cloud.normelin.icu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.Utilities;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.StartBehindTheGate;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.translate.TranslationEngine;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import stubs.browser.StandInBrowser;
import stubs.browser.StandInBrowser.Device;
import stubs.googletranslate.GoogleTranslateStandIn;

/**
 * What the ICU app does, through sessions that the stand-in browser opens on the development
 * server started behind the licence gate, driven as a user's presses and entries drive them. Mail goes to an SMTP
 * server on loopback (GreenMail), through the server's mail sender that the app's setting mailSender names. The team
 * accounts are those the app makes in Derby at its first session; their passwords are random, so a test learns one
 * as a member does: "forgot password", the mail, and the change that the first sign-in asks for.
 */
class IcuSessionTest {

	private static final Pattern NEW_PASSWORD = Pattern.compile("New password: (\\S+)");

	private static StartBehindTheGate started;
	private static GreenMail mail;
	private static GoogleTranslateStandIn translate;
	private static File logEntryDirectory;
	private static boolean logEntryDirectoryMade;

	/** The passwords the tests set, by user name */
	private static final Map<String, String> passwords = new HashMap<>();

	@BeforeAll
	static void start() throws Exception {
		// The log entries are kept beside the server's directory; on a server the directory is made by hand
		logEntryDirectory = new File("ICU-LogEntryData").getAbsoluteFile();
		logEntryDirectoryMade = logEntryDirectory.mkdir();
		mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		started = StartBehindTheGate.start("-config", "server/config.iiziServer", "-app", "icu", "-project", "003_normelin/icu");
		// The mail sender "icu" of the configuration, made again for the port of the SMTP server
		((IntProp)started.server.getServerSettings().getProp("icu", MailProps.class).getProp("port")).setPropValue(mail.getSmtp().getPort());
		MailSender.getInstance("icu").dispose();
		// Translation: the Google Translate stand-in, with the key of the app setting
		translate = new GoogleTranslateStandIn("local-key").start(0);
		System.setProperty("iizi." + TranslationEngine.GOOGLE_TRANSLATE_URL_SETTING, translate.getBaseURL());
		for (AppFactory app : started.server.getApplications()) {
			app.getModuleProjects()[0].getSettings().getModuleApp().getProp(ModuleProjectSettings.CUSTOM_APP, StringMapProp.class)
				.put(Translate.API_KEY_SETTING, "local-key");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
		mail.stop();
		translate.stop();
		System.clearProperty("iizi." + TranslationEngine.GOOGLE_TRANSLATE_URL_SETTING);
		if (logEntryDirectoryMade) {
			Utilities.deleteDirectoryRecursive(logEntryDirectory.toPath(), null);
		}
	}

	static StandInBrowser open(Device device, boolean landscape, String lang) throws Exception {
		StandInBrowser browser = new StandInBrowser("127.0.0.1", started.port, "icu", "iiziRun Developer", lang, device, landscape);
		browser.open();
		browser.awaitSession(30);
		assertTrue(browser.await(60, () -> browser.getShownPanel() != null), "no panel shown");
		return browser;
	}

	static StandInBrowser open() throws Exception {
		return open(Device.DESKTOP, false, "en");
	}

	/** Waits until the text of the panel shown, with its message box, holds a text */
	static String awaitShown(StandInBrowser browser, String text) throws Exception {
		return browser.awaitShown(text, 20);
	}

	/** Answers the message box shown with its button N, and waits until it is gone */
	static void answer(StandInBrowser browser, int button) throws Exception {
		browser.answer(button);
		for (long end = System.currentTimeMillis() + 20_000; browser.show(null).contains("message box ["); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "The message box stays");
		}
	}

	/** Waits until the messages of the server hold one that starts with a text */
	static void awaitMessage(StandInBrowser browser, String start) throws Exception {
		if (!browser.await(20, () -> browser.getMessages().stream().anyMatch(m -> m.startsWith(start)))) {
			throw new AssertionError("No message " + start + ": " + browser.getMessages() + "\n" + browser.show(null));
		}
	}

	/** Goes from the home panel to the sign-in panel and enters a user name and a password */
	static void enter(StandInBrowser browser, String userName, String password) throws Exception {
		browser.press("home-desktop/signin");
		assertTrue(browser.await(20, () -> "signin-desktop".equals(browser.getShownPanel())));
		browser.type("signin-desktop/userName", userName);
		browser.type("signin-desktop/password", password);
	}

	/** The last mail received for an address with a subject; the SMTP server keeps the mails by recipient */
	static MimeMessage lastMail(String address, String subject, int mails) throws Exception {
		assertTrue(mail.waitForIncomingEmail(20_000, mails));
		MimeMessage last = null;
		for (MimeMessage message : mail.getReceivedMessages()) {
			if (subject.equals(message.getSubject()) && List.of(message.getAllRecipients()).toString().contains(address)) {
				last = message;
			}
		}
		assertTrue(last != null, "No mail " + subject + " to " + address);
		return last;
	}

	/** The password mailed to an address by "forgot password" */
	static String mailedPassword(String address, int mails) throws Exception {
		String body = lastMail(address, "Password Reset -- The Impossible Cleanup", mails).getContent().toString();
		Matcher matcher = NEW_PASSWORD.matcher(body);
		assertTrue(matcher.find(), body);
		return matcher.group(1);
	}

	/**
	 * Signs a team member in with a known password: the first time, "forgot password" mails one, and the first
	 * sign-in with it changes it.
	 */
	static StandInBrowser signIn(String userName, String address) throws Exception {
		StandInBrowser browser = open();
		String password = passwords.get(userName);
		if (password == null) {
			enter(browser, userName, "");
			int mails = mail.getReceivedMessages().length;
			browser.press("signin-desktop/forgotPassword");
			awaitShown(browser, "message=\"Your password has been reset.");
			answer(browser, 0);
			String mailed = mailedPassword(address, mails + 1);
			browser.type("signin-desktop/password", mailed);
			browser.press("signin-desktop/signin");
			awaitShown(browser, "you are required to change you password");
			answer(browser, 0);
			assertTrue(browser.await(20, () -> "change-password-desktop".equals(browser.getShownPanel())));
			password = userName + "-Secret1";
			browser.type("change-password-desktop/oldPassword", mailed);
			browser.type("change-password-desktop/newPassword1", password);
			browser.type("change-password-desktop/newPassword2", password);
			browser.press("change-password-desktop/changePassword");
			awaitMessage(browser, "Toast: Password changed successfully");
			passwords.put(userName, password);
		} else {
			enter(browser, userName, password);
			browser.press("signin-desktop/signin");
			awaitMessage(browser, "Toast: You are now signed in successfully");
		}
		assertTrue(browser.await(20, () -> "team-admin-desktop".equals(browser.getShownPanel())), browser.getShownPanel());
		return browser;
	}

	@Test
	void eachDeviceGetsItsPanels() throws Exception {
		try (StandInBrowser desktop = open(); StandInBrowser portrait = open(Device.PHONE, false, "en");
				StandInBrowser landscape = open(Device.PHONE, true, "en")) {
			assertEquals("home-desktop", desktop.getShownPanel());
			assertEquals("home-phone-portrait", portrait.getShownPanel());
			assertEquals("home-phone-landscape", landscape.getShownPanel());
		}
	}

	@Test
	void theSessionOpensWithItsClockAndSwitchesLanguage() throws Exception {
		try (StandInBrowser browser = open()) {
			String home = awaitShown(browser, "home-desktop/version [UILabel] vsField=\"version\" text=\"App version 1.0.4.");
			assertTrue(home.contains("text=\"Expedition completed • 6/30/24"), home);
			assertFalse(home.contains("localTime [UILabel] vsField=\"localTime\" text=\"\""), home);
			browser.press("home-desktop/lang");
			awaitShown(browser, "home-desktop/lang [UIImage] vsAction=\"toggle-language\" title=\"Change language to English\"");
			awaitShown(browser, "text=\"L'expédition est terminée • ");
			browser.press("home-desktop/overview");
			assertTrue(browser.await(20, () -> "overview-desktop".equals(browser.getShownPanel())));
			String overview = awaitShown(browser, "overview-desktop/rem [UIOutput] counter=\"var D='9,322 kg',F=9322,");
			assertTrue(overview.contains("overview-desktop/rec [UIOutput] counter=\"var D='2,310 kg',F=2310,"), overview);
		}
		try (StandInBrowser french = open(Device.DESKTOP, false, "fr")) {
			awaitShown(french, "title=\"Change language to English\"");
		}
	}

	@Test
	void wrongPasswordsAreRefusedThenLockTheAccountOut() throws Exception {
		try (StandInBrowser browser = open()) {
			enter(browser, "noahl", "not-the-password");
			for (int i = 0; i < 3; i++) {
				browser.press("signin-desktop/signin");
				awaitShown(browser, "message box [MessageBox] title=\"Sign in failed\" message=\"Invalid password\"");
				answer(browser, 0);
				browser.type("signin-desktop/password", "not-the-password");
			}
			browser.press("signin-desktop/signin");
			awaitShown(browser, "message=\"Too many failed sign-in attempts, please retry later\"");
		}
	}

	@Test
	void aPasswordResetIsDeniedToStoresAndUnknownAccounts() throws Exception {
		try (StandInBrowser browser = open()) {
			int mails = mail.getReceivedMessages().length;
			enter(browser, "google-play-admin", "");
			browser.press("signin-desktop/forgotPassword");
			awaitShown(browser, "title=\"Password reset\" message=\"Password reset is denied for your account.\"");
			answer(browser, 0);
			browser.type("signin-desktop/userName", "nobody");
			browser.press("signin-desktop/forgotPassword");
			awaitShown(browser, "title=\"Password reset\" message=\"Password reset is denied for your account.\"");
			assertEquals(mails, mail.getReceivedMessages().length);
		}
	}

	@Test
	void anAccountOutsideTheTeamWithoutAnAddressKeepsItsPasswordAndSignsIn() throws Exception {
		BasicUserInfo.createNewUser("visitor", UserAuthentication.getInstance().createNewPasswordHash("visitor", "Visitor-1"), false,
				null, "en", false, null);
		try (StandInBrowser browser = open()) {
			enter(browser, "visitor", "");
			browser.press("signin-desktop/forgotPassword");
			awaitShown(browser, "title=\"Password reset\" message=\"The email specified is invalid.\"");
			answer(browser, 0);
			browser.type("signin-desktop/password", "Visitor-1");
			browser.press("signin-desktop/signin");
			awaitMessage(browser, "Toast: You are now signed in successfully");
		}
	}

	@Test
	void aMemberChangesPasswordAndEmail() throws Exception {
		try (StandInBrowser browser = signIn("alicen", "alice@northwind.example")) {
			browser.press("team-admin-desktop/change-pw");
			assertTrue(browser.await(20, () -> "change-password-desktop".equals(browser.getShownPanel())));
			browser.type("change-password-desktop/oldPassword", passwords.get("alicen"));
			browser.type("change-password-desktop/newPassword1", "alicen-Secret2");
			browser.type("change-password-desktop/newPassword2", "alicen-Secret3");
			browser.press("change-password-desktop/changePassword");
			awaitMessage(browser, "Toast: The two new passwords are not equal");
			browser.type("change-password-desktop/oldPassword", "wrong");
			browser.type("change-password-desktop/newPassword2", "alicen-Secret2");
			browser.press("change-password-desktop/changePassword");
			awaitMessage(browser, "Toast: Your old password does not match");
			browser.type("change-password-desktop/oldPassword", passwords.get("alicen"));
			browser.press("change-password-desktop/changePassword");
			awaitMessage(browser, "Toast: Password changed successfully");
			passwords.put("alicen", "alicen-Secret2");

			browser.press("team-admin-desktop/change-email");
			assertTrue(browser.await(20, () -> "setup-email-desktop".equals(browser.getShownPanel())));
			awaitShown(browser, "text=\"alice@northwind.example\"");
			browser.type("setup-email-desktop/email", "alice@northwind");
			browser.press("setup-email-desktop/changeEmail");
			awaitMessage(browser, "Toast: Invalid email address, please re-enter");
			browser.type("setup-email-desktop/email", "alice.n@northwind.example");
			browser.type("setup-email-desktop/password", "wrong");
			int shown = browser.getMessages().size();
			browser.press("setup-email-desktop/changeEmail");
			assertTrue(browser.await(20, () -> browser.getMessages().size() > shown));
			assertTrue(browser.getMessages().get(shown).startsWith("Toast: Your old password does not match"), browser.getMessages()::toString);
			assertEquals("alice@northwind.example", UserAuthentication.getInstance().getUser("alicen").getBasicUserInfo().email);
			browser.type("setup-email-desktop/password", "alicen-Secret2");
			browser.press("setup-email-desktop/changeEmail");
			awaitMessage(browser, "Toast: Your email was successfully changed");
			assertTrue(browser.await(20, () -> "team-admin-desktop".equals(browser.getShownPanel())));
			browser.press("team-admin-desktop/change-email");
			awaitShown(browser, "setup-email-desktop/email [UIText] vsField=\"change-email/email\" text=\"alice.n@northwind.example\"");
		}
	}

	@Test
	void theTeamAreaIsForMembersAndTheLogEntriesForAdmins() throws Exception {
		try (StandInBrowser browser = open()) {
			browser.press("home-desktop/team");
			awaitShown(browser, "title=\"Access Denied\" message=\"Access denied: you are not a member of the Expedition Team.\"");
		}
		try (StandInBrowser browser = signIn("henryg", "henry@greystoneconservation.example")) {
			String team = awaitShown(browser, "team-admin-desktop/log-entry [UIButton] vsAction=\"team/admin/log-entry-nav\" visible=\"false\"");
			assertTrue(team.contains("team-admin-desktop/profileIcon [UIImage] title=\"Henry GREYSTONE\""), team);
			browser.press("team-admin-desktop/home");
			assertTrue(browser.await(20, () -> "home-desktop".equals(browser.getShownPanel())));
			browser.press("home-desktop/team");
			assertTrue(browser.await(20, () -> "team-admin-desktop".equals(browser.getShownPanel())));
		}
		try (StandInBrowser browser = signIn("alicen", "alice@northwind.example")) {
			browser.press("team-admin-desktop/log-entry");
			assertTrue(browser.await(20, () -> "log-entry-desktop".equals(browser.getShownPanel())));
		}
	}

	@Test
	void aMemberSignsInRemembersAndSignsOut() throws Exception {
		StandInBrowser first = signIn("henryg", "henry@greystoneconservation.example");
		try (StandInBrowser browser = first) {
			browser.press("team-admin-desktop/signout");
			assertTrue(browser.await(20, () -> "signout-desktop".equals(browser.getShownPanel())));
			browser.type("signout-desktop/action", "2");
			browser.press("signout-desktop/signout");
			awaitMessage(browser, "Toast: You are now signed out");
			assertTrue(browser.getDeviceStorage().containsKey("dp.$icu_pass"), browser.getDeviceStorage().toString());
		}
		// the next session on the device signs in by itself from the sign-in panel
		StandInBrowser next = new StandInBrowser("127.0.0.1", started.port, "icu", "iiziRun Developer", "en", Device.DESKTOP, false);
		next.getDeviceStorage().putAll(first.getDeviceStorage());
		next.open();
		next.awaitSession(30);
		try (StandInBrowser browser = next) {
			assertTrue(browser.await(60, () -> "home-desktop".equals(browser.getShownPanel())));
			browser.press("home-desktop/signin");
			awaitMessage(browser, "Toast: You are now signed in successfully");
			browser.press("team-admin-desktop/signout");
			browser.type("signout-desktop/action", "0");
			browser.press("signout-desktop/signout");
			awaitMessage(browser, "Toast: You are now signed out");
			assertTrue(browser.await(10, () -> !browser.getDeviceStorage().containsKey("dp.$icu_pass")));
		}
	}

	/** Waits until the JSON store of the log entries, saved some seconds after a change, holds texts */
	static void awaitStore(StandInBrowser browser, String... texts) throws Exception {
		File store = new File(logEntryDirectory, "icu-logentries.json");
		assertTrue(browser.await(20, () -> {
			try {
				String json = Files.readString(store.toPath());
				return List.of(texts).stream().allMatch(json::contains);
			} catch (IOException e) {
				return false;
			}
		}), List.of(texts).toString());
	}

	/** The path of the log list item with a text and a time */
	static String logItem(String shown, String text, String time) {
		Matcher item = Pattern.compile("(log-desktop/list/log/\\d+) \\[MLItemProp\\] text=\"" + text + "\".* tt=\"" + time + "\"").matcher(shown);
		return item.find() ? item.group(1) : null;
	}

	@Test
	void anAdminAddsEditsTranslatesAndDeletesALogEntry() throws Exception {
		try (StandInBrowser browser = signIn("brunon", "bruno@northwind.example")) {
			browser.press("team-admin-desktop/log-entry");
			assertTrue(browser.await(20, () -> "log-entry-desktop".equals(browser.getShownPanel())));
			browser.type("log-entry-desktop/fullName", "Bruno NORTHWIND");
			browser.select("log-entry-desktop/type/collection", 1);
			// the type sets the form: a method to choose, a weight and a location
			awaitShown(browser, "log-entry-desktop/location/eastBeach [UIRadioButton] vsField=\"team/admin/log-entry/location\" rgrp=\"location\" text=\"East Beach — Henderson\" selected=\"true\"");
			// a cleared form has no date, refused as a date of another year
			browser.press("log-entry-desktop/clear-all");
			browser.press("log-entry-desktop/submitData");
			awaitShown(browser, "message=\"Invalid date/time: year must be 2024 (Collection also allows 2019)\"");
			answer(browser, 0);
			browser.press("log-entry-desktop/setNowDateTime");
			browser.select("log-entry-desktop/location/northBeach", 1);
			browser.select("log-entry-desktop/method/collection/team2019", 1);
			browser.press("log-entry-desktop/submitData");
			awaitShown(browser, "message=\"Invalid date/time: year must be 2024 (Collection also allows 2019)\"");
			answer(browser, 0);
			browser.type("log-entry-desktop/dateTime", "2024-06-20T10:15");
			browser.press("log-entry-desktop/submitData");
			awaitShown(browser, "message=\"Invalid weight: 0 kg. Range is 1-10000 kg\"");
			answer(browser, 0);
			browser.type("log-entry-desktop/weight", "120");
			browser.type("log-entry-desktop/notes-en", "The team collected plastic on the beach today");
			browser.press("log-entry-desktop/translateToFrench");
			awaitShown(browser, "vsField=\"team/admin/log-entry/notes-fr\" text=\"L'équipe collecté plastique sur la plage aujourd'hui\"");
			browser.press("log-entry-desktop/submitData");
			awaitMessage(browser, "Toast: Log Event entry added successfully");

			// the list shows it; its arrow edits it
			browser.press("log-entry-desktop/cancel");
			String added = logItem(awaitShown(browser, "[MLItemProp] text=\"Waste collection\""), "Waste collection", "Jun 20, 10:15 AM");
			browser.press(added);
			assertTrue(browser.await(20, () -> "log-entry-desktop".equals(browser.getShownPanel())));
			awaitShown(browser, "vsField=\"team/admin/log-entry/weight\" text=\"120\"");
			browser.type("log-entry-desktop/weight", "150");
			browser.press("log-entry-desktop/submitData");
			awaitMessage(browser, "Toast: Log Event entry modified successfully");

			// deleted after a confirmation; the store keeps the operations
			browser.press("log-entry-desktop/cancel");
			browser.press(logItem(awaitShown(browser, "[MLItemProp] text=\"Waste collection\""), "Waste collection", "Jun 20, 10:15 AM"));
			assertTrue(browser.await(20, () -> "log-entry-desktop".equals(browser.getShownPanel())));
			browser.press("log-entry-desktop/deleteEntry");
			awaitShown(browser, "message=\"Are you sure you wish to delete the log entry?\"");
			answer(browser, 0);
			assertTrue(browser.await(20, () -> "log-desktop".equals(browser.getShownPanel())));
			assertEquals(null, logItem(browser.show(null), "Waste collection", "Jun 20, 10:15 AM"));
			awaitStore(browser, "\"weight\":150", "\"operation\":\"DELETE\"");
		}
	}

	/** Presses a button of the home panel and waits for the panel it leads to */
	static void go(StandInBrowser browser, String button, String panel) throws Exception {
		browser.press("home-desktop/" + button);
		assertTrue(browser.await(20, () -> panel.equals(browser.getShownPanel())), browser.getShownPanel());
	}

	@Test
	void theAboutPageShowsTheTeamAndAMembersCard() throws Exception {
		try (StandInBrowser browser = open()) {
			go(browser, "about", "about-desktop");
			String about = awaitShown(browser, "[MLItemProp] text=\"Henry GREYSTONE\"");
			Matcher henry = Pattern.compile("(about-desktop/body/center/team/leadership/\\d+) \\[MLItemProp\\] text=\"Henry GREYSTONE\"").matcher(about);
			assertTrue(henry.find(), about);
			assertFalse(about.contains("about-desktop/body/center/team/normelin/"), about);
			browser.press(henry.group(1));
			assertTrue(browser.await(20, () -> "team-member-desktop".equals(browser.getShownPanel())));
			awaitShown(browser, "team-member-desktop/text [UILabel] text=\"Greystone Conservation Fund (GCF)");
			browser.press("team-member-desktop/close");
			assertTrue(browser.await(20, () -> "about-desktop".equals(browser.getShownPanel())));
		}
	}

	@Test
	void theAboutPageShowsTheCompanyToItsMembersAndImagesByName() throws Exception {
		try (StandInBrowser browser = signIn("claran", "clara@northwind.example")) {
			browser.press("team-admin-desktop/home");
			go(browser, "about", "about-desktop");
			String about = awaitShown(browser, "about-desktop/body/center/team/normelin/3 [MLItemProp] text=\"Bruno NORTHWIND\"");
			assertTrue(about.contains("about-desktop/profileIcon [UIImage] title=\"Clara NORTHWIND\" icon=\"UNKNOWN-icon\""), about);
			assertTrue(about.contains("about-desktop/lang [UIImage] vsAction=\"toggle-language\" title=\"Changer la langue en Français\" icon=\"icon/fr\""), about);
			browser.press("about-desktop/lang");
			awaitShown(browser, "title=\"Change language to English\" icon=\"icon/en\"");
		}
	}

	@Test
	void externalLinksOpenInTheLanguageOfTheApp() throws Exception {
		try (StandInBrowser browser = open()) {
			go(browser, "about", "about-desktop");
			browser.press("about-desktop/hi-unesco");
			awaitMessage(browser, "Open window: https://whc.unesco.org/en/list/487/");
			browser.press("about-desktop/lang");
			awaitShown(browser, "title=\"Change language to English\"");
			browser.press("about-desktop/hi-unesco");
			awaitMessage(browser, "Open window: https://whc.unesco.org/fr/list/487/");
		}
	}

	@Test
	void theGalleryPausesAndPlays() throws Exception {
		try (StandInBrowser browser = open()) {
			go(browser, "gallery", "gallery-desktop");
			awaitShown(browser, "gallery-desktop/ctl/play [UIButton] visible=\"false\"");
			browser.press("gallery-desktop/ctl/pause");
			awaitShown(browser, "gallery-desktop/ctl/pause [UIButton] visible=\"false\"");
			browser.press("gallery-desktop/ctl/play");
			awaitShown(browser, "gallery-desktop/ctl/play [UIButton] visible=\"false\"");
		}
	}

	@Test
	void thePhoneGalleriesTurnTheirSlides() throws Exception {
		try (StandInBrowser browser = open(Device.PHONE, false, "en")) {
			browser.press("home-phone-portrait/gallery");
			awaitShown(browser, "gallery-phone-portait/swap/slide3 [UIImage] icon=\"icu:/image/gallery/slide3\"");
			awaitShown(browser, "gallery-phone-portait/swap [UISwapContainer] auto=\"3000\"");
			browser.press("gallery-phone-portait/pause");
			awaitShown(browser, "gallery-phone-portait/swap [UISwapContainer] auto=\"0\"");
			browser.press("gallery-phone-portait/play");
			awaitShown(browser, "gallery-phone-portait/swap [UISwapContainer] auto=\"3000\"");
		}
		try (StandInBrowser browser = open(Device.PHONE, true, "en")) {
			browser.press("home-phone-landscape/gallery");
			awaitShown(browser, "gallery-phone-landscape/swap [UISwapContainer] auto=\"3000\"");
		}
	}

	@Test
	void aVideoTabPlaysItsVideo() throws Exception {
		try (StandInBrowser browser = open()) {
			go(browser, "video", "video-desktop");
			browser.select("video-desktop/tabs", 2);
			awaitShown(browser, "3-intro-2024-720p.mp4");
		}
	}

	@Test
	void theIslandMapTogglesItsBags() throws Exception {
		try (StandInBrowser browser = open()) {
			go(browser, "map", "map-desktop");
			awaitShown(browser, "map-desktop/body/bag-msg [UIOutput] visible=\"false\"");
			browser.press("map-desktop/body/bags");
			awaitShown(browser, "map-desktop/body/bag-msg [UIOutput] visible=\"true\"");
			browser.press("map-desktop/body/bags");
			awaitShown(browser, "map-desktop/body/bag-msg [UIOutput] visible=\"false\"");
		}
	}

	@Test
	void theGoogleMapCentresOnHenderson() throws Exception {
		try (StandInBrowser browser = open()) {
			go(browser, "google", "google-map-desktop");
			browser.press("google-map-desktop/centerAndZoom");
			assertTrue(browser.await(20, () -> "google-map-desktop".equals(browser.getShownPanel())));
		}
	}

	@Test
	void theGoogleMapsShowTheCentreAndZoomOfTheVirtualSpace() throws Exception {
		String map = "map [UIMap] vlatitude=\"map/google/latitude\" vlongitude=\"map/google/longitude\" vzoom=\"map/google/zoom\" latitude=\"-24.375\" longitude=\"-128.323\" zoom=\"12.0\"";
		try (StandInBrowser browser = open()) {
			go(browser, "google", "google-map-desktop");
			browser.press("google-map-desktop/centerAndZoom");
			awaitShown(browser, "google-map-desktop/" + map);
		}
		try (StandInBrowser browser = open(Device.PHONE, false, "en")) {
			browser.press("home-phone-portrait/google");
			awaitShown(browser, "google-map-phone/" + map);
		}
	}

	/** Goes from the team panel to a panel of another VirtualSpace */
	static void team(StandInBrowser browser, String button, String panel) throws Exception {
		browser.press("team-admin-desktop/" + button);
		assertTrue(browser.await(20, () -> panel.equals(browser.getShownPanel())), browser.getShownPanel());
	}

	@Test
	void aMemberAddsAFunFactWhereTheDeviceIs() throws Exception {
		try (StandInBrowser browser = signIn("elisen", "elise@northwind.example")) {
			browser.moveTo(-24.3812, -128.3251);
			team(browser, "funfact", "funfact-desktop");
			awaitShown(browser, "funfact-desktop/fullName [UIText] vsField=\"fullName\" text=\"Elise NORTHWIND\"");
			browser.type("funfact-desktop/notes-en", "A turtle on the east beach");
			browser.press("funfact-desktop/submit");
			awaitMessage(browser, "Toast: Invalid date/time: year must be 2024");
			browser.type("funfact-desktop/dateTime", "2024-06-21T12:30");
			browser.press("funfact-desktop/submit");
			awaitMessage(browser, "Toast: Fun Fact successfully added");
			assertTrue(browser.await(20, () -> "team-admin-desktop".equals(browser.getShownPanel())));
			awaitStore(browser, "\"type\":\"FUN_FACT\"", "A turtle on the east beach", "-24.3812");
		}
	}

	@Test
	void aSecondFunFactInOneSessionTakesTheNewLocation() throws Exception {
		try (StandInBrowser browser = signIn("elisen", "elise@northwind.example")) {
			browser.moveTo(-24.3812, -128.3251);
			team(browser, "funfact", "funfact-desktop");
			browser.back();
			assertTrue(browser.await(20, () -> "team-admin-desktop".equals(browser.getShownPanel())));
			browser.moveTo(-24.3456, -128.2987);
			team(browser, "funfact", "funfact-desktop");
			browser.type("funfact-desktop/notes-en", "Frigate birds over the lagoon");
			browser.type("funfact-desktop/dateTime", "2024-06-22T09:00");
			browser.press("funfact-desktop/submit");
			awaitMessage(browser, "Toast: Fun Fact successfully added");
			awaitStore(browser, "Frigate birds over the lagoon", "-24.3456");
		}
	}

	@Test
	void aDistressCallMailsTheTeamWithTheLocation() throws Exception {
		try (StandInBrowser browser = signIn("henryg", "henry@greystoneconservation.example")) {
			browser.moveTo(-24.3701, -128.3102);
			team(browser, "distress", "distress-desktop");
			awaitShown(browser, "distress-desktop/geolocation [UILabel] text=\"Latitude = -24.37010");
			int mails = mail.getReceivedMessages().length;
			browser.type("distress-desktop/message", "Twisted ankle near the cave");
			browser.press("distress-desktop/send");
			awaitMessage(browser, "Toast: The distress message has been send successfully.");
			MimeMessage distress = lastMail("alice@northwind.example", "DISTRESS -- Henry GREYSTONE", mails + 1);
			String body = distress.getContent().toString();
			assertTrue(body.contains("Latitude = -24.37010") && body.contains("Twisted ankle near the cave"), body);
			assertTrue(distress.getAllRecipients().length > 10);
		}
	}

	@Test
	void theTestLocationShowsTheDeviceLocationAndTheClockButtonsAnswer() throws Exception {
		try (StandInBrowser browser = signIn("henryg", "henry@greystoneconservation.example")) {
			browser.moveTo(-24.3500, -128.3000);
			team(browser, "test-location", "test-location-desktop");
			awaitShown(browser, "test-location-desktop/geolocation [UILabel] text=\"");
			awaitShown(browser, "-24.35");
			browser.press("test-location-desktop/close");
			assertTrue(browser.await(20, () -> "team-admin-desktop".equals(browser.getShownPanel())));
		}
		try (StandInBrowser browser = signIn("alicen", "alice@northwind.example")) {
			browser.press("team-admin-desktop/manualClockIn");
			awaitMessage(browser, "Toast: SOON...");
		}
	}

	@Test
	void aStoresAccountIsRefusedAnyChange() throws Exception {
		StringBuilder password = new StringBuilder();
		UserAuthentication.getInstance().getUser("google-play-admin").getBasicUserInfo().resetPassword(password);
		try (StandInBrowser browser = open()) {
			enter(browser, "google-play-admin", password.toString());
			browser.press("signin-desktop/signin");
			awaitShown(browser, "you are required to change you password");
			answer(browser, 0);
			assertTrue(browser.await(20, () -> "change-password-desktop".equals(browser.getShownPanel())));
			browser.type("change-password-desktop/oldPassword", password.toString());
			browser.type("change-password-desktop/newPassword1", "stores-Secret1");
			browser.type("change-password-desktop/newPassword2", "stores-Secret1");
			browser.press("change-password-desktop/changePassword");
			awaitMessage(browser, "Toast: Access Denied");
			assertFalse(browser.getMessages().contains("Toast: Password changed successfully"));
		}
	}

	@Test
	void theLogDetailsListTheEntries() throws Exception {
		try (StandInBrowser browser = open()) {
			go(browser, "log", "log-desktop");
			browser.press("log-desktop/details");
			assertTrue(browser.await(20, () -> "log-details-desktop".equals(browser.getShownPanel())));
			awaitShown(browser, "log-details-desktop/list/log/1 [MLItemProp] text=\"Day 30 • Completed\"");
		}
	}

	@Test
	void rememberMeAtSignInKeepsTheAccountOnTheDevice() throws Exception {
		signIn("karind", "karin@greystoneconservation.example").close();
		try (StandInBrowser browser = open()) {
			enter(browser, "karind", passwords.get("karind"));
			browser.select("signin-desktop/rememberMe", 1);
			awaitShown(browser, "signin-desktop/rememberMe [UICheckBox] vsField=\"signin/rememberMe\" checked=\"1\"");
			browser.press("signin-desktop/signin");
			awaitMessage(browser, "Toast: You are now signed in successfully");
			assertTrue(browser.await(10, () -> browser.getDeviceStorage().containsKey("dp.$icu_pass")), browser.getDeviceStorage().toString());
			assertTrue(browser.getDeviceStorage().containsKey("dp.$icu_user"), browser.getDeviceStorage().toString());
		}
	}

	@Test
	void theHomeAndOverviewShowTheExpeditionDatesAndProgress() throws Exception {
		for (boolean[] phone : new boolean[][] {{false, false}, {true, false}, {true, true}}) {
			try (StandInBrowser browser = open(phone[0] ? Device.PHONE : Device.DESKTOP, phone[1], "en")) {
				String home = browser.getShownPanel();
				String shown = awaitShown(browser, home + "/expedition-dateTime-start [UILabel] vsField=\"expedition-dateTime-start\" text=\"Jun 1, 2024, 8:00:00");
				assertTrue(shown.contains(home + "/expedition-dateTime-stop [UILabel] vsField=\"expedition-dateTime-stop\" text=\"Jun 30, 2024, 5:00:00"), shown);
				assertTrue(shown.contains(home + "/timeBeforeStart-large [UILabel] vsField=\"timeBeforeStart-large\" text=\"Expedition completed • 6/30/24"), shown);
				String overview = phone[0] ? "overview-phone" : "overview-desktop";
				browser.press(home + "/overview");
				assertTrue(browser.await(20, () -> overview.equals(browser.getShownPanel())));
				awaitShown(browser, overview + "/donut [UIOutput] vsField=\"overview/donut\" text=\"<svg ");
				awaitShown(browser, "stroke-dasharray=\"100 0\" stroke-dashoffset=\"25\"></circle><text x=\"21\" y=\"23\" text-anchor=\"middle\" font-size=\"5\">Completed</text></svg>\"");
			}
		}
	}

	@Test
	void thePhoneTeamMenuLeadsAnAdminToTheLogEntry() throws Exception {
		signIn("doran", "dora@northwind.example").close();
		try (StandInBrowser browser = open(Device.PHONE, false, "en")) {
			browser.press("home-phone-portrait/signin");
			assertTrue(browser.await(20, () -> "signin-phone".equals(browser.getShownPanel())));
			browser.type("signin-phone/userName", "doran");
			browser.type("signin-phone/password", passwords.get("doran"));
			browser.press("signin-phone/signin");
			assertTrue(browser.await(20, () -> "team-admin-phone".equals(browser.getShownPanel())), browser.getShownPanel());
			browser.press("team-admin-phone/menu/admin/enterLogData");
			assertTrue(browser.await(20, () -> "log-entry-phone".equals(browser.getShownPanel())), browser.getShownPanel());
		}
	}

	@Test
	void theLogEntryTypeLocationAndMethodArePickedByName() throws Exception {
		try (StandInBrowser browser = signIn("claran", "clara@northwind.example")) {
			browser.press("team-admin-desktop/log-entry");
			assertTrue(browser.await(20, () -> "log-entry-desktop".equals(browser.getShownPanel())));
			String form = awaitShown(browser, "log-entry-desktop/type/recycle [UIRadioButton] vsField=\"team/admin/log-entry/type\" rgrp=\"type\" text=\"Recycling\"");
			assertTrue(form.contains("log-entry-desktop/location/plasticOdyssey [UIRadioButton] vsField=\"team/admin/log-entry/location\" rgrp=\"location\" text=\"On M/V Plastic Odyssey vessel\""), form);
			assertTrue(form.contains("log-entry-desktop/method/remove/rib [UIRadioButton] vsField=\"team/admin/log-entry/method\" rgrp=\"remove\" text=\"Small boat — RIB landing\""), form);
			browser.type("log-entry-desktop/fullName", "Clara NORTHWIND");
			browser.select("log-entry-desktop/type/recycle", 1);
			// the type sets the location to the first one
			String picked = awaitShown(browser, "log-entry-desktop/location/eastBeach [UIRadioButton] vsField=\"team/admin/log-entry/location\" rgrp=\"location\" text=\"East Beach — Henderson\" selected=\"true\"");
			assertTrue(picked.contains("log-entry-desktop/type/recycle [UIRadioButton] vsField=\"team/admin/log-entry/type\" rgrp=\"type\" text=\"Recycling\" selected=\"true\""), picked);
			browser.type("log-entry-desktop/dateTime", "2024-06-22T09:00");
			browser.type("log-entry-desktop/weight", "40");
			browser.press("log-entry-desktop/submitData");
			awaitShown(browser, "message=\"Choose Method for Type \"Recycling\"\"");
			// the choices follow the session's language
			answer(browser, 0);
			browser.press("log-entry-desktop/lang");
			awaitShown(browser, "log-entry-desktop/type/collection [UIRadioButton] vsField=\"team/admin/log-entry/type\" rgrp=\"type\" text=\"Collecte des déchets\"");
		}
	}

	@Test
	void theOverviewAndAboutLinksOpenOnBothDevices() throws Exception {
		Map<String, String> links = Map.of("overview/m2019", "https://www.island-trust.example/projects/henderson-island",
			"overview/mstuff", "https://interactives.stuff.co.nz/2019/07/henderson-island-rubbish-plastic-ocean-waste/chapter1/",
			"overview/m2024", "https://www.cleanup.example/impossible-cleanup-expedition/",
			"overview/wrs", "https://www.cleanup.example/impossible-cleanup-expedition/#strategy",
			"overview/wt", "https://www.cleanup.example/impossible-cleanup-expedition/#waste-recycling",
			"about/hfc", "https://www.island-trust.example/", "about/po", "https://www.cleanup.example/");
		for (Device device : Device.values()) {
			try (StandInBrowser browser = open(device, false, "en")) {
				String home = browser.getShownPanel(), suffix = device == Device.DESKTOP ? "-desktop" : "-phone";
				for (String link : links.keySet().stream().sorted().toList()) {
					String[] page = link.split("/");
					if (!(page[0] + suffix).equals(browser.getShownPanel())) {
						if (!home.equals(browser.getShownPanel())) {
							browser.press(browser.getShownPanel() + "/home");
							assertTrue(browser.await(20, () -> home.equals(browser.getShownPanel())));
						}
						browser.press(home + '/' + page[0]);
						assertTrue(browser.await(20, () -> (page[0] + suffix).equals(browser.getShownPanel())));
					}
					browser.press(page[0] + suffix + '/' + page[1]);
					awaitMessage(browser, "Open window: " + links.get(link));
				}
			}
		}
	}
}
