/*
 * Backs the app's main virtual space. onCreate looks up the assets, images, database helper and
 * every field, group, table and action by path, picks the language, restores remembered sign-in
 * data and starts listening for timer and log-entry events. Annotated handlers then react to
 * language toggles, sign-in, sign-out, password and email changes, external links and the admin
 * log-entry form, while panels call the public methods for images, counters and edit data. State
 * is shared through fields: langCode selects formatters and texts, authUser and teamMember hold
 * the signed-in user, editedLogEntry switches add and edit. onCreate must run before any handler.
 */
package cloud.normelin.icu;

import cloud.normelin.icu.data.DBOps;
import cloud.normelin.icu.data.LogEntry;
import cloud.normelin.icu.data.LogEntryAddedListener;
import cloud.normelin.icu.data.MissionData;
import cloud.normelin.icu.team.TeamMember;
import cloud.normelin.icu.team.TeamMembers;
import cloud.normelin.icu.ui.EveryPanel;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.NotFoundException;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSDestroy;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.device.DeviceParameter;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionConnectionListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IToaster;
import com.galvedor.gyro.WindowOptions;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GeoLocation;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UIOutput;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserAuthenticationInfo;
import com.galvedor.text.IEnumLocaleString;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserIdentifier;
import com.galvedor.user.UserLocaleString;
import com.galvedor.util.IJarFile;
import com.galvedor.virtual.VirtualThreads;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The main VirtualSpace of the ICU app, handling language, sign-in/out,
 * expedition progress and log entries.
 */
@VS(ref = "icu:/vs/main")
public class MainVS {

	/**
	 * Shown in the "version" field followed by '.', SystemConfig.BUILD and the jar's modification
	 * date and time, e.g. "App version 1.0.4.<build> • <date> • <time>".
	 */
	private final static String APP_VERSION = "1.0.4";

	public final static boolean isTestMode = false;

	/**
	 * Turns on the INFO trace logs for language changes, focus moves, sign-in and external links,
	 * following SystemConfig.isDevelopmentMode.
	 */
	public final static boolean useTraceMode = SystemConfig.isDevelopmentMode;

	// translation engine for the log entry notes
	private final Translate translate;
	/**
	 * Set in onCreate and left null if DBOps.getInstance throws, which is why onDestroy checks it
	 * before removing the listener.
	 */
	DBOps dbOps;

	/**
	 * Registered as private data under this class's simple name in onCreate, so other code holding
	 * the app session can reach this instance.
	 */
	public AppSessionGyro appGyro;

	private PropCnr rootPropertyContainer;

	/**
	 * The container of the assets module.
	 */
	private PropCnr assetPropertyContainer;

	/**
	 * The current language code, will be either 'en' or 'fr'.
	 */
	public String langCode = "en";

	// language images
	public IImageTarget en_Lang;
	public IImageTarget fr_Lang;
	/**
	 * The four images are loaded in onCreate; if any one is missing the app session is disposed
	 * and start-up stops.
	 */
	public IImageTarget en_FrontHomePortrait;
	public IImageTarget fr_FrontHomePortrait;

	/**
	 * The main VirtualSpace.
	 */
	private VirtualSpace vsMain;

	// Team Member user info

	public TeamMember teamMember;
	/**
	 * Set by onSignInAction after a successful validation and cleared by onSignoutSuccess; many
	 * handlers refuse to act while it is null.
	 */
	public AuthenticatedUser authUser;
	private String email;
	/**
	 * True between a sign-in whose result demands a new password and the successful change; while
	 * true, cancelling the change signs the user out instead of returning focus.
	 */
	private boolean userMustChangePassword;

	// sign-in storing persistent info
	private DeviceParameter dp_action = new DeviceParameter("icu_act", true);
	/**
	 * The remembered action, user name and password are read together in onCreate and written back
	 * on sign-in, sign-out and password reset, once per connected client; dp_language holds the
	 * chosen language and dp_lastUser the most recent user name.
	 */
	private DeviceParameter dp_userName = new DeviceParameter("icu_user", true);
	private DeviceParameter dp_password = new DeviceParameter("icu_pass", true);
	private DeviceParameter dp_language = new DeviceParameter("icu_lang", false);
	private DeviceParameter dp_lastUser = new DeviceParameter("icu_last", false);
	/**
	 * The values last prepared for the device parameters; they are null when nothing is to be
	 * remembered.
	 */
	private String sAction;
	private String sUserName;
	private String sPassword;
	/**
	 * Credentials of the last successful sign-in or, at start-up, the remembered ones;
	 * onSignInNavigation needs them for auto sign-in and onSignOutAction writes them back when
	 * remembering.
	 */
	private String _userName;
	private String _password;
	/**
	 * Remember-me mode, 0, 1 or 2 as listed in onSignInAction; a stored value outside that range
	 * is read as 0.
	 */
	private int loginAction;

	public VSGroup vsgHome;
	private VSGroup vsgSignIn;
	private VSField vsfSigninRememberMe;
	private VSField vsfPasswordEmailChange;
	private VSField vsfNewEmailChange;
	private VSField vsfSigninUserName;
	private VSField vsfSigninPassword;
	private VSField vsfChangePasswordOld;
	private VSField vsfChangePasswordNew1;
	private VSField vsfChangePasswordNew2;
	private VSAction vsaSignIn;
	private VSAction vsaSignOut;
	private VSField vsfSignoutAction;
	private VSField vsfFullName;
	private VSField vsfFirstName;
	private VSField vsfLocalDate;
	private VSField vsfLocalTime;
	private VSField vsfElasped;
	private VSGroup vsgLog;
	private VSField vsfTimeBeforeStart_large;
	private VSField vsfTimeBeforeStart_small;
	private VSField vsfTimeBeforeStart_small_i;
	public int lastVideoIndex = -1;
	/**
	 * Receives the id of the entry passed to showLogEntryDetails.
	 */
	public VSField vsfLogDetailsID;

	private VSField vsfOverviewDonut;

	/**
	 * Each overview value has a text field with the formatted weight and an "-i" field with the
	 * plain integer; the counter script built by createCounterFunction reads both of the pair.
	 */
	private VSField vsfOverviewCollected2019;
	private VSField vsfOverviewCollected2019_i;

	private VSField vsfOverviewCollected2024;
	private VSField vsfOverviewCollected2024_i;

	private VSField vsfOverviewRemoved;
	private VSField vsfOverviewRemoved_i;

	private VSField vsfOverviewRecycled;
	private VSField vsfOverviewRecycled_i;

	// Group: 'team' 

	public VSGroup vsgTeam;
	private VSGroup vsgAdmin;
	private VSGroup vsgSignOut;

	private VSField vsfLogEntryFullName;
	private VSTable vstLogEntryTypes;
	private VSTable vstLogEntryLocations;
	private VSTable vstLogEntryMethods;
	public VSField vsfLogEntryType;
	private VSField vsfLogEntryDateTime;
	public VSField vsfLogEntryLocation;
	private VSField vsfLogEntryWeight;
	public VSField vsfLogEntryMethod;
	private VSField vsfLogEntryNotes_en;
	private VSField vsfLogEntryNotes_fr;
	private VSAction vsaLogEntryDelete;

	/**
	 * Cached enum values; the integer type and location fields are used as indices into these
	 * arrays, so reads are range-checked against their lengths before indexing.
	 */
	private static final LogEntry.Type[] types = LogEntry.Type.values();
	private static final LogEntry.Location[] locations = LogEntry.Location.values();

	/** 
	 * Listeners refreshing the date, time and expedition progress.
	 */
	private final Runnable timerListener = () -> onTimerEvent();
	/**
	 * Both refresh the clock and progress fields: timerListener is called by dbOps and logListener
	 * when a log entry is added. onDestroy removes both so they do not outlive the virtual space.
	 */
	private final LogEntryAddedListener logListener = (logEntry) -> onTimerEvent();

	/**
	 * Focus saved before the sign-in, sign-out, password or email panels take over;
	 * restoreFocusAfterChange returns to it once and then clears it.
	 */
	private IFocusComp focusedBeforeSignInOut;

	/**
	 * Focus to return to when the team member view closes; currentTeamMember is the member shown
	 * there.
	 */
	private IFocusComp prevTeamMemberfocusComp;
	private VSGroup vsgAboutTeamMember;
	public TeamMember currentTeamMember;

	/**
	 * The External links and related URL pair string table.
	 */
	private static final Map<String, String> externalLinks;
	/**
	 * Flat list of alternating link IDs and URLs; IDs ending in '-en' or '-fr' are language
	 * variants chosen by onOpenExternalLink. The list must have an even length, or the static
	 * block below reads past its end.
	 */
	private static final List<String> _links = List.of(
			"hi-unesco-en",
			"https://whc.unesco.org/en/list/487/",
			"hi-unesco-fr",
			"https://whc.unesco.org/fr/list/487/",
			"m2024-en",
			"https://www.cleanup.example/impossible-cleanup-expedition/",
			"m2024-fr",
			"https://www.cleanup.example/fr/expedition-2024/",
			"m2019",
			"https://www.island-trust.example/projects/henderson-island",
			"mstuff",
			"https://interactives.stuff.co.nz/2019/07/henderson-island-rubbish-plastic-ocean-waste/chapter1/",
			"wrs-en",
			"https://www.cleanup.example/impossible-cleanup-expedition/#strategy",
			"wrs-fr",
			"https://www.cleanup.example/fr/expedition-2024/#strategy",
			"wt-en",
			"https://www.cleanup.example/impossible-cleanup-expedition/#waste-recycling",
			"wt-fr",
			"https://www.cleanup.example/fr/expedition-2024/#waste-recycling",
			"hfc",
			"https://www.island-trust.example/",
			"po-en",
			"https://www.cleanup.example/",
			"po-fr",
			"https://www.cleanup.example/fr/",
			"poweredBy",
			"https://www.app-maker.example/",
			"onclick",
			"https://www.app-maker.example/");

	static {
		// The loop advances ii twice per pass, once inside the key read and once in the header:
		// pass one maps element 0 to element 1, pass two element 2 to element 3. The map is sized
		// for cc / 2 entries, one per pair.
		int cc = _links.size();
		HashMap<String, String> map = new HashMap<>(cc / 2);
		for (int ii = 0; ii < cc; ++ii) {
			map.put(_links.get(ii++), _links.get(ii));
		}
		// Made unmodifiable because the one map is shared by all instances.
		externalLinks = Collections.unmodifiableMap(map);
	}

	/**
	 * The external link options.
	 */
	private final static WindowOptions linkOptions = new WindowOptions(false);

	static {
		// Options for links opened through the first branch of onOpenExternalLink: full browser
		// chrome, scrolling and resizing, and media that plays inline without a user gesture.
		linkOptions.titlebar(true);
		linkOptions.location(true);
		linkOptions.menubar(true);
		linkOptions.toolbar(true);
		linkOptions.footer(true);
		linkOptions.setStatus(true);
		linkOptions.resizable(true);
		linkOptions.setScrollbars(true);
		linkOptions.allowInlineMediaPlayback(true);
		linkOptions.mediaPlaybackRequiresUserAction(false);
	}

	/**
	 * In all three formatter arrays index 0 is English and index 1 French; buildLocalDateTime
	 * picks the index from langCode.
	 */
	public static final DateTimeFormatter[] dateFormatters = {
			DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.ENGLISH),
			DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.FRENCH)
	};

	/**
	 * English uses a 12-hour clock with AM/PM, e.g. 02:30 PM, French a 24-hour clock, e.g. 14:30.
	 */
	public static final DateTimeFormatter[] timeFormatters = {
			new DateTimeFormatterBuilder().appendPattern("hh:mm a").toFormatter(Locale.ENGLISH),
			new DateTimeFormatterBuilder().appendPattern("HH:mm").toFormatter(Locale.FRENCH)
	};

	/**
	 * Format instants in the DBOps.PITCAIRN_zoneID zone, so expedition start and stop show the
	 * same local time to every client.
	 */
	public static final DateTimeFormatter[] dateTimeZoneFormatters = {
			DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(Locale.ENGLISH).withZone(DBOps.PITCAIRN_zoneID),
			DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(Locale.FRENCH).withZone(DBOps.PITCAIRN_zoneID)
	};

	/**
	 * Counter of translation requests: translateNotes increments it and writes a result only if
	 * the counter still equals the value captured when the request started; edits and clears also
	 * change it.
	 */
	private int translationIndex;

	public MainVS() {
		// The translation engine is Translate's shared instance, not something tied to the virtual
		// space.
		translate = Translate.getInstance();
	}

	/**
	 * Initializes the VirtualSpace: assets, fields, language and the
	 * remembered sign-in data.
	 */
	@OnVSCreate(name = "")
	public void onCreate(VSCreateEvent event) throws NotFoundException, ValueConversionException {
		appGyro = (AppSessionGyro) event.getAppSessionGyro();
		// Published under the class's simple name so other code working with the same app session
		// can look this instance up.
		appGyro.setPrivateData(MainVS.class.getSimpleName(), this);
		vsMain = event.getVirtualSpace();
		// Assets are looked up under the root container in the module directory of
		// BaseModules.ASSETS; a null result is handled only after the version field is written.
		rootPropertyContainer = vsMain.getNonVirtualized().getRootParent();
		assetPropertyContainer = rootPropertyContainer.getProp(BaseModules.ASSETS.getModuleDirectory(), PropCnr.class);

		// The appGyro.getAppFactory().getJarFile() is only non-null when in deployment mode.
		IJarFile jarFile = appGyro.getAppFactory().getJarFile();
		String dateInfo = " • ";
		// Without a jar the suffix reads " • DEVEL!"; otherwise it is the jar file's last-modified
		// instant as ISO date and ISO time in UTC, each preceded by " • ".
		if (jarFile == null) {
			dateInfo += "DEVEL!";
		} else {
			Instant instant = Instant.ofEpochMilli(jarFile.getJarFile().lastModified());
			dateInfo += DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDate.ofInstant(instant, DBOps.UTC_zoneID)) + " • " +
					DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofInstant(instant, DBOps.UTC_zoneID));
		}

		// Written before the checks below, which may dispose the session and return.
		vsMain.getField("version").set_String("App version " + APP_VERSION + '.' + SystemConfig.BUILD + dateInfo);

		if (assetPropertyContainer == null) {
			// the assets module is missing
			ILog.SEVERE(getClass(), "Failed initializing ICU app: Asset property container not found");
			appGyro.dispose();
			return;
		}

		en_Lang = getImage("icon/en");
		fr_Lang = getImage("icon/fr");
		en_FrontHomePortrait = getImage("home/front-port-en");
		fr_FrontHomePortrait = getImage("home/front-port-fr");

		// All four language images must resolve; a single missing one ends start-up with a severe
		// log entry.
		if (en_Lang == null || fr_Lang == null || en_FrontHomePortrait == null || fr_FrontHomePortrait == null) {
			ILog.SEVERE(getClass(),
					"Failed initializing ICU app: One of language images 'icon/en', 'icon/fr', 'home/front-port-en', 'home/front-port-fr' not found");
			appGyro.dispose();
			return;
		}

		// Throwable is caught so any failure while building the database helper disposes the
		// session instead of leaving a half-initialised virtual space.
		try {
			dbOps = DBOps.getInstance(assetPropertyContainer);
		} catch (Throwable e) {
			ILog.SEVERE(getClass(), "Failed initializing ICU app", e);
			appGyro.dispose();
			return;
		}

		// These lookups must come before setLanguage below, which refills the log-entry tables and
		// writes the date, time and progress fields through these references.
		vsgHome = vsMain.getGroup("home");
		vsgSignIn = vsMain.getGroup("signin");
		vsaSignIn = vsMain.getAction("signin-nav");
		vsgLog = vsMain.getGroup("log");
		vsfTimeBeforeStart_large = vsMain.getField("timeBeforeStart-large");
		vsfTimeBeforeStart_small = vsMain.getField("timeBeforeStart-small");
		vsfTimeBeforeStart_small_i = vsMain.getField("timeBeforeStart-small-i");
		vsfLogDetailsID = vsMain.getField("log/details/id");
		vsfLocalDate = vsMain.getField("localDate");
		vsfLocalTime = vsMain.getField("localTime");
		vsgTeam = vsMain.getGroup("team");
		vsgSignOut = vsMain.getGroup("team/signout");
		vsfSignoutAction = vsMain.getField("team/signout/action");
		vsaSignOut = vsMain.getAction("signout-nav");
		vsgAdmin = vsMain.getGroup("team/admin");
		vsfSigninUserName = vsMain.getField("signin/userName");
		vsfSigninPassword = vsMain.getField("signin/password");
		vsfSigninRememberMe = vsMain.getField("signin/rememberMe");
		vsfChangePasswordOld = vsMain.getField("change-pw/oldPassword");
		vsfChangePasswordNew1 = vsMain.getField("change-pw/newPassword1");
		vsfChangePasswordNew2 = vsMain.getField("change-pw/newPassword2");
		vsfPasswordEmailChange = vsMain.getField("change-email/password");
		vsfNewEmailChange = vsMain.getField("change-email/email");
		vsfFullName = vsMain.getField("fullName");
		vsfFirstName = vsMain.getField("firstName");
		vsfElasped = vsMain.getField("elapsed");

		vsfOverviewDonut = vsMain.getField("overview/donut");

		vsfOverviewCollected2019 = vsMain.getField("overview/collected-2019");
		vsfOverviewCollected2019_i = vsMain.getField("overview/collected-2019-i");

		vsfOverviewCollected2024 = vsMain.getField("overview/collected-2024");
		vsfOverviewCollected2024_i = vsMain.getField("overview/collected-2024-i");

		vsfOverviewRemoved = vsMain.getField("overview/removed");
		vsfOverviewRemoved_i = vsMain.getField("overview/removed-i");

		vsfOverviewRecycled = vsMain.getField("overview/recycled");
		vsfOverviewRecycled_i = vsMain.getField("overview/recycled-i");

		vstLogEntryTypes = vsMain.getTable("team/admin/log-entry/types");
		vstLogEntryLocations = vsMain.getTable("team/admin/log-entry/locations");
		vstLogEntryMethods = vsMain.getTable("team/admin/log-entry/methods");
		vsfLogEntryFullName = vsMain.getField("team/admin/log-entry/fullName");
		vsfLogEntryType = vsMain.getField("team/admin/log-entry/type");
		vsfLogEntryDateTime = vsMain.getField("team/admin/log-entry/dateTime");
		vsfLogEntryLocation = vsMain.getField("team/admin/log-entry/location");
		vsfLogEntryWeight = vsMain.getField("team/admin/log-entry/weight");
		vsfLogEntryMethod = vsMain.getField("team/admin/log-entry/method");
		vsfLogEntryNotes_en = vsMain.getField("team/admin/log-entry/notes-en");
		vsfLogEntryNotes_fr = vsMain.getField("team/admin/log-entry/notes-fr");
		vsaLogEntryDelete = vsMain.getAction("team/admin/log-entry/deleteEntry");

		// The person picker lists the keys of TeamMembers' expedition map, one row per key, in the
		// map's iteration order.
		VSTable fullNames = vsMain.getTable("team/admin/log-entry/fullNames");
		fullNames.clear();
		Value[] values = new Value[1];
		for (String fullName : TeamMembers.getInstance().expedition.keySet()) {
			values[0] = new Value(fullName);
			fullNames.addRow(values);
		}

		// Clients that connect later get the app's current locale and their panels are told the
		// current language; disposal needs no action.
		appGyro.addClientConnectionListener(new IClientSessionConnectionListener() {

			@Override
			public void onClientConnection(IAppSessionGyro appGyro, IClientSessionGyro clientGyro) {
				onClientConnected(clientGyro);
			}

			@Override
			public void onClientDisposed(IAppSessionGyro appGyro, IClientSessionGyro clientGyro) {
			}
		});

		// Language: the 'lang' client parameter, else the stored device parameter,
		// else the client's language code.
		ClientSessionGyro clientGyro = appGyro.getClientSessionGyros()[0];
		// Only the first client session decides the start-up language. Example: no 'lang'
		// parameter and no stored value, client language "fr-CA" gives "fr", "de" gives "en", and
		// a null code gives "en".
		String lang = clientGyro.getClientEndPoint().getTransactionProcessor().getClientParams().getParameterValue("lang");
		if (!"en".equals(lang) && !"fr".equals(lang)) {
			if (clientGyro.getDeviceParameters(dp_language)) {
				lang = dp_language.getValue();
				if ("en".equals(lang) || "fr".equals(lang)) {
					langCode = lang;
				} else {
					lang = clientGyro.getLanguageCode();
					langCode = lang == null ? "en" : lang.startsWith("en") ? "en" : lang.startsWith("fr") ? "fr" : "en";
				}
			} else {
				lang = clientGyro.getLanguageCode();
				langCode = lang == null ? "en" : lang.startsWith("en") ? "en" : lang.startsWith("fr") ? "fr" : "en";
			}
		} else {
			langCode = lang;
		}

		// A null description makes the start-up language change silent, with no toast.
		setLanguage(langCode, null);

		// A missing or non-numeric stored action fails Integer.parseInt and, like an out-of-range
		// value such as 3, yields mode 0.
		clientGyro.getDeviceParameters(dp_action, dp_userName, dp_lastUser, dp_password);

		try {
			loginAction = Integer.parseInt(dp_action.getValue());
			if (loginAction < 0 || loginAction > 2) {
				loginAction = 0;
			}
		} catch (Throwable e) {
			loginAction = 0;
		}

		// Start-up always shows the signed-out layout; remembered credentials only prefill the
		// fields, and any automatic sign-in happens later through onSignInNavigation.
		vsaSignIn.setVisible(true);
		vsgSignIn.setVisible(true);
		vsfSigninUserName.set_String("");
		vsfSigninPassword.set_String("");

		vsaSignOut.setVisible(false);
		vsgTeam.setVisible(false);
		vsgAdmin.setVisible(false);

		if (loginAction == 0) {
			vsfSigninRememberMe.set_Boolean(false);
		} else {
			vsfSigninRememberMe.set_Boolean(true);
			String un = dp_userName.getValue();
			String pw = dp_password.getValue();

			// Mode drops to 0 when either stored value is missing or empty, although the check box
			// stays ticked.
			if (un == null || pw == null || un.isEmpty() || pw.isEmpty()) {
				loginAction = 0;
			} else {
				vsfSigninUserName.set_String(_userName = un);
				vsfSigninPassword.set_String(_password = pw);
			}
		}

		// Fills the clock and progress fields once before the listeners take over refreshing them.
		onTimerEvent();

		dbOps.addListener(timerListener);
		LogEntry.addListener(logListener);
	}

	/**
	 * Timer ticks and newly added log entries both end here, recomputing the clock fields and
	 * expedition progress from scratch.
	 */
	private void onTimerEvent() {
		buildLocalDateTime();
		buildElapsedRemaining();
	}

	/**
	 * A client has connected to this App Instance: applies the app's locale
	 * and language to it.
	 * 
	 * @param clientGyro The client's session object.
	 */
	private void onClientConnected(IClientSessionGyro clientGyro) {
		LocaleInfo localeInfo = appGyro.getLocale();
		if (useTraceMode) {
			ILog.INFO(getClass(), "Client: language change = " + localeInfo.getLanguageCode());
		}
		// The app locale was already set by setLanguage; here it is copied to the new client and
		// each virtualized panel's EveryPanel instance is told the current langCode.
		clientGyro.setLocale(localeInfo);
		for (UIPanelBase panel : clientGyro.getVirtualizedPanels()) {
			EveryPanel everyPanel = panel.getRuntimeClassInstance(EveryPanel.class);
			everyPanel.onLanguageChanged(this, langCode);
		}
	}

	@OnVSDestroy(name = "")
	public void onDestroy(VSDestroyEvent event) {
		// dbOps is null when onCreate gave up early, so only the log listener removal is
		// unconditional.
		if (dbOps != null) {
			dbOps.removeListener(timerListener);
		}
		LogEntry.removeListener(logListener);
	}

	/**
	 * Resolves "icu:/image/" + path in the assets container and wraps its client image data under
	 * the short path; returns null when either the image or its client data is missing, which
	 * onCreate treats as fatal.
	 */
	public RuntimeImageDefinition getImage(String path) {
		IImageTarget raw = IImageTarget.lookUp(assetPropertyContainer, "icu:/image/" + path);
		if (raw != null) {
			ClientImageData cid = raw.getClientImageData();
			if (cid != null) {
				return new RuntimeImageDefinition(path, cid);
			}
		}
		return null;
	}

	@OnVSAction(name = "toggle-language")
	public void onToggleLanguage(VSActionEvent event) {
		// Flips between the two languages; the toast text is written in the language being
		// switched to.
		if (langCode.equals("en")) {
			setLanguage("fr", "Changement de langue : Français");
		} else {
			setLanguage("en", "Language change: English");
		}
	}

	/**
	 * The app and every client get the new locale, every virtualized panel is notified and has all
	 * its KStringProps marked changed so their texts are resent, and each client stores the choice
	 * in dp_language. The clock, progress texts and log-entry tables are rebuilt afterwards
	 * because they are plain strings formatted for one language. descr is toasted only when
	 * non-null.
	 */
	private void setLanguage(String langCode, String descr) {
		this.langCode = langCode;
		LocaleInfo localeInfo = LocaleInfo.getLocaleInfo(langCode);
		appGyro.setLocale(localeInfo);
		if (useTraceMode) {
			ILog.INFO(getClass(), "> App: language change = " + localeInfo.getLanguageCode());
		}
		for (IClientSessionGyro client : appGyro.getClientSessionGyros()) {
			client.setLocale(localeInfo);
			for (UIPanelBase panel : client.getVirtualizedPanels()) {
				EveryPanel everyPanel = panel.getRuntimeClassInstance(EveryPanel.class);
				everyPanel.onLanguageChanged(this, langCode);

				// we are going to force the language change
				for (KStringProp ksp : panel.getAllProps(KStringProp.class)) {
					ksp.setChanged();
				}
			}
			dp_language.setValue(langCode, DeviceParameter.State.SET);
			client.saveDeviceParameters(dp_language);
		}
		buildLocalDateTime();
		buildElapsedRemaining();
		fillLogEntryTables();
		if (descr != null) {
			appGyro.toast(descr);
		}
		if (useTraceMode) {
			ILog.INFO(getClass(), "< App: language change = " + langCode);
		}
	}

	/**
	 * Records the focus that the component's focus engine currently holds, then moves focus to the
	 * component; restoreFocusAfterChange later returns to the recorded focus.
	 */
	private void saveFocusAndChange(VSComponent vsComp) throws FocusException {
		focusedBeforeSignInOut = appGyro.getFocusEngine(vsComp).getCurrentFocus();
		vsComp.requestFocusEx();
		if (useTraceMode) {
			ILog.INFO(getClass(), "saveFocusAndChange() --> saved = " + focusedBeforeSignInOut + ", focused = " + vsComp);
		}
	}

	/**
	 * Returns once to the saved focus and forgets it; with nothing saved, e.g. after sign-out
	 * cleared it, focus goes to the home group.
	 */
	private void restoreFocusAfterChange() throws FocusException {
		if (focusedBeforeSignInOut != null) {
			focusedBeforeSignInOut.requestFocusEx();
			focusedBeforeSignInOut = null;
		} else {
			vsgHome.requestFocusEx();
		}
	}

	/**
	 * Clears the saved focus so that a later cancel goes home instead of back to a stale
	 * component.
	 */
	public void setTeamGroupFocus() {
		focusedBeforeSignInOut = null;
		vsgTeam.requestFocus();
	}

	/**
	 * Every panel of every client refreshes its profile image, since sign-in and sign-out change
	 * whose image, if any, is shown.
	 */
	private void updateProfileImageIcon() {
		for (IClientSessionGyro clientGyro : appGyro.getClientSessionGyros()) {
			for (UIPanelBase panel : clientGyro.getVirtualizedPanels()) {
				EveryPanel everyPanel = panel.getRuntimeClassInstance(EveryPanel.class);
				everyPanel.updateProfileImageIcon();
			}
		}
	}

	@OnVSAction(name = "signin-nav")
	public void onSignInNavigation(VSActionEvent event) throws FocusException, ValueConversionException {
		// Signing in twice is refused with a dialog naming the current user, taken from
		// teamMember, else from authUser's "IZS-FullName" detail, with "???" for anything unknown.
		if (authUser != null) {
			ILog.SEVERE(getClass(), "Sign-in navigation action, but is blocked: authUser=" +
					(authUser != null) + ", vsfSigninUserName.isVisibleInParent() = " +
					vsfSigninUserName.isVisibleInParent());
			String userName = "???";
			String fullName = "???";
			if (teamMember != null) {
				userName = teamMember.userName;
				fullName = teamMember.name;
			} else if (authUser != null) {
				userName = authUser.userName;
				String name = authUser.getBasicUserInfo().getDetails().get("IZS-FullName");
				if (name != null) {
					fullName = name;
				}
			}
			appGyro.messageBox(null, 3,
					Messages.SignInTitle.getText(appGyro),
					Messages.AlreadySignIn.formatText(appGyro, userName, fullName));
			return;
		}
		// Focus moves to the sign-in panel first. In mode 2, with remembered credentials still
		// present in both fields, the sign-in runs at once; loginAction is lowered to 1 before the
		// call, so that sign-in stores mode 1.
		saveFocusAndChange(vsfSigninUserName);
		if (loginAction == 2 && _userName != null && !_userName.isEmpty() && _password != null && !_password.isEmpty()) {
			if (!vsfSigninUserName.get_String().isEmpty() && !vsfSigninPassword.get_String().isEmpty()) {
				loginAction = 1;
				onSignInAction(event);
			}
		}
	}

	@OnVSAction(name = "signin/signin-action")
	public void onSignInAction(VSActionEvent event) throws ValueConversionException, FocusException {
		// Surrounding blanks are dropped and the trimmed text written back into the field, so the
		// user sees what is validated; an empty name or password moves focus to that field with a
		// warning toast and stops.
		String userName0 = vsfSigninUserName.get_String();
		String userName = userName0.trim();
		String password0 = vsfSigninPassword.get_String();
		String password = password0.trim();

		if (useTraceMode) {
			ILog.INFO(getClass(), "ICU - User sign in: " + userName);
		}

		if (!userName.equals(userName0)) {
			vsfSigninUserName.set_String(userName);
		}
		if (userName.isEmpty()) {
			vsfSigninUserName.requestFocusEx();
			appGyro.toast(Messages.SpecifyUserName.getText(appGyro), IToaster.Position.TOP_CENTER,
					IToaster.Direction.DOWN, IToaster.Type.WARNING);
			return;
		}
		if (!password.equals(password0)) {
			vsfSigninPassword.set_String(password);
		}
		if (password.isEmpty()) {
			vsfSigninPassword.requestFocusEx();
			appGyro.toast(Messages.SpecifyPassword.getText(appGyro), IToaster.Position.TOP_CENTER,
					IToaster.Direction.DOWN, IToaster.Type.WARNING);
			return;
		}

		// Validation goes through the shared UserAuthentication service for this app factory; the
		// SigninResult tells success, whether a new password is required, or the failure text.
		UserIdentifier userID = new UserIdentifier(userName, password);
		UserAuthenticationInfo userAuthInfo = UserAuthentication.getInstance().validateUser(userID, appGyro.getAppFactory(), null);
		SigninResult result = userAuthInfo.result;

		if (result.isSuccessful()) {
			authUser = userAuthInfo.getAuthenticatedUser();
			email = authUser.getBasicUserInfo().email;
			// Team members are keyed by lower-case user name, lowered with the English locale; a
			// user without a team entry shows the user name as both full and first name.
			teamMember = TeamMembers.getInstance().all.get(userName.toLowerCase(Locale.ENGLISH));
			vsfFullName.set_String(teamMember != null ? teamMember.name : userName);
			vsfFirstName.set_String(teamMember != null ? teamMember.firstName : userName);

			_userName = userName;
			_password = password;

			sPassword = sUserName = sAction = null;

			// With remember me ticked, mode 2 is kept and anything else becomes 1, and the
			// credentials are prepared for storing; unticked, the mode becomes 0 and the null
			// values set above are stored.
			if (vsfSigninRememberMe.get_Boolean()) {
				if (loginAction != 2) {
					loginAction = 1;
				}
				// Device Parameters are only strings, so loginAction must be a one digit 
				// character of a string:
				//    '0' - Not Remember
				//    '1' - Remember me only
				//    '2' - Remember me plus auto-signin at sign-in screen load
				sAction = Integer.toString(loginAction);
				sUserName = userName;
				sPassword = password;
			} else {
				loginAction = 0;
			}

			// Each connected client gets the same four values; dp_lastUser takes the user name
			// whether or not remember me is ticked.
			for (IClientSessionGyro clientGyro : appGyro.getClientSessionGyros()) {
				dp_action.setValue(sAction, DeviceParameter.State.SET);
				dp_userName.setValue(sUserName, DeviceParameter.State.SET);
				dp_lastUser.setValue(userName, DeviceParameter.State.SET);
				dp_password.setValue(sPassword, DeviceParameter.State.SET);
				clientGyro.saveDeviceParameters(dp_action, dp_userName, dp_lastUser, dp_password);
			}

			// A required password change keeps the signed-out layout: the change fields are
			// emptied and the old-password field gets focus when the dialog closes.
			// onSigninSuccess runs only once onChangePasswordChanged succeeds.
			if ((userMustChangePassword = result.mustChangePassword())) {
				vsfChangePasswordOld.set_String("");
				vsfChangePasswordNew1.set_String("");
				vsfChangePasswordNew2.set_String("");
				appGyro.messageBox(choice -> {
					vsfChangePasswordOld.requestFocus();
				}, 3, Messages.SignInTitle.getText(appGyro),
						Messages.SignedInOK_ChangePassword.getText(appGyro));
			} else {
				onSigninSuccess(true);
			}

		} else {
			// On failure only the password is cleared, keeping the user name for a retry.
			vsfSigninPassword.set_String("");
			appGyro.messageBox(choice -> {
				vsfSigninUserName.requestFocus();
			}, 3,
					Messages.SigninFailed.getText(appGyro), result.getText(appGyro));
		}
	}

	/**
	 * Swaps the sign-in controls for the sign-out action and shows the team and admin groups
	 * according to the database group checks; focus goes to the team group if either applies, else
	 * home.
	 */
	private void onSigninSuccess(boolean displaySignedInToaster) {
		boolean isTeam = isTeamUser();
		boolean isAdmin = isAdminUser();

		vsaSignIn.setVisible(false);
		vsgSignIn.setVisible(false);

		vsaSignOut.setVisible(true);
		vsgTeam.setVisible(isTeam);
		vsgAdmin.setVisible(isAdmin);

		if (!isTeam && !isAdmin) {
			vsgHome.requestFocus();
		} else {
			vsgTeam.requestFocus();
		}

		updateProfileImageIcon();
		if (displaySignedInToaster) {
			appGyro.toast(Messages.SignedInSuccessfully.getText(appGyro), IToaster.Position.TOP_CENTER,
					IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
		}
	}

	@OnVSAction(name = "signin/forgotPassword")
	public void onForgotPassword(VSActionEvent event) throws ValueConversionException, FocusException {
		// A signed-in user cannot reset a password here; the toast names the current account.
		if (authUser != null) {
			String userName = authUser.userName;
			String fullName = authUser.getBasicUserInfo().getDetails().get("IZS-FullName");
			if (fullName == null) {
				fullName = "???";
			}
			appGyro.toast(Messages.AlreadySignIn.formatText(appGyro, userName, fullName),
					IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
			return;
		}

		String userName0 = vsfSigninUserName.get_String();
		String userName = userName0.trim();
		if (!userName.equals(userName0)) {
			vsfSigninUserName.set_String(userName);
		}
		if (userName.isEmpty()) {
			appGyro.toast(Messages.NoUserNameForgotPassword.getText(appGyro), IToaster.Position.TOP_CENTER,
					IToaster.Direction.DOWN, IToaster.Type.WARNING);
			vsfSigninUserName.requestFocusEx();
			return;
		}
		// Users flagged isStoresAdminUser are refused a reset by mail. This lookup lowers the name
		// with the default locale.
		TeamMember tm = TeamMembers.getInstance().all.get(userName.toLowerCase());
		if (tm != null && tm.isStoresAdminUser) {
			appGyro.messageBox(choice -> vsfSigninUserName.requestFocus(), 3,
					Messages.PasswordResetTitle.getText(appGyro), Messages.PasswordResetDenied.getText(appGyro));
			return;
		}

		StringBuilder randomPassword = new StringBuilder();
		BasicUserInfo bui;
		String email;
		try {
			AuthenticatedUser au = UserAuthentication.getInstance().getUser(userName);
			bui = au.getBasicUserInfo();
			// A known team member without a registered email is asked to register one; an unknown
			// user name gets the same denial text as the admin case.
			if ((email = bui.email) == null && tm != null) {
				appGyro.messageBox(choice -> vsfSigninUserName.requestFocus(), 1,
						Messages.PasswordResetTitle.getText(appGyro),
						Messages.PasswordResetDeniedRegisterEmail.getText(appGyro));
				return;
			}
		} catch (NotFoundException e) {
			ILog.WARNING(getClass(), "User with user name or email \"" + userName +
					"\" wished to reset the password but is not a registered user");
			appGyro.messageBox(choice -> vsfSigninUserName.requestFocus(), 1,
					Messages.PasswordResetTitle.getText(appGyro), Messages.PasswordResetDenied.getText(appGyro));
			return;
		}

		InternetAddress emailAddress;
		try {
			// Strict parsing rejects a malformed stored address before any password is changed.
			emailAddress = new InternetAddress(email, true);
		} catch (Throwable e) {
			ILog.WARNING(getClass(), "User with name \"" + userName + "\" has an invalid email \"" +
					email + "\": " + e.getMessage());
			appGyro.messageBox(choice -> vsfSigninUserName.requestFocus(), 1,
					Messages.PasswordResetTitle.getText(appGyro), Messages.InvalidEmail.getText(appGyro));
			return;
		}

		try {
			// resetPassword is handed randomPassword, whose content is then formatted into the
			// mail body.
			bui.resetPassword(randomPassword);
		} catch (Throwable e) {
			ILog.SEVERE(getClass(), "User with name \"" + userName + "\" with email \"" + email + "\" failed to reset password", e);
			appGyro.messageBox(choice -> vsfSigninUserName.requestFocus(), 1,
					Messages.PasswordResetTitle.getText(appGyro), Messages.PasswordResetDenied.getText(appGyro));
			return;
		}

		// The mail goes through the sender held by dbOps. If send() returns true, every client's
		// remembered action, user name and password are cleared, since the stored password no
		// longer matches; dp_lastUser is kept.
		MailSender mailSender = dbOps.getMailSender();
		Mail mail = mailSender.createMail();
		try {
			mail.addDestination(emailAddress);
			mail.setSubject(Messages.EmailPasswordResetHead.getText(appGyro));
			mail.setText(Messages.EmailPasswordResetBody.formatText(appGyro, randomPassword));
			if (mail.send()) {
				appGyro.messageBox(choice -> vsfSigninUserName.requestFocus(), 1,
						Messages.PasswordResetTitle.getText(appGyro),
						Messages.PasswordResetMessage.getText(appGyro));
				for (IClientSessionGyro clientGyro : appGyro.getClientSessionGyros()) {
					dp_action.setValue(null, DeviceParameter.State.SET);
					dp_userName.setValue(null, DeviceParameter.State.SET);
					dp_password.setValue(null, DeviceParameter.State.SET);
					clientGyro.saveDeviceParameters(dp_action, dp_userName, dp_password);
				}
			} else {
				appGyro.messageBox(choice -> vsfSigninUserName.requestFocus(), 1,
						Messages.PasswordResetTitle.getText(appGyro), Messages.SendMailFailure.getText(appGyro));
			}
		} catch (IllegalStateException | MessagingException e) {
			// Exceptions while building or queueing the mail end with the same send-failure dialog
			// as a false return from send().
			ILog.SEVERE(getClass(), "Failed to queue mail for sending Password Reset for user name \"" + userName + "\"", e);
			appGyro.messageBox(choice -> vsfSigninUserName.requestFocus(), 1,
					Messages.PasswordResetTitle.getText(appGyro), Messages.SendMailFailure.getText(appGyro));
		}
	}

	/**
	 * msg ends up as the warning for empty or mismatched fields, the refusal text returned by
	 * changePassword, or the success text, and the single toast at the end shows it with type.
	 * Only the old and first new password are checked for emptiness; the second new one must equal
	 * the first.
	 */
	@OnVSAction(name = "change-pw/changePassword")
	public void onChangePasswordChanged(VSActionEvent event) throws FocusException {
		IToaster.Type type = IToaster.Type.WARNING;
		IEnumLocaleString msg = null;
		String oldPassword = vsfChangePasswordOld.get_String().trim();
		String newPassword1 = vsfChangePasswordNew1.get_String().trim();

		if (oldPassword.isEmpty() || newPassword1.isEmpty()) {
			msg = Messages.SpecifyPassword;
		} else {
			String newPassword2 = vsfChangePasswordNew2.get_String().trim();
			if (!newPassword1.equals(newPassword2)) {
				msg = Messages.NewPasswordsNotMatching;
			} else {
				// When isStoresUserDeniedAccess returns true the handler returns with no toast of
				// its own.
				if (teamMember != null && teamMember.isStoresUserDeniedAccess(appGyro)) {
					return;
				}
				try {
					msg = authUser.getBasicUserInfo().changePassword(oldPassword, newPassword1);
					if (msg == null) {
						// The new password replaces the in-memory one and is written to every
						// client's device parameters only when the remember mode is 1 or 2.
						_password = newPassword1;
						if (loginAction > 0) {
							sPassword = newPassword1;
							for (IClientSessionGyro clientGyro : appGyro.getClientSessionGyros()) {
								dp_password.setValue(sPassword, DeviceParameter.State.SET);
								clientGyro.saveDeviceParameters(dp_password);
							}
						}
						// This shows the team and admin groups, completing a sign-in that was
						// waiting for a required change; the extra signed-in toast appears only in
						// that case.
						onSigninSuccess(false);
						if (userMustChangePassword) {
							userMustChangePassword = false;
							appGyro.toast(Messages.SignedInSuccessfully.getText(appGyro),
									IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
						}
						msg = Messages.PasswordChangedSuccessfully;
						type = IToaster.Type.MESSAGE;
					}
				} catch (SQLException e) {
					// A database failure is shown as an error; a user missing from the user
					// database is shown as fatal.
					ILog.SEVERE(getClass(), "A database error has occurred when the user changed the password", e);
					msg = Messages.DatabaseError;
					type = IToaster.Type.ERROR;
				} catch (NotFoundException e) {
					ILog.WARNING(getClass(), "The user name is no longer present in the system user database: " +
							teamMember.userName + " - " + teamMember.name);
					msg = Messages.DatabaseError;
					type = IToaster.Type.FATAL;
				}
			}
		}

		appGyro.toast(msg.asString(appGyro), IToaster.Position.TOP_CENTER,
				IToaster.Direction.DOWN, type);
	}

	@OnVSAction(name = "change-pw/cancel")
	public void onChangePasswordCanceled(VSActionEvent event) throws FocusException {
		// Cancelling a required change abandons the sign-in rather than returning to a panel.
		if (userMustChangePassword) {
			onSignoutSuccess();
		} else {
			restoreFocusAfterChange();
		}
	}

	@OnVSAction(name = "signout-nav")
	public void onSignoutNavigation(VSActionEvent event) throws FocusException {
		saveFocusAndChange(vsgSignOut);
	}

	@OnVSAction(name = "team/signout/signout")
	public void onSignOutAction(VSActionEvent event) throws FocusException, NotFoundException, ValueConversionException {
		if (authUser == null) {
			appGyro.messageBox(null, 3,
					Messages.SignOutTitle.getText(appGyro), Messages.NotSignedInOnSignOut.getText(appGyro));
			return;
		}

		// The sign-out panel's choice, 0, 1 or 2, becomes the new remember mode; any other value
		// is treated like 0, which clears the stored and displayed credentials.
		loginAction = vsfSignoutAction.get_Integer();
		sAction = loginAction == 2 ? "2" : loginAction == 1 ? "1" : null;
		sUserName = _userName;
		sPassword = _password;

		// The check box follows the choice so the next sign-in keeps the same remember setting
		// unless the user changes it.
		vsfSigninRememberMe.set_Boolean(sAction != null);

		if (sAction == null) {
			loginAction = 0;
			sPassword = sUserName = null;
			vsfSigninUserName.set_String("");
			vsfSigninPassword.set_String("");
		}

		for (IClientSessionGyro clientGyro : appGyro.getClientSessionGyros()) {
			dp_action.setValue(sAction, DeviceParameter.State.SET);
			dp_userName.setValue(sUserName, DeviceParameter.State.SET);
			dp_password.setValue(sPassword, DeviceParameter.State.SET);
			clientGyro.saveDeviceParameters(dp_action, dp_userName, dp_password);
		}

		onSignoutSuccess();
	}

	/**
	 * Restores the start-up layout and forgets the user; the saved focus is cleared so focus goes
	 * straight to home.
	 */
	private void onSignoutSuccess() {
		focusedBeforeSignInOut = null;

		vsaSignIn.setVisible(true);
		vsgSignIn.setVisible(true);

		vsaSignOut.setVisible(false);
		vsgTeam.setVisible(false);
		vsgAdmin.setVisible(false);

		authUser = null;
		teamMember = null;
		email = null;

		vsgHome.requestFocus();

		updateProfileImageIcon();

		appGyro.toast(Messages.SignOut.getText(appGyro), IToaster.Position.TOP_CENTER,
				IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
	}

	@OnVSAction(name = "team/change-pw-nav")
	public void onChangePasswordNavigation(VSActionEvent event) throws FocusException, ValueConversionException {
		if (!isTeamUser()) {
			ILog.WARNING(getClass(), "onChangePasswordNavigation should not be allowed if you are not signed in");
			return;
		}
		vsfChangePasswordOld.set_String("");
		vsfChangePasswordNew1.set_String("");
		vsfChangePasswordNew2.set_String("");
		saveFocusAndChange(vsfChangePasswordOld);
	}

	@OnVSAction(name = "team/change-email-nav")
	public void onChangeEmailNavigation(VSActionEvent event) throws FocusException, ValueConversionException {
		if (authUser == null || !isTeamUser()) {
			ILog.WARNING(getClass(), "onChangePasswordNavigation should not be allowed if you are not signed in");
			return;
		}
		vsfPasswordEmailChange.set_String("");
		// Pre-fills the current email, trimmed, or leaves the field empty when none is known.
		vsfNewEmailChange.set_String(email != null ? email.trim() : "");
		saveFocusAndChange(vsfNewEmailChange);
	}

	@OnVSAction(name = "change-email/changeEmail")
	public void onEmailChange(VSActionEvent event) throws FocusException {
		// The address must pass Utilities.isValidEmail and differ from the current one ignoring
		// case, so a change only in letter case counts as unchanged; both checks run before the
		// password is looked at.
		String newMail = vsfNewEmailChange.get_String();
		if (!Utilities.isValidEmail(newMail)) {
			appGyro.toast(Messages.InvalidEmailAddress.getText(appGyro), IToaster.Position.TOP_CENTER,
					IToaster.Direction.DOWN, IToaster.Type.WARNING);
			return;
		} else {
			String oldMail = email != null ? email.trim() : "";
			if (newMail.equalsIgnoreCase(oldMail)) {
				appGyro.toast(Messages.SameEmailAddress.getText(appGyro), IToaster.Position.TOP_CENTER,
						IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
				return;
			}
		}

		if (teamMember != null && teamMember.isStoresUserDeniedAccess(appGyro)) {
			return;
		}

		String password = vsfPasswordEmailChange.get_String();
		try {
			// changeEmail checks the entered password; a non-null result is the reason for refusal
			// and is shown as a warning, null means success and the cached email is updated.
			UserLocaleString result = authUser.changeEmail(newMail, password);
			if (result != null) {
				appGyro.toast(result.asString(appGyro),
						IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.WARNING);
				return;
			} else {
				email = newMail;
				appGyro.toast(Messages.EmailSuccessfullyChanged.getText(appGyro),
						IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
			}
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Database error when changing password: userName = " + authUser.userName, e);
			appGyro.toast(UserLocaleString.DatabaseError.asString(appGyro),
					IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.ERROR);
			return;
		} catch (NotFoundException e) {
			ILog.SEVERE(getClass(), "The user was not found when changing password: userName = " + authUser.userName, e);
			appGyro.toast(UserLocaleString.UserNameNotFound.asString(appGyro), IToaster.Position.TOP_CENTER,
					IToaster.Direction.DOWN, IToaster.Type.ERROR);
			return;
		}

		// Focus returns only after a successful change; each failure path above returns before
		// this point.
		restoreFocusAfterChange();
	}

	@OnVSAction(name = "change-email/cancel")
	public void onChangeEmailCanceled(VSActionEvent event) throws FocusException {
		restoreFocusAfterChange();
	}

	@OnVSAction(name = "cancelSignInOut-action")
	public void onSignInOutCancel(VSActionEvent event) throws FocusException {
		restoreFocusAfterChange();
	}

	/**
	 * Asks dbOps whether the signed-in user's groups qualify as team; no user or a failed group
	 * lookup counts as not a team user.
	 */
	public boolean isTeamUser() {
		if (authUser == null) {
			return false;
		}

		try {
			return dbOps.isValidUser(authUser.getBasicUserInfo().getGroups(false));

		} catch (NotFoundException | SQLException e) {
			return false;
		}
	}

	/**
	 * Same rules as isTeamUser, against dbOps's admin check.
	 */
	public boolean isAdminUser() {
		if (authUser == null) {
			return false;
		}

		try {
			return dbOps.isAdminUser(authUser.getBasicUserInfo().getGroups(false));
		} catch (NotFoundException | SQLException e) {
			return false;
		}
	}

	/**
	 * Uses the signed-in team member.
	 */
	public void updateProfileImage(UIImage image) {
		updateProfileImage(image, teamMember);
	}

	/**
	 * Hides and clears the image when no member is given or the current user is not a team user;
	 * otherwise shows the member's icon, or TeamMembers.unknownIcon if it has none, titled with
	 * the member's name.
	 */
	public void updateProfileImage(UIImage image, TeamMember teamMember) {
		if (teamMember == null || !isTeamUser()) {
			image.setVisible(false);
			image.setImage(null);
		} else {
			RuntimeImageDefinition rid = teamMember.icon;
			if (rid == null) {
				rid = TeamMembers.unknownIcon;
			}
			image.setImage(rid);
			image.setVisible(true);
			image.setTitle(teamMember.name);
		}
	}

	/**
	 * Shows the given icon, falling back to TeamMembers.unknownIcon, titled with the signed-in
	 * member's name.
	 */
	public void updateProfileImage(UIImage image, RuntimeImageDefinition imageIcon) {
		if (imageIcon == null) {
			imageIcon = TeamMembers.unknownIcon;
		}
		image.setImage(imageIcon);
		image.setVisible(true);
		image.setTitle(teamMember.name);
	}

	@OnVSAction(name = "team/goto-team-admin")
	public void onGotoTeamAdmin(VSActionEvent event) throws FocusException {
		// Three outcomes: not signed in, team user (focus moves to the team group from the
		// triggering component), or signed in without team rights.
		if (authUser == null) {
			appGyro.toast(Messages.AccessDeniedNotSignIn.getText(appGyro), IToaster.Position.TOP_CENTER,
					IToaster.Direction.DOWN, IToaster.Type.WARNING);
		} else if (isTeamUser()) {
			vsgTeam.requestFocusEx(event.getTrigger());
		} else {
			appGyro.toast(Messages.AccessDeniedNotTeamMember.getText(appGyro), IToaster.Position.TOP_CENTER,
					IToaster.Direction.DOWN, IToaster.Type.WARNING);
		}
	}

	/**
	 * The about group is looked up on first use. The current focus is saved for onTeamMemberClose
	 * before the group takes focus.
	 */
	public void showTeamMember(TeamMember tm) {
		currentTeamMember = tm;
		if (vsgAboutTeamMember == null) {
			vsgAboutTeamMember = vsMain.getGroup("about/teamMember");
		}
		prevTeamMemberfocusComp = appGyro.getFocusEngine(vsgAboutTeamMember).getCurrentFocus();
		vsgAboutTeamMember.requestFocus();
	}

	@OnVSAction(name = "about/teamMember/close")
	public void onTeamMemberClose(VSActionEvent event) throws FocusException {
		// Closing acts only when a saved focus exists, then clears it together with the shown
		// member.
		if (prevTeamMemberfocusComp != null) {
			prevTeamMemberfocusComp.requestFocusEx();
			prevTeamMemberfocusComp = null;
			currentTeamMember = null;
		}
	}

	@OnVSAction(name = "openExternalLink")
	public void onOpenExternalLink(VSActionEvent event) {
		if (useTraceMode) {
			ILog.INFO(getClass(), "onOpenExternalLink: langCode = " + langCode + ", event = " + event);
		}
		// The triggering component's property name is the link ID. Example: ID "wt" with langCode
		// "fr" finds "wt-fr"; ID "hfc" has no variant, so "hfc-fr" misses and "hfc" itself is
		// used.
		String id, link;
		id = event.getTrigger().getPropName();
		link = externalLinks.get(id + '-' + langCode); // 1st try: language specific link
		if (link == null) {
			link = externalLinks.get(id); // 2nd try: language independent link
		}

		if (link != null) {
			final String link0 = link;

			// 1st close old open-links, in case the client opens the new external link twice
			closeAllExternalLinks();

			for (IClientSessionGyro clientGyro : appGyro.getClientSessionGyros()) {
				// Clients whose environment reports the app runtime present open the link with
				// linkOptions and a callback that calls closeAllExternalLinks and, if isBlocked is
				// true, logs and toasts a warning; other clients open it with
				// WindowOptions.SPAWN_BLANK and no callback. In both branches a false return is
				// logged and toasted per client.
				if (clientGyro.getEnvironment().iiziRunPresent()) {
					// iiziRun present
					if (!clientGyro.triggerRemoteOpenWindow(link, "_blank", linkOptions, (isBlocked) -> {
						closeAllExternalLinks();
						if (isBlocked) {
							// blocked
							ILog.WARNING(getClass(), "InAppBrowser blocked link: " + link0);
							clientGyro.toast(Messages.ExternalLinkWasBlocked.getText(appGyro) + ": " + id + ", " + link0, IToaster.Type.ERROR);
						}
					})) {
						// the window could not be opened
						ILog.WARNING(getClass(), "InAppBrowser link failed to open: " + link0);
						clientGyro.toast(Messages.ExternalLinkFailedToOpen.getText(appGyro) + ": " + id, IToaster.Type.WARNING);
					}
				} else if (!clientGyro.triggerRemoteOpenWindow(link, "_blank", WindowOptions.SPAWN_BLANK, null)) {
					// the window could not be opened
					ILog.WARNING(getClass(), "Browser spawned '_blank' link failed to open: " + link0);
					clientGyro.toast(Messages.ExternalLinkFailedToOpen.getText(appGyro) + ": " + id, IToaster.Type.WARNING);
				}
			}
		} else {
			// An ID missing from both lookups gives an error toast and a severe log entry.
			appGyro.toast(Messages.ExternalLinkNotFound.getText(appGyro) + ": " + id, IToaster.Type.ERROR);
			ILog.SEVERE(getClass(), "External link URL for ID \"" + id + "\" is not found (i.e. not DEFINED in app)");
		}
	}

	/**
	 * Sent to every client, because links are opened on every client too.
	 */
	private void closeAllExternalLinks() {
		for (IClientSessionGyro clientGyro : appGyro.getClientSessionGyros()) {
			clientGyro.triggerRemoteCloseWindow();
		}
	}

	/**
	 * Appends v with a leading zero when v is 9 or less, e.g. 5 becomes "05" and 12 stays "12";
	 * used for the minutes of the countdown.
	 */
	private static void fromat2digit(int v, StringBuilder sb) {
		if (v <= 9) {
			sb.append('0');
		}
		sb.append(v);
	}

	/**
	 * Adds a client script to the output that counts up from 0 to the field's
	 * integer value, then shows the field's text.
	 */
	private static void createCounterFunction(VSField field, UIOutput comp, String prefix) {
		// The script becomes the output's "counter" property: it counts the label from 0 toward F,
		// the field's "-i" companion, over E = 2000 ms in 50 ms steps, then shows D, the field's
		// formatted text. With F = 1000, at 500 ms it shows round(1000 * 500 / 2000) = 250. It
		// stops when the component is disposed or has no label; prefix goes before each number.
		StringBuilder sb = new StringBuilder();
		String name = null;
		try {
			name = field.getReferencePropName();
			comp.setProp(new KStringProp(Atom.get("counter"),
					new KString(KString.Type.PLAIN, sb.append(
							"var D='{vs='").append(name)
							.append("'}',F={vs='").append(name).append("-i'},S=Date.now(),E=2000,l=self.label,"
									+ "e,v;"
									+ "function f(){{if(l&&!self.isDisposed()){{e=Date.now()-S;v=Math.round(F*e/E);if(e>=E||v>=F){{l.innerHTML=D;return}l.innerHTML='")
							.append(prefix)
							.append("'+v;setTimeout(f,50)}}f()")
							.toString(), true)));
		} catch (PropException | KStringException e) {
			// A failure is logged and the output simply gets no counter.
			ILog.SEVERE(MainVS.class, "This should not occur", e);
		}
	}

	/**
	 * The current date and time are taken in DBOps.PITCAIRN_zoneID and formatted for the language;
	 * expedition start and stop are reformatted too so they follow a language change.
	 */
	private void buildLocalDateTime() {
		int index = langCode.equals("en") ? 0 : 1;
		LocalDateTime ldt = ZonedDateTime.now(DBOps.PITCAIRN_zoneID).toLocalDateTime();
		String date = ldt.format(dateFormatters[index]);
		String time = ldt.format(timeFormatters[index]);
		try {
			vsfLocalDate.set_String(date);
			vsfLocalTime.set_String(time);
			vsMain.getField("expedition-dateTime-start").set_String(
					DBOps.startZonedDateTime.format(dateTimeZoneFormatters[index]));
			vsMain.getField("expedition-dateTime-stop").set_String(
					DBOps.stopZonedDateTime.format(dateTimeZoneFormatters[index]));
		} catch (ValueConversionException e) {
			ILog.SEVERE(getClass(), "Failed buildLocalDateTime()", e);
		}
	}

	/**
	 * Gives each overview output a count-up script bound to its field pair; panels call this when
	 * the overview panel is created.
	 */
	public void onOverviewPanelCreated(UIPanelBase panel) {
		createCounterFunction(vsfOverviewCollected2019,
				panel.getFirstUIComponentNull("c2019", UIOutput.class), "");
		createCounterFunction(vsfOverviewCollected2024,
				panel.getFirstUIComponentNull("c2024", UIOutput.class), "");
		createCounterFunction(vsfOverviewRemoved,
				panel.getFirstUIComponentNull("rem", UIOutput.class), "");
		createCounterFunction(vsfOverviewRecycled,
				panel.getFirstUIComponentNull("rec", UIOutput.class), "");
	}

	public void onLogPanelCounterCreation(UIPanelBase panel) {
	}

	/**
	 * Set on each progress rebuild from the minute comparison below.
	 */
	private boolean isExpeditionStarted;
	private boolean isExpeditionStopped;

	private void buildElapsedRemaining() {
		try {
			// Collected totals come from the mission data; removed and recycled use the fixed
			// numbers below. Each value goes to its text field formatted by DBOps.formatWeight and
			// to its "-i" field as a plain integer for the counter script.
			MissionData md = dbOps.getMissionData();
			int w;
			w = md.getTotalCollected2019();
			vsfOverviewCollected2019.set_String(DBOps.formatWeight(w));
			vsfOverviewCollected2019_i.set_Integer(w);
			w = md.getTotalCollected2024();
			vsfOverviewCollected2024.set_String(DBOps.formatWeight(w));
			vsfOverviewCollected2024_i.set_Integer(w);
			w = 9322;
			vsfOverviewRemoved.set_String(DBOps.formatWeight(w));
			vsfOverviewRemoved_i.set_Integer(w);
			w = 2310;
			vsfOverviewRecycled.set_String(DBOps.formatWeight(w));
			vsfOverviewRecycled_i.set_Integer(w);

			// times in minutes
			long start = DBOps.startDateTimeMillis / 60000L;
			// Dividing by 60000 truncates to whole minutes, so the phase changes in the minute
			// where start or stop falls and every difference below is a whole number of minutes.
			long stop = DBOps.stopDateTimeMillis / 60000L;
			long now = System.currentTimeMillis() / 60000L;

			// Stopped takes precedence over started: past the stop time the completed text is
			// shown.
			isExpeditionStarted = now >= start;
			isExpeditionStopped = now >= stop;

			// Elapsed and the large field show the completion text plus the stop's local date and
			// time in the app locale's SHORT style; the small field is emptied and small_i left as
			// is.
			if (isExpeditionStopped) {
				StringBuilder elapsed = new StringBuilder()
						.append(langCode.equals("en") ? "Expedition completed • " : "L'expédition est terminée • ");
				LocalDateTime dateTime = DBOps.stopZonedDateTime.toLocalDateTime();
				DateTimeFormatter formatter = appGyro.getLocale().getDateTimeFormatter(FormatStyle.SHORT);
				formatter.formatTo(dateTime, elapsed);
				vsfElasped.set_String(elapsed.toString());
				vsfTimeBeforeStart_large.set_String(elapsed.toString());
				vsfTimeBeforeStart_small.set_String("");
			} else if (isExpeditionStarted) {
				// Example: 1565 minutes since start gives 5 minutes, rest 26 hours, so 2 hours,
				// rest 1 day, shown as day 2 because days count from 1 here.
				long rest = (now - start);
				int minutes = (int) (rest % 60);
				rest = rest / 60;
				int hours = (int) (rest % 24);
				rest = rest / 24;

				int days = (int) rest + 1;
				StringBuilder small = new StringBuilder();
				StringBuilder large = new StringBuilder();
				StringBuilder elapsed = new StringBuilder();
				String sep = " • ";

				// English result for that example: small "Day 2 • 2:05" (built before elapsed
				// grows), elapsed "Day 2 • 2 hours and 5 minutes", large "In progress • " plus
				// elapsed. With zero hours and minutes elapsed is just the day.
				if (langCode.equals("en")) {
					elapsed.append("Day ").append(days);

					large.append("In progress • ");
					small.append(elapsed).append(sep).append(hours).append(':');
					if (minutes < 10) {
						small.append('0');
					}
					small.append(minutes);

					if (hours > 0 || minutes > 0) {
						if (hours > 0) {
							elapsed.append(
									sep).append(hours == 1 ? "one hour" : hours + " hours");
						}

						if (minutes > 0) {
							if (hours > 0) {
								elapsed.append(" and ");
							} else {
								elapsed.append(sep);
							}
							elapsed.append(minutes == 1 ? "one minute" : minutes + " minutes");
						}
					}

				} else {
					// French follows the same steps with French words, e.g. "Jour 2 • 2 heures et
					// 5 minutes".
					elapsed.append("Jour ").append(days);

					large.append("En cours • ");
					small.append(elapsed).append(sep).append(hours).append(':');
					if (minutes < 10) {
						small.append('0');
					}
					small.append(minutes);

					if (hours > 0 || minutes > 0) {
						if (hours > 0) {
							elapsed.append(
									sep).append(hours == 1 ? "une heure" : hours + " heures");
						}

						if (minutes > 0) {
							if (hours > 0) {
								elapsed.append(" et ");
							} else {
								elapsed.append(sep);
							}
							elapsed.append(minutes == 1 ? "une minute" : minutes + " minutes");
						}
					}
				}

				// large copies elapsed before the current local time in the expedition zone is
				// appended, so only elapsed ends with " • " and the SHORT time; small_i receives
				// the day number.
				large.append(elapsed);
				LocalDateTime dateTime = ZonedDateTime.now(DBOps.PITCAIRN_zoneID).toLocalDateTime();
				DateTimeFormatter formatter = appGyro.getLocale().getDateTimeFormatter(FormatStyle.SHORT);
				formatter.formatTo(dateTime, elapsed.append(sep));

				vsfElasped.set_String(elapsed.toString());
				vsfTimeBeforeStart_large.set_String(large.toString());
				vsfTimeBeforeStart_small.set_String(small.toString());
				vsfTimeBeforeStart_small_i.set_Integer(days);
			} else {

				// Example before start: 1505 minutes left gives 5 minutes, 25 hours so 1 hour, and
				// 1 day; days count from 0 here.
				long rest = (start - now);
				int minutes = (int) (rest % 60);
				rest = rest / 60;
				int hours = (int) (rest % 24);
				rest = rest / 24;
				int days = (int) rest;

				StringBuilder small = new StringBuilder();
				StringBuilder large = new StringBuilder();
				StringBuilder elapsed = new StringBuilder();

				if (langCode.equals("en")) {
					elapsed.append("Expedition starts in ");

					String sep = ", ";
					// English result for that example: large "one day, one hour and 5 minutes",
					// small "1 day • 1:05", elapsed "Expedition starts in " plus large. Zero units
					// are left out and single units are spelled "one".
					if (days > 0) {
						large.append(days == 1 ? "one day" : days + " days");
						small.append(days).append(days == 1 ? " day" : " days");
					}
					if (hours > 0 || minutes > 0) {
						if (hours > 0) {
							if (!large.isEmpty()) {
								large.append(sep);
							}
							large.append(hours == 1 ? "one hour" : hours + " hours");
						}

						if (minutes > 0) {
							if (hours > 0) {
								large.append(" and ");
							} else {
								large.append(sep);
							}
							large.append(minutes == 1 ? "one minute" : minutes + " minutes");
						}
						if (hours > 0 || minutes > 0) {
							if (!small.isEmpty()) {
								small.append(" • ");
							}
							small.append(hours).append(':');
							fromat2digit(minutes, small);
						}
					}

					// Fallback used when no unit was appended to small.
					if (small.isEmpty()) {
						small.append("Now!");
					}

				} else {
					// Same rules in French, e.g. "un jour, une heure et 5 minutes", with
					// "Maintenant !" as fallback.
					elapsed.append("L'expédition commence dans ");

					String sep = ", ";
					if (days > 0) {
						large.append(days == 1 ? "un jour" : days + " jours");
						small.append(days).append(days == 1 ? " jour" : " jours");
					}
					if (hours > 0 || minutes > 0) {
						if (hours > 0) {
							if (!large.isEmpty()) {
								large.append(sep);
							}
							large.append(hours == 1 ? "une heure" : hours + " heures");
						}

						if (minutes > 0) {
							if (hours > 0) {
								large.append(" et ");
							} else {
								large.append(sep);
							}
							large.append(minutes == 1 ? "une minute" : minutes + " minutes");
						}
						if (hours > 0 || minutes > 0) {
							if (!small.isEmpty()) {
								small.append(" • ");
							}
							small.append(hours).append(':');
							fromat2digit(minutes, small);
						}
					}

					if (small.isEmpty()) {
						small.append("Maintenant !");
					}
				}

				// elapsed gets its prefix followed by the large text; small_i receives the whole
				// days left.
				vsfElasped.set_String(elapsed.append(large.toString()).toString());
				vsfTimeBeforeStart_large.set_String(large.toString());
				vsfTimeBeforeStart_small.set_String(small.toString());
				vsfTimeBeforeStart_small_i.set_Integer(days);
			}

			// The donut chart is swapped to the current language on each rebuild.
			KString ks = langCode.equals("en") ? DBOps.getDonutChart_en() : DBOps.getDonutChart_fr();
			vsfOverviewDonut.set_KString(ks);

		} catch (ValueConversionException e) {
			ILog.SEVERE(getClass(), "Failed buildElapsedRemaining()", e);
		}
	}

	@OnVSAction(name = "team-functions-nav")
	public void onNagivateToTeamFunctions(VSActionEvent event) throws FocusException {
		// Non-team users see a dialog and go home, team users go to the team group; in both cases
		// focus moves from the triggering component.
		if (!isTeamUser()) {
			appGyro.messageBox(null, 4,
					Messages.AccessDeniedTitle.getText(appGyro),
					Messages.AccessDeniedNotTeamMember.getText(appGyro));
			vsgHome.requestFocusEx(event.getTrigger());
		} else {
			vsgTeam.requestFocusEx(event.getTrigger());
		}
	}

	@OnVSAction(name = "team/admin/log-entry-nav")
	public void onProcessDataNavigation(VSActionEvent event) throws FocusException {
		if (!isAdminUser()) {
			appGyro.messageBox(null, 4,
					Messages.AccessDeniedTitle.getText(appGyro),
					Messages.AccessDeniedNotAdminMember.getText(appGyro));
			vsgHome.requestFocusEx(event.getTrigger());
		} else {
			// The type field is re-enabled on entry because editing an entry disables it.
			vsfLogEntryType.setEnabled(true);
			vsfLogEntryType.requestFocusEx(event.getTrigger());
		}
	}

	@OnVSAction(name = "team/admin/log-entry/translateToFrench")
	public void onTranslateNotesToFrench(VSActionEvent event) {
		translateNotes(vsfLogEntryNotes_en, vsfLogEntryNotes_fr, "en", "fr");
	}

	@OnVSAction(name = "team/admin/log-entry/translateToEnglish")
	public void onTranslateNotesToEnglish(VSActionEvent event) {
		translateNotes(vsfLogEntryNotes_fr, vsfLogEntryNotes_en, "fr", "en");
	}

	/**
	 * Translates srcNotes into dstNotes on a virtual thread so the action returns at once; null,
	 * empty or blank text starts nothing. The thread writes its result only if translationIndex
	 * still equals the captured value: two quick clicks capture 1 and 2, and the first to finish
	 * is dropped. A null translation shows a warning toast and is still written to the field.
	 */
	public void translateNotes(VSField srcNotes, VSField dstNotes, String srcLang, String dstLang) {
		String srcText = srcNotes.get_String();
		if (srcText != null) {
			String trimmedText = srcText.trim();
			if (!trimmedText.isEmpty()) {
				// only the latest requested translation is applied
				final int index = ++translationIndex;
				VirtualThreads vts = VirtualThreads.getVirtualThreads();
				vts.startThread(() -> {
					String dstText = translate.translate(trimmedText, srcLang, dstLang);
					if (index == translationIndex) {
						if (dstText == null) {
							appGyro.toast(Messages.TranslationFailed.getText(appGyro),
									IToaster.Position.BOTTOM_CENTER, IToaster.Direction.UP, IToaster.Type.WARNING);
						}
						try {
							dstNotes.set_String(dstText);
						} catch (ValueConversionException e) {
							ILog.WARNING(getClass(), "Failed setting destination notes field " + dstNotes, e);
							appGyro.toast(Messages.TranslationFailed.getText(appGyro),
									IToaster.Position.BOTTOM_CENTER, IToaster.Direction.UP, IToaster.Type.WARNING);
						}
					}
				});
			}
		}
	}

	@OnVSAction(name = "map/google/centerAndZoom")
	public void onCenterAndZoom(VSActionEvent event) throws ValueConversionException, NotFoundException, FocusException {
		// set center and zoom programmatically
		vsMain.getField("map/google/latitude").set_Double(-24.375);
		vsMain.getField("map/google/longitude").set_Double(-128.323);
		vsMain.getField("map/google/zoom").set_Integer(12);

		// Focus moves to the map group after its latitude, longitude and zoom fields are set.
		vsMain.getGroup("map/google").requestFocusEx();
	}

	@OnVSAction(name = "team/admin/manualClockIn")
	public void onManualClockIn(VSActionEvent event) {
		if (teamMember != null && teamMember.isStoresUserDeniedAccess(appGyro)) {
			return;
		}
		appGyro.toast("SOON...");
	}

	@OnVSAction(name = "team/admin/manualClockOut")
	public void onManualClockOut(VSActionEvent event) {
		if (teamMember != null && teamMember.isStoresUserDeniedAccess(appGyro)) {
			return;
		}
		appGyro.toast("SOON...");
	}

	/**
	 * In add mode the type field is enabled and lastLogEntryType is taken from it, clamped to
	 * -1..types.length-1, e.g. with five types 7 becomes 4 and -3 becomes -1. Location, weight and
	 * method defaults are applied only in add mode, so an edited entry's values stay; the delete
	 * action shows only while editing.
	 */
	public void onLogEntryPanelCreated() {
		try {
			if (editedLogEntry == null) {
				vsfLogEntryType.setEnabled(true);
				lastLogEntryType = Math.max(-1, Math.min(vsfLogEntryType.get_Integer(), types.length - 1));
			}
			vsaLogEntryDelete.setVisible(editedLogEntry != null);
			updateMethodTableAfterTypeChange();
			if (editedLogEntry == null) {
				updateLocationWeightMethods();
			}
		} catch (ValueConversionException e) {
			ILog.WARNING(getClass(), "Error getting last activity for LogEntry panel", e);
		}
	}

	/**
	 * The current log entry being edited. If {@code null} then it is in add mode.
	 */
	public LogEntry editedLogEntry;

	/**
	 * Loads an entry into the form: the increment invalidates pending translations, the type is
	 * fixed and disabled, and method, weight and location are shown or disabled by the type's
	 * hasMethod and hasWeightAndLocation flags. The method table is refilled for the entry's type
	 * before the fields are set. A missing location shows as -1 and a negative weight as 0.
	 */
	public void onEditLogEntryData(LogEntry.LogEntry_Editable logEntry) {
		editedLogEntry = (LogEntry) logEntry;
		try {
			++translationIndex;

			lastLogEntryType = editedLogEntry.type.ordinal();

			String fullName = editedLogEntry.getFullName();
			LogEntry.Location location = logEntry.getLocation();
			int weight = logEntry.getWeight();
			int methodIndex = logEntry.getMethodIndex();

			updateMethodTableAfterTypeChange();

			vsfLogEntryFullName.set_String(fullName);
			vsfLogEntryType.set_Integer(lastLogEntryType);
			vsfLogEntryType.setEnabled(false);
			vsfLogEntryDateTime.set_LocalDateTime(logEntry.getLocalDateTime());
			if (editedLogEntry.type.hasMethod) {
				vsfLogEntryMethod.set_Integer(Math.max(methodIndex, -1));
				vsfLogEntryWeight.setEnabled(true);
			} else {
				vsfLogEntryMethod.set_Integer(null);
				vsfLogEntryMethod.setEnabled(false);
			}
			if (editedLogEntry.type.hasWeightAndLocation) {
				vsfLogEntryWeight.setEnabled(true);
				vsfLogEntryWeight.set_Integer(Math.max(weight, 0));
				vsfLogEntryLocation.set_Integer(location != null ? location.ordinal() : -1);
				vsfLogEntryLocation.setEnabled(true);
			} else {
				vsfLogEntryWeight.set_Integer(null);
				vsfLogEntryWeight.setEnabled(false);
				vsfLogEntryLocation.set_Integer(null);
				vsfLogEntryLocation.setEnabled(false);
			}
			vsfLogEntryNotes_en.set_String(logEntry.getNotes_en());
			vsfLogEntryNotes_fr.set_String(logEntry.getNotes_fr());
			vsfLogEntryFullName.requestFocusEx();
		} catch (ValueConversionException | FocusException e) {
			// Conversion or focus failures are not expected here and become an InternalError.
			throw new InternalError("Shouldn't be", e);
		}
	}

	@OnVSAction(name = "team/admin/log-entry/setNowDateTime")
	public void setNowDateTime(VSActionEvent event) throws NotFoundException, ValueConversionException, FocusException {
		GProp<?> trigger = event.getTrigger();
		// LocalDateTime.now() takes the current time in the JVM's default time zone.
		vsfLogEntryDateTime.set_LocalDateTime(LocalDateTime.now(), trigger);
		vsfLogEntryDateTime.requestFocusEx(trigger);
	}

	/**
	 * Starts at Integer.MIN_VALUE, which equals no normalized type (-1 or an index), so the first
	 * type change always refreshes the method table and defaults.
	 */
	private int lastLogEntryType = Integer.MIN_VALUE;

	@OnVSAction(name = "team/admin/log-entry/clear-all")
	public void onClearAll(VSActionEvent event) throws ValueConversionException, FocusException {
		// event may be null, in which case the field changes carry no trigger.
		translationIndex = 0;

		GProp<?> trigger = event != null ? event.getTrigger() : null;
		vsfLogEntryDateTime.set_LocalDateTime(null, trigger);
		vsfLogEntryLocation.set_Integer(null, trigger);
		vsfLogEntryWeight.set_Integer(null, trigger);
		vsfLogEntryMethod.set_Integer(null, trigger);
		vsfLogEntryNotes_en.set_String(null, trigger);
		vsfLogEntryNotes_fr.set_String(null, trigger);

		updateLocationWeightMethods();
		// Focus goes to the type field in add mode, or to vsfFullName while the type is disabled
		// during an edit.
		VSField field = vsfLogEntryType.isEnabled() ? vsfLogEntryType : vsfFullName;
		field.requestFocusEx(trigger);
	}

	@OnVSAction(name = "team/admin/log-entry/clear-en")
	public void onClearNotes_en(VSActionEvent event) throws FocusException, ValueConversionException {
		translationIndex = 0;
		vsfLogEntryNotes_en.set_String(null);
		vsfLogEntryNotes_en.requestFocusEx(event.getTrigger());
	}

	@OnVSAction(name = "team/admin/log-entry/clear-fr")
	public void onClearNotes_fr(VSActionEvent event) throws FocusException, ValueConversionException {
		translationIndex = 0;
		vsfLogEntryNotes_fr.set_String(null);
		vsfLogEntryNotes_fr.requestFocusEx(event.getTrigger());
	}

	@OnVSAction(name = "team/admin/log-entry/clear-notes")
	public void onClearNotes(VSActionEvent event) throws ValueConversionException, FocusException {
		translationIndex = 0;
		vsfLogEntryNotes_en.set_String(null);
		vsfLogEntryNotes_fr.set_String(null);
		vsfLogEntryNotes_en.requestFocusEx(event.getTrigger());
	}

	@OnVSChange(name = "team/admin/log-entry/type")
	public void onLogEntryTypeChanged(VSChangeEvent event) throws ValueConversionException {
		// Out-of-range values, e.g. -5 or types.length, become -1; the method table and defaults
		// are refreshed only when the normalized type really changes.
		int type = vsfLogEntryType.get_Integer();
		if (type < 0 || type >= types.length) {
			type = -1;
		}
		if (lastLogEntryType != type) {
			lastLogEntryType = type;
			updateMethodTableAfterTypeChange();
			updateLocationWeightMethods();
		}
	}

	/**
	 * Rebuilds the type and location pick lists in the current language. GEO_LOCATION is never
	 * offered, and in add mode the list ends after OTHER, so types declared after OTHER appear
	 * only while an entry is edited.
	 */
	private void fillLogEntryTables() {
		Value[] values = new Value[1];
		vstLogEntryTypes.clear();
		for (LogEntry.Type type : types) {
			if (type == LogEntry.Type.GEO_LOCATION) {
				continue;
			}
			values[0] = new Value(type.asString(appGyro));
			vstLogEntryTypes.addRow(values);

			if (editedLogEntry == null && type == LogEntry.Type.OTHER) {
				break;
			}
		}

		vstLogEntryLocations.clear();
		for (LogEntry.Location location : locations) {
			values[0] = new Value(location.asString(appGyro));
			vstLogEntryLocations.addRow(values);
		}

		updateMethodTableAfterTypeChange();
		updateLocationWeightMethods();
	}

	/**
	 * Empties the method list and, when lastLogEntryType has a methodList, refills it with the
	 * localized methods and enables the method field; with no type or no list the table stays
	 * empty.
	 */
	private void updateMethodTableAfterTypeChange() {
		Value[] values = new Value[1];
		vstLogEntryMethods.clear();
		if (lastLogEntryType >= 0) {
			IEnumLocaleString[] methods = types[lastLogEntryType].methodList;
			if (methods != null) {
				vsfLogEntryMethod.setEnabled(true);
				for (IEnumLocaleString method : methods) {
					values[0] = new Value(method.asString(appGyro));
					vstLogEntryMethods.addRow(values);
				}
				return;
			}
		}
	}

	/**
	 * Applies per-type defaults, with lastLogEntryType -1 meaning no type: a type with methods
	 * gets method -1 when empty; a type with weight and location gets weight 0 and the first
	 * location when empty; otherwise weight and location are emptied and disabled.
	 */
	private void updateLocationWeightMethods() {
		LogEntry.Type type = lastLogEntryType >= 0 ? types[lastLogEntryType] : null;

		try {
			if (type == null || !type.hasMethod) {
				vsfLogEntryWeight.set_Integer(null);
				vsfLogEntryWeight.setEnabled(false);
			} else {
				if (vsfLogEntryMethod.isNull()) {
					vsfLogEntryMethod.set_Integer(-1);
				}
				vsfLogEntryWeight.setEnabled(true);
			}

			if (type == null || !type.hasWeightAndLocation) {
				vsfLogEntryWeight.set_Integer(null);
				vsfLogEntryWeight.setEnabled(false);
				vsfLogEntryLocation.set_Integer(null);
				vsfLogEntryLocation.setEnabled(false);
			} else {
				if (vsfLogEntryWeight.isNull()) {
					vsfLogEntryWeight.set_Integer(0);
				}
				vsfLogEntryWeight.setEnabled(true);
				if (vsfLogEntryLocation.isNull()) {
					vsfLogEntryLocation.set_Integer(0);
				}
				vsfLogEntryLocation.setEnabled(true);
			}
		} catch (ValueConversionException e) {
			throw new InternalError("Shoudln't be", e);
		}
	}

	/**
	 * Shows a warning dialog under the log-entry title that returns focus to focusComp when
	 * closed; params, if any, are formatted into the message.
	 */
	private void showWarningMessageBox(Messages msg, IVSComponent focusComp, GProp<?> trigger, Object... params) {
		appGyro.messageBox(
				rc -> {
					focusComp.requestFocus();
				},
				3,
				Messages.LogEntryTitle.getText(appGyro),
				(params != null) && (params.length > 0) ? msg.formatText(appGyro, params) : msg.getText(appGyro));
	}

	@OnVSAction(name = "team/admin/log-entry/submitData")
	public void onSubmitLogEntryData(VSActionEvent event) throws FocusException, ValueConversionException {
		// Checks run in order and the first failure stops with a message: sign-in, admin rights,
		// person, type range, supported type, date, year, location, weight and method.
		GProp<?> trigger = event.getTrigger();
		AuthenticatedUser user = authUser;
		if (user == null) {
			appGyro.toast(Messages.AccessDeniedNotSignIn.getText(appGyro),
					IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.WARNING);
			vsgHome.requestFocusEx(trigger);
			return;
		}

		// Non-admins are told so and sent to the team group or home, depending on their team
		// rights when the dialog closes.
		if (!isAdminUser()) {
			appGyro.messageBox(rc -> {
				if (isTeamUser()) {
					vsgTeam.requestFocus(trigger);
				} else {
					vsgHome.requestFocus(trigger);
				}
			}, 4,
					Messages.AccessDeniedTitle.getText(appGyro),
					Messages.AccessDeniedNotAdminMember.getText(appGyro));
			return;
		}

		// validate un-parsed data

		String fullName = vsfLogEntryFullName.get_String();
		if (fullName.isEmpty()) {
			showWarningMessageBox(Messages.LogEntryChoosePerson, vsfLogEntryFullName, trigger);
			return;
		}

		int iType = vsfLogEntryType.get_Integer();
		if (iType < 0 || iType >= types.length) {
			showWarningMessageBox(Messages.LogEntryChooseType, vsfLogEntryType, trigger);
			return;
		}

		LogEntry.Type type = types[iType];

		// Only these five types can be submitted; others get a not-supported warning naming the
		// type.
		switch (type) {
			case COLLECTION:
			case REMOVE:
			case RECYCLE:
			case OTHER:
			case FUN_FACT:
				break;
			default:
				showWarningMessageBox(Messages.LogEntryTypeNotSupported, vsfLogEntryType, trigger,type.asString(appGyro));
				return;
		}

		// validate 'When?'

		LocalDateTime dateTime = vsfLogEntryDateTime.get_LocalDateTime();
		if (dateTime == null) {
			showWarningMessageBox(Messages.LogEntryDateTimeInvalidYear, vsfLogEntryDateTime, trigger);
			return;
		}
		// Seconds and nanoseconds are dropped, keeping minute precision.
		dateTime = LocalDateTime.of(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(),
				dateTime.getHour(), dateTime.getMinute());

		// Year rules: 2024 entries pass unless earlier than one month before the expedition start;
		// 2019 entries skip that check but must be COLLECTION; any other year fails one check or
		// the other. E.g. a 2019 REMOVE fails the second check with the invalid-year message.
		int year = dateTime.getYear();
		if (year != 2019 && dateTime.isBefore(DBOps.startZonedDateTime.toLocalDateTime().minusMonths(1))) {
			showWarningMessageBox(Messages.LogEntryDateTimeBeforeExpeditionStart, vsfLogEntryDateTime, trigger);
			return;
		}
		if (year != 2024 && (year != 2019 || type != LogEntry.Type.COLLECTION)) {
			showWarningMessageBox(Messages.LogEntryDateTimeInvalidYear, vsfLogEntryDateTime, trigger);
			return;
		}

		// validate Weight, Method, Location

		LogEntry.Location location = null;
		int weight = -1;
		int iMethod = -1;

		// For types with weight and location the location must be a valid index; OTHER accepts
		// weights 0 to 10 000, the others 1 to 10 000 plus a method index inside the type's
		// methodList, so weight 0 for a COLLECTION is refused. An empty weight or method field
		// counts as -1.
		if (type.hasWeightAndLocation) {
			int iLocation = vsfLogEntryLocation.get_Integer();
			if (iLocation < 0 || iLocation >= locations.length) {
				showWarningMessageBox(Messages.LogEntryChooseLocation, vsfLogEntryLocation, trigger);
				return;
			}
			location = locations[iLocation];
			weight = vsfLogEntryWeight.isNull() ? -1 : vsfLogEntryWeight.get_Integer();
			if (type == LogEntry.Type.OTHER) {
				if (weight < 0 || weight > 10_000) {
					showWarningMessageBox(Messages.LogEntryInvalidWeight0, vsfLogEntryWeight, trigger, weight);
					return;
				}
			} else {
				if (weight <= 0 || weight > 10_000) {
					showWarningMessageBox(Messages.LogEntryInvalidWeight1, vsfLogEntryWeight, trigger, weight);
					return;
				}
				IEnumLocaleString[] methods = type.methodList;
				iMethod = vsfLogEntryMethod.isNull() ? -1 : vsfLogEntryMethod.get_Integer();
				if (iMethod < 0 || iMethod >= methods.length) {
					showWarningMessageBox(Messages.LogEntryChooseMethodForType, vsfLogEntryType, trigger, type.asString(appGyro));
					return;
				}
			}
		}

		if (teamMember != null && teamMember.isStoresUserDeniedAccess(appGyro)) {
			return;
		}
		translationIndex = 0;
		String notes_en = vsfLogEntryNotes_en.get_String();
		String notes_fr = vsfLogEntryNotes_fr.get_String();

		LogEntry logEntry;
		// Each type builds its own LogEntry subclass from editedLogEntry, which is null when
		// adding, and iMethod picks from that subclass's method enum. Any exception during
		// construction is logged and shown as a system error with its message, leaving the form
		// untouched.
		try {
			switch (type) {
				case COLLECTION:
					logEntry = new LogEntry.LogEntry_Collection(editedLogEntry, user, fullName,
							LogEntry.LogEntry_Collection.Method_Collection.values()[iMethod],
							dateTime, location, weight, notes_en, notes_fr);
					break;

				case REMOVE:
					logEntry = new LogEntry.LogEntry_Remove(editedLogEntry, user, fullName,
							LogEntry.LogEntry_Remove.Method_Remove.values()[iMethod],
							dateTime, location, weight, notes_en, notes_fr);
					break;

				case RECYCLE:
					logEntry = new LogEntry.LogEntry_Recycle(editedLogEntry, user, fullName,
							LogEntry.LogEntry_Recycle.Method_Recycle.values()[iMethod],
							dateTime, location, weight, notes_en, notes_fr);
					break;

				case OTHER:
					logEntry = new LogEntry.LogEntry_Other(editedLogEntry, user, fullName, dateTime,
							location, weight, notes_en, notes_fr);
					break;

				case FUN_FACT:
					// An edited fun fact keeps its geoLocation; a new one is created without one.
					GeoLocation geoLocation = editedLogEntry instanceof LogEntry.LogEntry_FunFact
							? ((LogEntry.LogEntry_FunFact) editedLogEntry).geoLocation : null;
					logEntry = new LogEntry.LogEntry_FunFact(editedLogEntry, user, fullName, dateTime,
							geoLocation, notes_en, notes_fr);
					break;

				default:
					throw new InternalError("Shouldn't be");
			}
		} catch (Throwable e) {
			ILog.SEVERE(getClass(), "Failed creating new or change LogEntry by userName " + user.userName, e);
			appGyro.messageBox(null, 4,
					Messages.SystemError.getText(appGyro),
					Messages.LogEntryUnexpectedError.formatText(appGyro, e.getMessage()));
			return;
		}

		// The success toast differs for add and modify, and a modify also ends edit mode.
		if (editedLogEntry == null) {
			ILog.INFO(getClass(), "New log entry added: " + logEntry);
			appGyro.toast(Messages.LogEntryAddedSuccessfully.getText(appGyro), IToaster.Position.TOP_CENTER,
					IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
		} else {
			ILog.INFO(getClass(), "Log entry modified: " + logEntry, "Old entry = " + editedLogEntry);
			appGyro.toast(Messages.LogEntryModifiedSuccessfully.getText(appGyro), IToaster.Position.TOP_CENTER,
					IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
			editedLogEntry = null;
		}

		// update some fields of panel
		vsfLogEntryWeight.set_Integer(0);
		// Weight, method and notes reset for the next entry; person, type, date and location are
		// kept.
		vsfLogEntryMethod.set_Integer(-1);
		vsfLogEntryNotes_en.set_String(null);
		vsfLogEntryNotes_fr.set_String(null);
		VSField field = vsfLogEntryType.isEnabled() ? vsfLogEntryType : vsfFullName;

		field.requestFocusEx(trigger);
	}

	@OnVSAction(name = "team/admin/log-entry/cancel")
	public void onLogEntryCancel(VSActionEvent event) throws FocusException {
		vsgLog.requestFocusEx();
	}

	/**
	 * Leaving the panel abandons any edit and re-enables the type field for the next add.
	 */
	public void onLogEntryPanelDestroyed() {
		editedLogEntry = null;
		vsfLogEntryType.setEnabled(true);
	}

	@OnVSAction(name = "team/admin/log-entry/deleteEntry")
	public void onDeleteLogEntry(VSActionEvent event) {
		// Deletion is offered only while editing and with a signed-in team member, whose name is
		// passed along with the deletion.
		if (editedLogEntry != null && authUser != null && teamMember != null) {
			appGyro.messageBox(choice -> {
				deleteLogEntry(choice);
			}, 2, Messages.DeleteEntryTitle.getText(appGyro),
					Messages.DeleteEntryQuestion.getText(appGyro),
					new String[] { Messages.Yes.getText(appGyro), Messages.No.getText(appGyro) });
		}
	}

	private void deleteLogEntry(int choice) {
		// Choice 0 is the first button, Yes; any other choice leaves the entry untouched.
		if (choice == 0) {
			vsfLogEntryType.setEnabled(true);
			editedLogEntry.deleteLogEntry(authUser, teamMember.name);
			editedLogEntry = null;
			vsgLog.requestFocus();
		}
	}

	public void showLogEntryDetails(LogEntry logEntry) {
		try {
			// Publishes the entry's id in vsfLogDetailsID; a conversion failure is treated as
			// impossible.
			vsfLogDetailsID.set_Long(logEntry.id);
		} catch (ValueConversionException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

}
