package cloud.normelin.icu.data;

import cloud.normelin.icu.team.TeamMember;
import cloud.normelin.icu.team.TeamMembers;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The data of the ICU app, one for the server, made by the first session: the expedition's dates (Pitcairn
 * time), the team members' accounts and groups, the log entries, the icons of the log, the mission data and
 * the mail sender. Its timer runs the listeners each minute and adds the system's log entries of the start and
 * end of each expedition day as they pass.
 */
public class DBOps {

	public static final ZoneId PITCAIRN_zoneID = ZoneId.of("Pacific/Pitcairn");
	public static final ZoneId UTC_zoneID = ZoneId.of("UTC");

	/**
	 * The start of the first expedition day and the end of the last one. Each day starts and ends at these times.
	 */
	public static final ZonedDateTime startZonedDateTime = ZonedDateTime.of(2024, 6, 1, 8, 0, 0, 0, PITCAIRN_zoneID);
	public static final ZonedDateTime stopZonedDateTime = ZonedDateTime.of(2024, 6, 30, 17, 0, 0, 0, PITCAIRN_zoneID);
	public static final long startDateTimeMillis = startZonedDateTime.toInstant().toEpochMilli();
	public static final long stopDateTimeMillis = stopZonedDateTime.toInstant().toEpochMilli();

	/**
	 * The groups of the expedition's administrators and of its team: each team member is in the team group.
	 */
	public static final String ADMIN_GROUP = "ICU-Administrators", TEAM_GROUP = "ICU-Team";

	/**
	 * The custom app setting naming the mail sender of the server's configuration; the default one if not set.
	 */
	public static final String MAIL_SENDER_SETTING = "mailSender";

	/**
	 * The member whose account writes the log entries of the system.
	 */
	public static TeamMember systemTeamMember;

	/**
	 * The icons of the log entry types and removal methods: images "icu:/image/log/..." of the assets module.
	 */
	public static RuntimeImageDefinition collectIcon, removeIcon, recycleIcon;
	public static RuntimeImageDefinition iconPARASAIL, iconBUOY, iconPONTOON, iconPADDLE, iconRIB;

	private static DBOps instance;

	/**
	 * Gets the data of the app, made on the first call.
	 *
	 * @param assets the container of the assets module
	 * @return the data
	 * @throws NotFoundException if an image is missing
	 * @throws SQLException on database errors
	 * @throws IOException if the log entries cannot be read
	 * @throws ReflectiveOperationException if a log entry cannot be made
	 */
	public static synchronized DBOps getInstance(PropCnr assets) throws SQLException, IOException, ReflectiveOperationException {
		if (instance == null) {
			instance = new DBOps(assets);
		}
		return instance;
	}

	private final GroupInfo adminGroup;
	private final GroupInfo teamGroup;
	private final String mailSenderName;
	private final MissionData missionData = new MissionData();
	private final GenericListener<Runnable> listeners = new GenericListener<>(Runnable.class);
	private final Timer timer = new Timer("ICU timer", true);

	protected DBOps(PropCnr assets) throws SQLException, IOException, ReflectiveOperationException {
		collectIcon = getImage(assets, "log/collect");
		removeIcon = getImage(assets, "log/remove");
		recycleIcon = getImage(assets, "log/recycle");
		iconPARASAIL = getImage(assets, "log/parasail");
		iconBUOY = getImage(assets, "log/buoy");
		iconPONTOON = getImage(assets, "log/pontoon");
		iconPADDLE = getImage(assets, "log/paddle");
		iconRIB = getImage(assets, "log/rib");

		try (Connection conn = DBUtilities.getPooledConnection()) {
			try {
				adminGroup = getGroup(conn, ADMIN_GROUP, "ICU expedition administrators");
				teamGroup = getGroup(conn, TEAM_GROUP, "ICU expedition team");
				systemTeamMember = TeamMember.create(conn, UserAuthentication.getInstance(), "System ICU", "system-icu", false,
						"System", "Système", null, getImage(assets, "log/system"), null, new GroupInfo[0]);
				TeamMembers.initialize(conn, adminGroup, teamGroup, assets);
				conn.commit();
			} catch (SQLException | RuntimeException e) {
				conn.rollback();
				throw e;
			}
		}
		LogEntry.loadLogEntries();
		mailSenderName = getMailSenderName(assets);

		addExpeditionDayEntries(ZonedDateTime.now(PITCAIRN_zoneID));
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				onTimer();
			}
		}, 60000L - System.currentTimeMillis() % 60000L, 60000L);
	}

	private static RuntimeImageDefinition getImage(PropCnr assets, String path) {
		IImageTarget target = IImageTarget.lookUp(assets, "icu:/image/" + path);
		ClientImageData cid = target != null ? target.getClientImageData() : null;
		if (cid == null) {
			throw new NotFoundException("ICU image not found: icu:/image/" + path);
		}
		return new RuntimeImageDefinition(path, cid);
	}

	private static GroupInfo getGroup(Connection conn, String name, String description) throws SQLException {
		try {
			return GroupInfo.getGroup(conn, name);
		} catch (NotFoundException e) {
			return GroupInfo.createGroup(conn, name, description, false, true);
		}
	}

	private static String getMailSenderName(PropCnr assets) {
		AppFactory appFactory = AppFactory.getAppFactory(assets);
		ModuleProjectPropCnr[] projects = appFactory != null ? appFactory.getModuleProjects() : null;
		if (projects != null) {
			for (ModuleProjectPropCnr project : projects) {
				ModuleProjectSettings settings = project.getSettings();
				String name = settings != null ? settings.getCustomAppValue(MAIL_SENDER_SETTING) : null;
				if (name != null && !name.isBlank()) {
					return name.trim();
				}
			}
		}
		return null;
	}

	private void onTimer() {
		try {
			addExpeditionDayEntries(ZonedDateTime.now(PITCAIRN_zoneID));
		} catch (Throwable e) {
			ILog.SEVERE(getClass(), "Failed adding the expedition day log entries", e);
		}
		listeners.forEach(listener -> {
			try {
				listener.run();
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "ICU timer listener failed", e);
			}
		});
	}

	/**
	 * Adds the system's log entries "Day N • Started" and "Day N • Completed" of the expedition days whose start
	 * or end has passed and that have none yet.
	 *
	 * @param now the time now
	 */
	static void addExpeditionDayEntries(ZonedDateTime now) {
		LocalDateTime time = now.withZoneSameInstant(PITCAIRN_zoneID).toLocalDateTime();
		LocalTime clockIn = startZonedDateTime.toLocalTime();
		LocalTime clockOut = stopZonedDateTime.toLocalTime();
		LocalDate last = stopZonedDateTime.toLocalDate();
		int day = 1;
		for (LocalDate date = startZonedDateTime.toLocalDate(); !date.isAfter(last) &&
				!time.isBefore(LocalDateTime.of(date, clockIn)); date = date.plusDays(1), day++) {
			if (!LogEntry.hasClockInLogEntry(date, day)) {
				LogEntry.addClockInEvent(date, clockIn, day);
			}
			if (!time.isBefore(LocalDateTime.of(date, clockOut)) && !LogEntry.hasClockOutLogEntry(date, day)) {
				LogEntry.addClockOutEvent(date, clockOut, day);
			}
		}
	}

	public void addListener(Runnable listener) {
		listeners.addListener(listener);
	}

	public void removeListener(Runnable listener) {
		listeners.removeListener(listener);
	}

	public MissionData getMissionData() {
		return missionData;
	}

	/**
	 * Gets the mail sender named by the app setting {@value #MAIL_SENDER_SETTING}, or the server's default one.
	 *
	 * @return the mail sender
	 * @throws IllegalStateException if the server has no such mail sender
	 */
	public MailSender getMailSender() {
		try {
			return ServerShell.getInstance().getMailSender(mailSenderName);
		} catch (NotFoundException | IOException | jakarta.mail.MessagingException e) {
			throw new IllegalStateException("The ICU mail sender is not configured: " + e.getMessage(), e);
		}
	}

	/**
	 * @param groups the groups of a user
	 * @return true if the user is in the team (or administrators) group
	 */
	public boolean isValidUser(GroupInfo[] groups) {
		for (GroupInfo group : groups) {
			if (group.gid == teamGroup.gid || group.gid == adminGroup.gid) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param groups the groups of a user
	 * @return true if the user is in the administrators group
	 */
	public boolean isAdminUser(GroupInfo[] groups) {
		for (GroupInfo group : groups) {
			if (group.gid == adminGroup.gid) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param weight a weight in kilograms
	 * @return the weight as shown, e.g. "1,234 kg"
	 */
	public static String formatWeight(int weight) {
		return String.format(Locale.ENGLISH, "%,d kg", weight);
	}

	public static KString getDonutChart_en() {
		return getDonutChart("Day", "Completed", "Not started");
	}

	public static KString getDonutChart_fr() {
		return getDonutChart("Jour", "Terminée", "À venir");
	}

	/**
	 * Builds the donut chart of the expedition's progress: an SVG ring filled with the part of the expedition
	 * that has passed, around the current day "Day 3/30" or the text before the start or after the end.
	 */
	private static KString getDonutChart(String day, String completed, String notStarted) {
		long now = System.currentTimeMillis();
		double done = Math.clamp((double) (now - startDateTimeMillis) / (stopDateTimeMillis - startDateTimeMillis), 0d, 1d);
		long percent = Math.round(done * 100);
		LocalDate first = startZonedDateTime.toLocalDate();
		String text = now < startDateTimeMillis ? notStarted : now >= stopDateTimeMillis ? completed :
				day + ' ' + (ChronoUnit.DAYS.between(first, LocalDate.now(PITCAIRN_zoneID)) + 1) + '/' +
				(ChronoUnit.DAYS.between(first, stopZonedDateTime.toLocalDate()) + 1);
		String svg = "<svg viewBox=\"0 0 42 42\" width=\"100%\" height=\"100%\">" +
				"<circle cx=\"21\" cy=\"21\" r=\"15.9155\" fill=\"none\" stroke=\"#d2d3d4\" stroke-width=\"3\"></circle>" +
				"<circle cx=\"21\" cy=\"21\" r=\"15.9155\" fill=\"none\" stroke=\"#2a9d8f\" stroke-width=\"3\" stroke-dasharray=\"" +
				percent + ' ' + (100 - percent) + "\" stroke-dashoffset=\"25\"></circle>" +
				"<text x=\"21\" y=\"23\" text-anchor=\"middle\" font-size=\"5\">" + text + "</text></svg>";
		try {
			return new KString(KString.Type.HTML, svg);
		} catch (KStringException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}
}
