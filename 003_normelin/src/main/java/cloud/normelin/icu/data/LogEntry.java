/*
 * Keeps an append-only, in-memory journal of bilingual log entries, saves it as one JSON file, and
 * rebuilds it from that file. Entries are never removed. An edit creates a new entry of the same
 * subclass, and the old entry points to it through modifiedLogEntry. A deletion creates a plain
 * LogEntry with operation DELETE, linked the same way, so only entries without a successor are
 * shown. Every public constructor registers its entry through addLogEntry, which updates the
 * shared map under its lock, drops the sorted-view cache, notifies listeners and schedules a
 * debounced save. Loading goes the other way: each Type's JSON constructor, a second pass to
 * restore successor links, then one swap of the map contents.
 */
package cloud.normelin.icu.data;

import cloud.normelin.icu.IEnumLocaleStringWithFrench;
import cloud.normelin.icu.MainVS;
import cloud.normelin.icu.team.TeamMember;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.GeoLocation;
import com.galvedor.server.ServerShell;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.text.IEnumLocaleString;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.JSONWriter;

/**
 * Base of every entry kind. The constructor used decides whether an entry is new or changed
 * (ADD/CHANGE), a deletion marker, or read back from JSON.
 */
public class LogEntry implements Cloneable {

	// ICU Log Entries are written to JSON file in order to save them.

	// Entries can never be deleted, only added with `Operation` DELETE.
	// Entries can be replaced by adding with `Operation` CHANGE.

	public static boolean addListener(LogEntryAddedListener listener) {
		// Listeners are called from addLogEntry while the store lock is held, on the thread that
		// added the entry, before its save is scheduled.
		return listeners.addListener(listener);
	}
	public static boolean removeListener(LogEntryAddedListener listener) {
		return listeners.removeListener(listener);
	}

	/**
	 * Read-only view shared by the kinds a user can edit. getMethodIndex returns the method's
	 * ordinal, -1 when a method-bearing kind has no method set, and -2 for kinds without a method
	 * list.
	 */
	public static interface LogEntry_Editable {
		public LocalDateTime getLocalDateTime();
		public LogEntry.Location getLocation();
		public int getWeight();
		public int getMethodIndex();
		public String getNotes_en();
		public String getNotes_fr();
	}

	/**
	 * Kinds that also produce display text. Only entries implementing this view go into the
	 * visible sorted list, so FunFact and GeoLocation entries never appear there.
	 */
	public static interface LogEntry_DateTime extends LogEntry_Editable {
		public String getNotes(boolean isEnglish);
		public String getMethodLocationAndWeight(boolean isEnglish, IAppSessionGyro appGyro);
	}

	/**
	 * The English label also serves as the key that hasClockInLogEntry matches against, so
	 * changing its text stops earlier entries from being found. Example: day 3 gives "Day 3 •
	 * Started".
	 */
	private static String createDayStarted_en(int day) {
		return "Day " + day + " • Started";
	}
	private static String createDayStarted_fr(int day) {
		return "Jour " + day + " • Début";
	}
	private static String createDayCompleted_en(int day) {
		return "Day " + day + " • Completed";
	}
	private static String createDayCompleted_fr(int day) {
		return "Jour " + day + " • Terminé";
	}

	/**
	 * Records the start of a day as an Other entry by the system team member. It has no
	 * predecessor (so operation ADD), no location and weight 0. The constructor stores the entry
	 * and schedules its save, so the new object need not be kept.
	 */
	static void addClockInEvent(LocalDate date, LocalTime time, int day) {
		TeamMember system = DBOps.systemTeamMember;
		new LogEntry_Other(null, system.user, system.name, LocalDateTime.of(date, time), null, 0,
				createDayStarted_en(day),
				createDayStarted_fr(day));
	}

	static void addClockOutEvent(LocalDate date, LocalTime time, int day) {
		TeamMember system = DBOps.systemTeamMember;
		new LogEntry_Other(null, system.user, system.name, LocalDateTime.of(date, time), null, 0,
				createDayCompleted_en(day),
				createDayCompleted_fr(day));
	}

	/**
	 * Scans only visible entries, so a clock-in that was later changed or deleted no longer
	 * counts. A match needs the same calendar date and notes equal to the generated label.
	 * getNotes(true) falls back to French notes when English is missing. Example: date D and day 3
	 * match an entry on D whose notes are exactly "Day 3 • Started".
	 */
	public static boolean hasClockInLogEntry(LocalDate date, int day) {
		String notes = createDayStarted_en(day);
		for (LogEntry logEntry : getVisibleSortedLogEntries()) {
			if (logEntry instanceof LogEntry_DateTime led) {
				if (led.getLocalDateTime().toLocalDate().equals(date) &&
						notes.equals(led.getNotes(true)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Same search as hasClockInLogEntry, using the "Completed" label for the given day.
	 */
	public static boolean hasClockOutLogEntry(LocalDate date, int day) {
		String notes = createDayCompleted_en(day);
		for (LogEntry logEntry : getVisibleSortedLogEntries()) {
			if (logEntry instanceof LogEntry_DateTime led) {
				if (led.getLocalDateTime().toLocalDate().equals(date) &&
						notes.equals(led.getNotes(true)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Quiet period in milliseconds that addLogEntry waits before saving; each new entry restarts
	 * it.
	 */
	private static long DELAY = 5000L; // 5 seconds
	/**
	 * Minimum gap (3,600,000 ms) since the previous save before the existing file is copied to a
	 * timestamped backup.
	 */
	private static long BACKUP_DELAY = 1000L*60*60; // 1 hour

	/**
	 * Source of ids for new entries; the first is 1. loadLogEntries resets it to the highest
	 * loaded id, so new ids continue above those in the file.
	 */
	private final static AtomicLong nextID = new AtomicLong();
	/**
	 * Unique key in the store, either drawn from nextID or read back from the file.
	 */
	public final long id;

	/**
	 * UTC creation instant of the entry record; separate from the date-time a user enters in the
	 * subclasses.
	 */
	public final ZonedDateTime timestamp;

	/**
	 * ADD for a fresh entry, CHANGE when built with a predecessor, DELETE for deletion markers.
	 */
	private final Operation operation;
	public final Type type;

	private final long userID;
	private final String userName;
	private final String fullName;

	/**
	 * Successor link. It is set on this entry when a later CHANGE or DELETE entry replaces it, so
	 * non-null means superseded. It is saved as the successor's id under "modifiedID".
	 */
	private LogEntry modifiedLogEntry;

	public static enum Operation {
		ADD,
		DELETE,
		CHANGE;
	}
	/**
	 * Each constant ties a label pair to the subclass rebuilt from JSON for that type and, for
	 * kinds with a method, to its method constants. hasMethod is true exactly when methodList is
	 * non-null.
	 */
	public static enum Type implements IEnumLocaleStringWithFrench {
		COLLECTION("Waste collection", "Collecte des déchets", true, LogEntry_Collection.class, LogEntry_Collection.Method_Collection.values()), // EDITABLE
		REMOVE("Waste removal", "Enlèvement des déchets", true, LogEntry_Remove.class, LogEntry_Remove.Method_Remove.values()), // EDITABLE
		RECYCLE("Recycling", "Recyclage", true, LogEntry_Recycle.class, LogEntry_Recycle.Method_Recycle.values()), // EDITABLE
		OTHER("Other", "Autre", true, LogEntry_Other.class, null), // EDITABLE
		FUN_FACT("Fun Fact", "Fun Fact", false, LogEntry_FunFact.class, null), // EDITABLE

		GEO_LOCATION("Geolocation", "Géolocalisation", false, LogEntry_GeoLocation.class, null), // NOT EDITABLE
		;

		public final boolean hasWeightAndLocation;

		public final boolean hasMethod;
		public final IEnumLocaleString[] methodList;

		/**
		 * Localization key, e.g. "icu.log.Type.RECYCLE".
		 */
		private final String id = "icu.log.Type." + name();
		private final String en;
		private final String fr;

		public String getID() {
			return id;
		}
		@Override
		public String getFallback() {
			return en;
		}
		@Override
		public String getFrenchText() {
			return fr;
		}

		private final Class<? extends LogEntry> cls;
		/**
		 * Looked up on the first create() call and reused after that.
		 */
		private Constructor<? extends LogEntry> constructor;

		Type(String en, String fr, boolean hasWeightAndLocation, Class<? extends LogEntry> cls,
				IEnumLocaleString[] methodList) {
			this.en = en;
			this.fr = fr;
			this.hasWeightAndLocation = hasWeightAndLocation;
			hasMethod = methodList != null;
			this.cls = cls;
			this.methodList = methodList;
		}

		/**
		 * Rebuilds an entry by calling the subclass's one-argument JSONObject constructor by
		 * reflection. Any reflection failure or exception from that constructor is passed to
		 * loadLogEntries. The created entry does not go through addLogEntry.
		 */
		private LogEntry create(JSONObject jo) throws InstantiationException, IllegalAccessException,
				IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
			if (constructor == null)
				constructor = cls.getDeclaredConstructor(JSONObject.class);
			return constructor.newInstance(jo);
		}
	}

	/**
	 * Stored in JSON by constant name, so renaming a constant makes older files fail in
	 * Location.valueOf during loading.
	 */
	public static enum Location implements IEnumLocaleStringWithFrench {
		EAST_BEACH("East Beach — Henderson", "Plage Est - Henderson"),
		NORTH_BEACH("North Beach — Henderson", "Plage Nord - Henderson"),
		PLASTIC_ODYSSEY_VESSEL("On M/V Plastic Odyssey vessel", "Sur le navire M/V Plastic Odyssey"),
		PITCAIRN("On Pitcairn", "Sur l'île de Pitcairn"),
		OTHER("Other", "Autre"),
		;

		private final String en;
		private final String fr;

		private final String id;
		public String getID() {
			return id;
		}
		@Override
		public String getFallback() {
			return en;
		}
		@Override
		public String getFrenchText() {
			return fr;
		}

		Location(String en, String fr) {
			this.en = en;
			this.fr = fr;
			id = "icu.log.Location." + name();
		}
	}

	/**
	 * Shared part of ADD and CHANGE. The check compares runtime classes, so a changed entry must
	 * be the same subclass as the one it replaces. An id is taken only after the check passes, and
	 * then the old entry is linked to this one. The subclass constructor registers the entry
	 * afterwards.
	 */
	private LogEntry(LogEntry oldEntry, AuthenticatedUser user, String fullName, Type type) {
		timestamp = ZonedDateTime.now(DBOps.UTC_zoneID);
		this.type = type;
		operation = oldEntry != null ? Operation.CHANGE : Operation.ADD;
		userID = user.getBasicUserInfo().id;
		userName = user.userName;
		this.fullName = fullName;
		if (oldEntry != null && !oldEntry.getClass().equals(getClass()))
			throw new IllegalArgumentException("Cannot change entries of different types, old = " + oldEntry + ", new = " + this);
		id = nextID.incrementAndGet();
		if (oldEntry != null)
			oldEntry.modifiedLogEntry = this;
	}

	/**
	 * Builds a DELETE marker for deletedEntry and registers it at once. Deleting a marker, or an
	 * entry that already has a successor, is refused, so each entry has at most one successor. The
	 * marker keeps the deleted entry's type but is a plain LogEntry with no subclass fields.
	 */
	private LogEntry(AuthenticatedUser user, String fullName, LogEntry deletedEntry) {
		if (deletedEntry.operation == Operation.DELETE)
			throw new IllegalStateException("Cannot delete an entry that is already deleted");
		if (deletedEntry.modifiedLogEntry != null)
			throw new IllegalStateException("Cannot delete an entry that is already modified");

		id = nextID.incrementAndGet();
		timestamp = ZonedDateTime.now(DBOps.UTC_zoneID);
		type = deletedEntry.type;
		operation = Operation.DELETE;
		this.fullName = fullName;
		userID = user.getBasicUserInfo().id;
		userName = user.userName;
		deletedEntry.modifiedLogEntry = this;
		addLogEntry(this);
	}

	/**
	 * True for current entries and for DELETE markers; false only for superseded ADD/CHANGE
	 * entries. Example: entry 5 changed by entry 9 gives false for 5 and true for 9.
	 */
	public boolean shouldProcess() {
		if (modifiedLogEntry != null && operation != Operation.DELETE)
			return false;
		return true;
	}

	/**
	 * A null fullName falls back to the account's user name.
	 */
	public String getFullName() {
		return fullName != null ? fullName : userName;
	}

	/**
	 * Returns the new DELETE marker. Throws IllegalStateException when this entry is already a
	 * marker or already superseded.
	 */
	public final LogEntry deleteLogEntry(AuthenticatedUser user, String fullName) {
		return new LogEntry(user, fullName, this);
	}

	static private final File logFileDirectory;
	static {
		// Outside any server run mode the data sits under the user's home directory, and the
		// directory is created on demand. In server mode it is a sibling of the current directory
		// and is not created here.
		boolean isDesigner = !RunMode.isAnyServerRunMode();
		logFileDirectory = isDesigner ?
			// Add subfolder to .iiziServerData (if not already exist)
			Utilities.getCanonicalFile(System.getProperty("user.home") + "/.iiziServerData/ICU-LogEntryData") :
			// In server mode, the directory is placed one level up from the current directory
			new File(ServerShell.getInstance().getCurrentDirectory().getParentFile(), "ICU-LogEntryData");
		if (isDesigner && !logFileDirectory.isDirectory() && !logFileDirectory.mkdirs())
			ILog.SEVERE(LogEntry.class, "\n---\nICU log file directory \"" + logFileDirectory +
								"\"could not be created!\n---\n");
	}
	static private final String DIRECTORY = "ICU-LogEntryData";
	static private final String FILENAME = "icu-logentries";
	static private final String FILE_EXT = ".json";
	/**
	 * Must stay below the static block above: static initializers run in textual order, and this
	 * one needs logFileDirectory to be set already.
	 */
	static private final File logEntryFile = new File(logFileDirectory, FILENAME + FILE_EXT);
	static private long lastSaveTime;
	static {
		// Seeds the last save time from the file's modification time, so the hourly backup rule
		// also holds across restarts. It stays 0 when no file exists, which skips the backup
		// before the first save.
		if (logEntryFile.isFile())
			lastSaveTime = logEntryFile.lastModified();
	}
	static private final GenericListener<LogEntryAddedListener> listeners = new GenericListener<>(LogEntryAddedListener.class);
	/**
	 * Master store keyed by id, kept in insertion order. This object is also the lock for every
	 * read and write of the store and of the cache below.
	 */
	static private final LinkedHashMap<Long, LogEntry> logEntries = new LinkedHashMap<>();
	/**
	 * Null whenever the store has changed since the list was last built;
	 * getVisibleSortedLogEntries rebuilds it lazily.
	 */
	static private List<LogEntry> cachedVisibleSortedLogEntries;

	/**
	 * Snapshot array of the live entry objects, not copies, in insertion order.
	 */
	public static LogEntry[] getAllLogEntries() {
		synchronized (logEntries) {
			return logEntries.values().toArray(new LogEntry[logEntries.size()]);
		}
	}
	/**
	 * Returns a shallow copy, so the caller cannot change the stored object's successor link.
	 * Superseded entries and markers are returned too; null only for an unknown id.
	 */
	public static LogEntry getLogEntry(long id) {
		synchronized (logEntries) {
			LogEntry logEntry = logEntries.get(id);
			return logEntry != null ? logEntry.clone() : null;
		}
	}
	/**
	 * Sorts newest first by the entry's own date-time, not by timestamp. List.sort is stable, so
	 * entries with equal date-times keep map insertion order. The unmodifiable list is shared by
	 * all callers until the next add.
	 */
	public static List<LogEntry> getVisibleSortedLogEntries() {
		synchronized (logEntries) {
			if (cachedVisibleSortedLogEntries == null) {
				// Should sort all LogEntries where
				// shouldProcess() is true
				// implements LogEntry_DateTime
				// and order by LocalDateTime of LogEntry
				final ArrayList<LogEntry> list = new ArrayList<>();
				for (var logEntry : logEntries.values()) {
					if (logEntry.shouldProcess() && logEntry instanceof LogEntry_DateTime)
						list.add(logEntry);
				}
				list.sort((e1, e2) ->
						// Sort by LocalDateTime descending
						((LogEntry_DateTime)e2).getLocalDateTime().compareTo(
								((LogEntry_DateTime)e1).getLocalDateTime()));
				cachedVisibleSortedLogEntries = Collections.unmodifiableList(list);
			}
			return cachedVisibleSortedLogEntries;
		}
	}

	/**
	 * The put keeps the newer object when an id repeats, after logging the clash. Listeners run
	 * while the lock is held; Java monitors are reentrant, so a listener may read the store again
	 * on the same thread.
	 */
	private static void addLogEntry(LogEntry entry) {
		synchronized (logEntries) {
			// Overwrite entry with the same ID
			LogEntry old = logEntries.put(entry.id, entry);
			if (old != null)
				ILog.SEVERE(LogEntry.class, "Log Entry added, but an existing entry with the same ID already existed", "Added = " + entry, "Old = " + old);
			cachedVisibleSortedLogEntries = null;

			listeners.forEach(l -> l.onLogEntryAdded(entry));
		}

		// Debounce: each call takes a new ticket and sleeps DELAY, and only the thread whose
		// ticket is still the latest saves. Example: adds at 0 s and 2 s; the first thread wakes
		// at 5 s, sees 2 ≠ 1 and skips; the second saves at 7 s. An interrupted sleep falls
		// through to the same check early.
		int delay = ++delayIndex;
		VirtualThreads.getVirtualThreads().startThread(() -> {
			try {
				Thread.sleep(DELAY);
			} catch (InterruptedException e) {
			}
			if (delay == delayIndex) {
				// Executed when no more entries have been added for the last DELAY time
				try {
					saveLogEntries();
				} catch (Throwable e) {
					ILog.SEVERE(LogEntry.class, "Failed executing saveLogEntries()", e);
				}
			} else {
				if (MainVS.useTraceMode)
					ILog.INFO(LogEntry.class, "Ignored saving, other operation will do it within 5 seconds");
			}
		});
	}

	/**
	 * Copies the current file over any file of the same name. An IOException goes to the caller,
	 * which logs it and still writes the new file.
	 */
	private static void backupLogEntriesFile(File file) throws IOException {
		if (MainVS.useTraceMode)
			ILog.INFO(LogEntry.class, "Backing up log file " + logEntryFile + " to " + file);
		Files.copy(logEntryFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static int delayIndex;
	/**
	 * Copies every entry under the store lock, so writing the file does not block adds. Holding
	 * the FILENAME constant as a second lock stops two save threads from writing the file at once.
	 * Write failures are logged, not thrown, and leave lastSaveTime unchanged.
	 */
	private static void saveLogEntries() {
		int count; ArrayList<LogEntry> list;
		synchronized (logEntries) {
			count = logEntries.size();
			list = new ArrayList<>(count);
			for (var logEntry : logEntries.values())
				list.add(logEntry.clone());
		}
		synchronized (FILENAME) {
			// Save all changes to "icu-logentries.json"
			// Make backup of "icu-logentries.json" before saving

			final Instant instant = Instant.now();
			// UTC date and time as ISO strings joined by "_". The string is written into the file
			// and, with ':' and '.' turned into '-', into the backup name, e.g.
			// icu-logentries_YYYY-MM-DD_HH-MM-SS-fff.json.
			final String nowDateTime =
					DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDate.ofInstant(instant, DBOps.UTC_zoneID)) +
					"_" +
					DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofInstant(instant, DBOps.UTC_zoneID));

			// The backup is made only when a file exists and the previous save was more than an
			// hour ago. A run of saves closer together than that therefore yields at most one
			// backup, taken before its first save.
			if (logEntryFile.isFile() && lastSaveTime > 0L &&
					System.currentTimeMillis() > lastSaveTime + BACKUP_DELAY) {
				var file = new File(logFileDirectory, FILENAME + "_" +
						nowDateTime.replace(':', '-').replace('.', '-') + FILE_EXT);
				try {
					backupLogEntriesFile(file);
				} catch (Throwable e) {
					ILog.SEVERE(LogEntry.class, "Failed making a backup of file " + logEntryFile + " to " + file, e);
				}
			}

			if (MainVS.useTraceMode)
				ILog.INFO(LogEntry.class, "Saving changed log entries: " + logEntryFile);

			// Layout: an object with datetime, logEntryCount and a logEntries array holding one
			// object per entry, as produced by write().
			try (var writer = new BufferedWriter(new FileWriter(logEntryFile, java.nio.charset.StandardCharsets.UTF_8))) {
				var jw = new JSONWriter(writer).object()
						.key("datetime").value(nowDateTime)
						.key("logEntryCount").value(count)
						.key("logEntries").array();
				// Each write returns the writer to go on with, so jw is reassigned every step.
				for (var logEntry : list)
					jw = logEntry.write(jw);
				jw.endArray().endObject();
				lastSaveTime = System.currentTimeMillis();

			} catch (IOException e) {
				ILog.SEVERE(LogEntry.class, "Failed writing JSON file for ICU Log Entries", e);
			}
		}
	}

	/**
	 * Replaces the store with the file's contents. With no file it only warns and leaves both the
	 * store and the id counter as they are. Parsing fills a local map, so any exception (bad JSON,
	 * unknown enum name, failed reflection) propagates and leaves the current store untouched.
	 * Loaded entries skip addLogEntry, so no listeners are notified and no save is scheduled.
	 */
	public static void loadLogEntries() throws IOException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		long highestID = 0L;
		LinkedHashMap<Long, LogEntry> set = new LinkedHashMap<>();

		if (!logEntryFile.isFile()) {
			ILog.WARNING(LogEntry.class, "No ICU Log Entries found, file does not exist: " + logEntryFile);
			return;
		}

		ILog.INFO(LogEntry.class, "Loading ICU Log Entries from file " + logEntryFile);

		try (var reader = new BufferedReader(new FileReader(logEntryFile, StandardCharsets.UTF_8))) {
			var jo = new JSONObject(new JSONTokener(reader));
			var nowDateTime = jo.getString("datetime");
			var logEntryCount = jo.getInt("logEntryCount");
			var logEntries = jo.getJSONArray("logEntries");
			if (MainVS.useTraceMode)
				ILog.INFO(LogEntry.class, "Found " + logEntryCount + " ICU Log Entries from "
						+ nowDateTime + " in file " + logEntryFile);
			// A count mismatch is only reported; the array's actual contents are what gets loaded.
			if (logEntries.length() != logEntryCount)
				ILog.WARNING(LogEntry.class, "Invalid Log Entries count: supposed to be " +
						logEntryCount + " but is " + logEntries.length() + " - proceeding to load anyway");

			// First cycle, load from JSONArray into Set
			HashMap<LogEntry, Long> modifiedMap = new HashMap<>();
			// Position in the array, used only in the warning for a non-object element.
			int index = 0;
			for (var object : logEntries) {
				if (object instanceof JSONObject jsonEntry) {
					final LogEntry logEntry;
					final var operation = Operation.valueOf(jsonEntry.getString("operation"));
					final var type = Type.valueOf(jsonEntry.getString("type"));
					// DELETE markers are plain LogEntry objects, so they are built directly; other
					// operations go through their type's subclass constructor. Only non-DELETE
					// entries can have a successor, so only they are checked for modifiedID.
					if (operation == Operation.DELETE)
						logEntry = new LogEntry(operation, type, jsonEntry);
					else {
						logEntry = type.create(jsonEntry);
						long modifiedID = jsonEntry.optLong("modifiedID", -1L);
						// -1 is the default for an entry without a successor; real ids start at 1.
						if (modifiedID >= 0)
							modifiedMap.put(logEntry, modifiedID);
					}
					long id = logEntry.id;
					// A repeated id silently replaces the earlier object in the local map.
					set.put(id, logEntry);
					if (id > highestID)
						highestID = id;
				} else {
					ILog.WARNING(LogEntry.class, "Found invalid object at index " + index +
							", should have been a JSONObject", object);
				}
				index++;
			}

			// Second cycle, set all modified ID references
			for (var entry : modifiedMap.entrySet()) {
				LogEntry modify = entry.getKey();
				Long id = entry.getValue();
				LogEntry modifiedBy = set.get(id);
				if (modifiedBy == null)
					ILog.SEVERE(LogEntry.class, "ERROR: Modified ICU Log Entry " + modify.type +
							" refers to Entry ID " + id + " that is not found -- IGNORING", modify);
				else
					modify.modifiedLogEntry = modifiedBy;
			}

		}

		// Swaps the contents under the lock. Example: ids 1 to 40 loaded, so the next new entry
		// gets 41.
		synchronized (logEntries) {
			logEntries.clear();
			logEntries.putAll(set);
			nextID.set(highestID);
		}
	}

	/**
	 * Collection event with method, date-time, location and weight. Remove and Recycle repeat the
	 * same shape with their own method lists.
	 */
	public static class LogEntry_Collection extends LogEntry implements LogEntry_DateTime {

		public final Method_Collection method;
		public final LocalDateTime localDateTime;
		public final Location location;
		public final int weight;
		public final String notes_en;
		public final String notes_fr;

		public static enum Method_Collection implements IEnumLocaleStringWithFrench {
			TEAM_COLLECTION_NEW("Team Collection — New", "Collection Team — Nouveau"),
			TEAM_COLLECTION_2019("Team Collection — From 2019", "Collection Team — De 2019"),
			OTHER_NEW("Other — New", "Autre — Nouveau"),
			OTHER_2019("Other — From 2019", "Autre — De 2019"),
			OTHER("Other — Unspecified", "Autre — Non spécifié"),
			;

			private final String en;
			private final String fr;

			private final String id;
			public String getID() {
				return id;
			}
			@Override
			public String getFallback() {
				return en;
			}
			@Override
			public String getFrenchText() {
				return fr;
			}

			Method_Collection(String en, String fr) {
				this.en = en;
				this.fr = fr;
				id = "icu.log.Collection.Method." + name();
			}
		}

		/**
		 * Null date-time and negative weight throw; method and location are not checked. Notes are
		 * trimmed and blank notes become null, matching readStringValue on load. Registering comes
		 * last so that every field is set before listeners and the save see the entry.
		 */
		public LogEntry_Collection(LogEntry oldEntry, AuthenticatedUser user, String fullName, Method_Collection method,
				LocalDateTime localDateTime, Location location, int weight, String notes_en, String notes_fr) {
			super(oldEntry, user, fullName, Type.COLLECTION);
			if (localDateTime == null)
				throw new NullPointerException("localDateTime is null");
			if (weight < 0)
				throw new IllegalArgumentException("weight is negative: " + weight);
			if (notes_en != null) {
				notes_en = notes_en.trim();
				if (notes_en.isEmpty())
					notes_en = null;
			}
			if (notes_fr != null) {
				notes_fr = notes_fr.trim();
				if (notes_fr.isEmpty())
					notes_fr = null;
			}
			this.method = method;
			this.localDateTime = localDateTime;
			this.location = location;
			this.weight = weight;
			this.notes_en = notes_en;
			this.notes_fr = notes_fr;

			addLogEntry(this);
		}

		/**
		 * Every field except the notes is required. A missing key or unknown enum name throws,
		 * which aborts the whole load.
		 */
		LogEntry_Collection(JSONObject jo) {
			super(Type.COLLECTION, jo);
			method = Method_Collection.valueOf(jo.getString("method"));
			localDateTime = LocalDateTime.parse(jo.getString("localDateTime"));
			location = Location.valueOf(jo.getString("location"));
			weight = jo.getInt("weight");
			notes_en = readStringValue(jo, "notes_en");
			notes_fr = readStringValue(jo, "notes_fr");
		}

		@Override
		public LocalDateTime getLocalDateTime() {
			return localDateTime;
		}
		@Override
		public Location getLocation() {
			return location;
		}
		@Override
		public int getWeight() {
			return weight;
		}
		@Override
		public int getMethodIndex() {
			return method != null ? method.ordinal() : -1;
		}
		@Override
		public String getNotes_en() {
			return notes_en;
		}
		@Override
		public String getNotes_fr() {
			return notes_fr;
		}
		/**
		 * English when requested and present, otherwise French, otherwise English (possibly null).
		 * Example: isEnglish true, notes_en null, notes_fr "x" gives "x".
		 */
		@Override
		public String getNotes(boolean isEnglish) {
			return isEnglish && notes_en != null ? notes_en :
				notes_fr != null ? notes_fr : notes_en;
		}
		/**
		 * Produces text like "<method> • <location>, 12 kg"; the weight part is left out when
		 * weight is 0.
		 */
		@Override
		public String getMethodLocationAndWeight(boolean isEnglish, IAppSessionGyro appGyro) {
			String s = method.asString(appGyro) + " • " +
					location.asString(appGyro);
			if (weight != 0)
				s += ", " + weight + " kg";
			return s;
		}

		/**
		 * Appends the subclass fields into the object opened by write(). Key names must match
		 * those the JSON constructor reads.
		 */
		@Override
		JSONWriter writeType(JSONWriter jw) {
			jw = jw
				.key("method").value(method.name())
				.key("localDateTime").value(localDateTime.toString())
				.key("location").value(location.name())
				.key("weight").value(weight)
				;
			jw = writeStringValue(jw, "notes_en", notes_en);
			jw = writeStringValue(jw, "notes_fr", notes_fr);
			return jw;
		}

		/**
		 * Used by toString; the date-time is shown with a space in place of 'T'.
		 */
		String paramString() {
			String s = "method=" + method + ",localDateTime=" +
					DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(localDateTime).replace('T', ' ') +
					",location=" + location + ",weight=" + weight;
			if (notes_en != null)
				s += ",notes_en=\"" + notes_en + "\"";
			if (notes_fr != null)
				s += ",notes_fr=\"" + notes_fr + "\"";
			return s;
		}
	}

	/**
	 * Same structure as the collection entry, using Method_Remove and Type.REMOVE.
	 */
	public static class LogEntry_Remove extends LogEntry implements LogEntry_DateTime {

		public final Method_Remove method;
		public final LocalDateTime localDateTime;
		public final Location location;
		public final int weight;
		public final String notes_en;
		public final String notes_fr;

		public static enum Method_Remove implements IEnumLocaleStringWithFrench {
			PARASAIL_EXTRACTION("Para-sail extraction", "Extraction par paravoile"),
			FISHING_BUOY_GARLAND("Fishing buoy garland", "Guirlande de bouées de pêche"),
			FLOATING_PONTOON("Floating pontoon", "Ponton flottant"),
			PADDLE_CATAMARAN("Paddle catamaran", "Paddle catamaran"),
			SMALL_BOAT_RIB_LANDING("Small boat — RIB landing", "Petit bateau — Débarquement RIB"),
			OTHER("Other", "Autre"),
			;

			private final String en;
			private final String fr;

			private final String id;
			public String getID() {
				return id;
			}
			@Override
			public String getFallback() {
				return en;
			}
			@Override
			public String getFrenchText() {
				return fr;
			}

			Method_Remove(String en, String fr) {
				this.en = en;
				this.fr = fr;
				id = "icu.log.Method_Transport." + name();
			}
		}

		/**
		 * Same checks and note normalization as the collection constructor; it registers itself
		 * last.
		 */
		public LogEntry_Remove(LogEntry oldEntry, AuthenticatedUser user, String fullName, Method_Remove method,
				LocalDateTime localDateTime, Location location, int weight, String notes_en, String notes_fr) {
			super(oldEntry, user, fullName, Type.REMOVE);
			if (localDateTime == null)
				throw new NullPointerException("localDateTime is null");
			if (weight < 0)
				throw new IllegalArgumentException("weight is negative: " + weight);
			if (notes_en != null) {
				notes_en = notes_en.trim();
				if (notes_en.isEmpty())
					notes_en = null;
			}
			if (notes_fr != null) {
				notes_fr = notes_fr.trim();
				if (notes_fr.isEmpty())
					notes_fr = null;
			}
			this.method = method;
			this.localDateTime = localDateTime;
			this.location = location;
			this.weight = weight;
			this.notes_en = notes_en;
			this.notes_fr = notes_fr;

			addLogEntry(this);
		}

		/**
		 * Same required keys as the collection entry; any missing key aborts the load.
		 */
		LogEntry_Remove(JSONObject jo) {
			super(Type.REMOVE, jo);
			method = Method_Remove.valueOf(jo.getString("method"));
			localDateTime = LocalDateTime.parse(jo.getString("localDateTime"));
			location = Location.valueOf(jo.getString("location"));
			weight = jo.getInt("weight");
			notes_en = readStringValue(jo, "notes_en");
			notes_fr = readStringValue(jo, "notes_fr");
		}

		@Override
		public LocalDateTime getLocalDateTime() {
			return localDateTime;
		}
		@Override
		public Location getLocation() {
			return location;
		}
		@Override
		public int getWeight() {
			return weight;
		}
		@Override
		public int getMethodIndex() {
			return method != null ? method.ordinal() : -1;
		}
		@Override
		public String getNotes_en() {
			return notes_en;
		}
		@Override
		public String getNotes_fr() {
			return notes_fr;
		}
		@Override
		public String getNotes(boolean isEnglish) {
			return isEnglish && notes_en != null ? notes_en :
				notes_fr != null ? notes_fr : notes_en;
		}
		@Override
		public String getMethodLocationAndWeight(boolean isEnglish, IAppSessionGyro appGyro) {
			String s = method.asString(appGyro) + " • " +
					location.asString(appGyro);
			if (weight != 0)
				s += ", " + weight + " kg";
			return s;
		}

		@Override
		JSONWriter writeType(JSONWriter jw) {
			jw = jw
				.key("method").value(method.name())
				.key("localDateTime").value(localDateTime.toString())
				.key("location").value(location.name())
				.key("weight").value(weight)
				;
			jw = writeStringValue(jw, "notes_en", notes_en);
			jw = writeStringValue(jw, "notes_fr", notes_fr);
			return jw;
		}

		String paramString() {
			String s = "method=" + method + ",localDateTime=" +
					DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(localDateTime).replace('T', ' ') +
					",location=" + location + ",weight=" + weight;
			if (notes_en != null)
				s += ",notes_en=\"" + notes_en + "\"";
			if (notes_fr != null)
				s += ",notes_fr=\"" + notes_fr + "\"";
			return s;
		}
	}

	/**
	 * Same structure as the collection entry, using Method_Recycle and Type.RECYCLE.
	 */
	public static class LogEntry_Recycle extends LogEntry implements LogEntry_DateTime {

		public final Method_Recycle method;
		public final LocalDateTime localDateTime;
		public final Location location;
		public final int weight;
		public final String notes_en;
		public final String notes_fr;

		public static enum Method_Recycle implements IEnumLocaleStringWithFrench {
			SHREDDING("Shredding", "Broyage"),
			RECYCLING("Recycling", "Recyclage"),
			EXTRUSION("Extrusion", "Extrusion"),
			OTHER("Other", "Autre"),
			;

			private final String en;
			private final String fr;

			private final String id;
			public String getID() {
				return id;
			}
			@Override
			public String getFallback() {
				return en;
			}
			@Override
			public String getFrenchText() {
				return fr;
			}

			Method_Recycle(String en, String fr) {
				this.en = en;
				this.fr = fr;
				id = "icu.log.Method_Recycle." + name();
			}
		}

		/**
		 * Same checks and note normalization as the collection constructor; it registers itself
		 * last.
		 */
		public LogEntry_Recycle(LogEntry oldEntry, AuthenticatedUser user, String fullName, Method_Recycle method,
				LocalDateTime localDateTime, Location location, int weight, String notes_en, String notes_fr) {
			super(oldEntry, user, fullName, Type.RECYCLE);
			if (localDateTime == null)
				throw new NullPointerException("localDateTime is null");
			if (weight < 0)
				throw new IllegalArgumentException("weight is negative: " + weight);
			if (notes_en != null) {
				notes_en = notes_en.trim();
				if (notes_en.isEmpty())
					notes_en = null;
			}
			if (notes_fr != null) {
				notes_fr = notes_fr.trim();
				if (notes_fr.isEmpty())
					notes_fr = null;
			}
			this.method = method;
			this.localDateTime = localDateTime;
			this.location = location;
			this.weight = weight;
			this.notes_en = notes_en;
			this.notes_fr = notes_fr;

			addLogEntry(this);
		}

		LogEntry_Recycle(JSONObject jo) {
			super(Type.RECYCLE, jo);
			method = Method_Recycle.valueOf(jo.getString("method"));
			localDateTime = LocalDateTime.parse(jo.getString("localDateTime"));
			location = Location.valueOf(jo.getString("location"));
			weight = jo.getInt("weight");
			notes_en = readStringValue(jo, "notes_en");
			notes_fr = readStringValue(jo, "notes_fr");
		}

		@Override
		public LocalDateTime getLocalDateTime() {
			return localDateTime;
		}
		@Override
		public Location getLocation() {
			return location;
		}
		@Override
		public int getWeight() {
			return weight;
		}
		@Override
		public int getMethodIndex() {
			return method != null ? method.ordinal() : -1;
		}
		@Override
		public String getNotes_en() {
			return notes_en;
		}
		@Override
		public String getNotes_fr() {
			return notes_fr;
		}
		@Override
		public String getNotes(boolean isEnglish) {
			return isEnglish && notes_en != null ? notes_en :
				notes_fr != null ? notes_fr : notes_en;
		}
		@Override
		public String getMethodLocationAndWeight(boolean isEnglish, IAppSessionGyro appGyro) {
			String s = method.asString(appGyro) + " • " +
					location.asString(appGyro);
			if (weight != 0)
				s += ", " + weight + " kg";
			return s;
		}

		@Override
		JSONWriter writeType(JSONWriter jw) {
			jw = jw
				.key("method").value(method.name())
				.key("localDateTime").value(localDateTime.toString())
				.key("location").value(location.name())
				.key("weight").value(weight)
				;
			jw = writeStringValue(jw, "notes_en", notes_en);
			jw = writeStringValue(jw, "notes_fr", notes_fr);
			return jw;
		}

		String paramString() {
			String s = "method=" + method + ",localDateTime=" +
					DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(localDateTime).replace('T', ' ') +
					",location=" + location + ",weight=" + weight;
			if (notes_en != null)
				s += ",notes_en=\"" + notes_en + "\"";
			if (notes_fr != null)
				s += ",notes_fr=\"" + notes_fr + "\"";
			return s;
		}
	}

	/**
	 * Free-form entry with no method list. Location and weight are optional here. The clock-in and
	 * clock-out records are of this kind.
	 */
	public static class LogEntry_Other extends LogEntry implements LogEntry_DateTime {

		public final LocalDateTime localDateTime;
		public final Location location;
		public final int weight;
		public final String notes_en;
		public final String notes_fr;

		/**
		 * Accepts a null location; a weight of 0 means no weight.
		 */
		public LogEntry_Other(LogEntry oldEntry, AuthenticatedUser user, String fullName, LocalDateTime localDateTime,
				Location location, int weight, String notes_en, String notes_fr) {
			super(oldEntry, user, fullName, Type.OTHER);
			if (localDateTime == null)
				throw new NullPointerException("localDateTime is null");
			if (weight < 0)
				throw new IllegalArgumentException("weight is negative: " + weight);
			if (notes_en != null) {
				notes_en = notes_en.trim();
				if (notes_en.isEmpty())
					notes_en = null;
			}
			if (notes_fr != null) {
				notes_fr = notes_fr.trim();
				if (notes_fr.isEmpty())
					notes_fr = null;
			}
			this.localDateTime = localDateTime;
			this.location = location;
			this.weight = weight;
			this.notes_en = notes_en;
			this.notes_fr = notes_fr;

			addLogEntry(this);
		}

		LogEntry_Other(JSONObject jo) {
			super(Type.OTHER, jo);
			localDateTime = LocalDateTime.parse(jo.getString("localDateTime"));
			// optString gives "" for a missing key, which counts as no location. A missing weight
			// reads as 0.
			String s = jo.optString("location");
			this.location = s != null && !s.isBlank() ? Location.valueOf(s) : null;
			weight = jo.optInt("weight", 0);
			notes_en = readStringValue(jo, "notes_en");
			notes_fr = readStringValue(jo, "notes_fr");
		}

		@Override
		public LocalDateTime getLocalDateTime() {
			return localDateTime;
		}
		@Override
		public Location getLocation() {
			return location;
		}
		@Override
		public int getWeight() {
			return weight;
		}
		@Override
		public int getMethodIndex() {
			// -2 marks a kind without a method list.
			return -2;
		}
		@Override
		public String getNotes_en() {
			return notes_en;
		}
		@Override
		public String getNotes_fr() {
			return notes_fr;
		}
		@Override
		public String getNotes(boolean isEnglish) {
			return isEnglish && notes_en != null ? notes_en :
				notes_fr != null ? notes_fr : notes_en;
		}
		/**
		 * Returns "<location> • N kg" when both are set, "N kg" with weight only, and null
		 * whenever weight is 0, even with a location. Example: location set and weight 0 gives
		 * null.
		 */
		@Override
		public String getMethodLocationAndWeight(boolean isEnglish, IAppSessionGyro appGyro) {
			return location != null && weight > 0 ?
					location.asString(appGyro) + " • " + weight + " kg" :
						weight > 0 ?
					Integer.toString(weight) + " kg" :
						null;
		}

		/**
		 * Location and zero weight are left out, matching the optional reads in the JSON
		 * constructor.
		 */
		@Override
		JSONWriter writeType(JSONWriter jw) {
			jw = jw
				.key("localDateTime").value(localDateTime.toString())
				;
			if (location != null)
				jw = jw.key("location").value(location.name());
			if (weight > 0)
				jw = jw.key("weight").value(weight);
			jw = writeStringValue(jw, "notes_en", notes_en);
			jw = writeStringValue(jw, "notes_fr", notes_fr);
			return jw;
		}

		String paramString() {
			String s = "localDateTime=" +
					DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(localDateTime).replace('T', ' ');
			if (location != null)
				s += ",location=" + location;
			if (weight > 0)
				s += ",weight=" + weight;
			if (notes_en != null)
				s += ",notes_en=\"" + notes_en + "\"";
			if (notes_fr != null)
				s += ",notes_fr=\"" + notes_fr + "\"";
			return s;
		}
	}

	/**
	 * Note with a date-time and an optional geographic position. It implements only the editable
	 * view, so it never reaches the visible sorted list.
	 */
	public static class LogEntry_FunFact extends LogEntry implements LogEntry_Editable {

		public final LocalDateTime localDateTime;
		public final GeoLocation geoLocation;
		public final String notes_en;
		public final String notes_fr;

		/**
		 * geoLocation may be null; only the date-time is required.
		 */
		public LogEntry_FunFact(LogEntry oldEntry, AuthenticatedUser user, String teamMemberFullName, LocalDateTime localDateTime,
				GeoLocation geoLocation, String notes_en, String notes_fr) {
			super(oldEntry, user, teamMemberFullName, Type.FUN_FACT);
			if (localDateTime == null)
				throw new NullPointerException("localDateTime is null");
			if (notes_en != null) {
				notes_en = notes_en.trim();
				if (notes_en.isEmpty())
					notes_en = null;
			}
			if (notes_fr != null) {
				notes_fr = notes_fr.trim();
				if (notes_fr.isEmpty())
					notes_fr = null;
			}
			this.localDateTime = localDateTime;
			this.geoLocation = geoLocation;
			this.notes_en = notes_en;
			this.notes_fr = notes_fr;

			addLogEntry(this);
		}

		LogEntry_FunFact(JSONObject jo) {
			super(Type.FUN_FACT, jo);
			localDateTime = LocalDateTime.parse(jo.getString("localDateTime"));
			// The position is optional in the file and is read back only when present.
			JSONObject geo = jo.optJSONObject("geoLocation");
			this.geoLocation = geo != null ? GeoLocation.of(geo) : null;
			notes_en = readStringValue(jo, "notes_en");
			notes_fr = readStringValue(jo, "notes_fr");
		}

		@Override
		public LocalDateTime getLocalDateTime() {
			return localDateTime;
		}
		@Override
		public LogEntry.Location getLocation() {
			// Null location and weight -1, because this kind has neither.
			return null;
		}
		@Override
		public int getWeight() {
			return -1;
		}
		@Override
		public int getMethodIndex() {
			return -2;
		}
		@Override
		public String getNotes_en() {
			return notes_en;
		}
		@Override
		public String getNotes_fr() {
			return notes_fr;
		}

		@Override
		JSONWriter writeType(JSONWriter jw) {
			jw = jw
				.key("localDateTime").value(localDateTime.toString())
				;
			// JSONWriter's key and value calls return the same writer, so not reassigning jw here
			// loses nothing.
			if (geoLocation != null)
				jw.key("geoLocation").value(geoLocation.toJSONObject());
			jw = writeStringValue(jw, "notes_en", notes_en);
			jw = writeStringValue(jw, "notes_fr", notes_fr);
			return jw;
		}

		String paramString() {
			String s = "localDateTime=" +
					DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(localDateTime).replace('T', ' ');
			if (geoLocation != null)
				s += ",geoLocation=[" + geoLocation.paramString(",") + "]";
			if (notes_en != null)
				s += ",notes_en=\"" + notes_en + "\"";
			if (notes_fr != null)
				s += ",notes_fr=\"" + notes_fr + "\"";
			return s;
		}
	}

	/**
	 * Position report tagged with its source. It implements neither view, so it is left out of the
	 * visible sorted list and the clock-in search.
	 */
	public static class LogEntry_GeoLocation extends LogEntry {

		public final GeoLocationSource source;
		public final LocalDateTime localDateTime;
		public final GeoLocation geoLocation;
		public final String notes_en;
		public final String notes_fr;

		public static enum GeoLocationSource implements IEnumLocaleStringWithFrench {
			MY_SELF("My self — Team Member", "Moi-même — Membre de l'équipe"),
			TEAM_MEMBER("Team Member", "Membre de l'équipe"),
			PLASTIC_ODYSSEY_VESSEL("M/V Plastic Odyssey vessel", "Navire M/V Plastic Odyssey"),
			CATAMARAN_BOAT("Catamaran sailing boat", "Catamaran à voile"),
			OTHER("Other", "Autre"),

			;

			private final String en;
			private final String fr;

			private final String id;
			public String getID() {
				return id;
			}
			@Override
			public String getFallback() {
				return en;
			}
			@Override
			public String getFrenchText() {
				return fr;
			}

			GeoLocationSource(String en, String fr) {
				this.en = en;
				this.fr = fr;
				id = "icu.log.GeoLocationSource." + name();
			}
		}

		/**
		 * The predecessor must be a LogEntry_GeoLocation, and geoLocation is required in addition
		 * to the date-time.
		 */
		public LogEntry_GeoLocation(LogEntry_GeoLocation oldEntry, AuthenticatedUser user,
				GeoLocationSource source, LocalDateTime localDateTime, String teamMemberFullName,
				GeoLocation geoLocation, String notes_en, String notes_fr) {
			super(oldEntry, user, teamMemberFullName, Type.GEO_LOCATION);
			if (localDateTime == null)
				throw new NullPointerException("localDateTime is null");
			if (geoLocation == null)
				throw new NullPointerException("geoLocation is null");
			if (notes_en != null) {
				notes_en = notes_en.trim();
				if (notes_en.isEmpty())
					notes_en = null;
			}
			if (notes_fr != null) {
				notes_fr = notes_fr.trim();
				if (notes_fr.isEmpty())
					notes_fr = null;
			}
			this.source = source;
			this.localDateTime = localDateTime;
			this.geoLocation = geoLocation;
			this.notes_en = notes_en;
			this.notes_fr = notes_fr;

			addLogEntry(this);
		}

		/**
		 * geoLocation is required; getJSONObject throws when the key is missing.
		 */
		LogEntry_GeoLocation(JSONObject jo) {
			super(Type.GEO_LOCATION, jo);
			source = GeoLocationSource.valueOf(jo.getString("source"));
			localDateTime = LocalDateTime.parse(jo.getString("localDateTime"));
			geoLocation = GeoLocation.of(jo.getJSONObject("geoLocation"));
			notes_en = readStringValue(jo, "notes_en");
			notes_fr = readStringValue(jo, "notes_fr");
		}

		@Override
		JSONWriter writeType(JSONWriter jw) {
			jw = jw
				.key("source").value(source.name())
				.key("localDateTime").value(localDateTime.toString())
				;
			jw.key("geoLocation").value(geoLocation.toJSONObject());
			jw = writeStringValue(jw, "notes_en", notes_en);
			jw = writeStringValue(jw, "notes_fr", notes_fr);
			return jw;
		}

		String paramString() {
			String s = "source=" + source + ",localDateTime=" +
					DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(localDateTime).replace('T', ' ');
			if (geoLocation != null)
				s += ",geoLocation=[" + geoLocation.paramString(",") + "]";
			if (notes_en != null)
				s += ",notes_en=\"" + notes_en + "\"";
			if (notes_fr != null)
				s += ",notes_fr=\"" + notes_fr + "\"";
			return s;
		}
	}

	/**
	 * Reads the fields shared by every kind. The id comes from the file rather than nextID, and
	 * loadLogEntries sets the successor link later.
	 */
	private LogEntry(Type type, JSONObject jo) {
		this.type = type;
		operation = Operation.valueOf(jo.getString("operation"));
		id = jo.getLong("id");
		timestamp = ZonedDateTime.parse(jo.getString("timestamp"));
		userID = jo.getLong("userID");
		userName = jo.getString("userName");
		fullName = readStringValue(jo, "fullName");
	}

	/**
	 * Rebuilds a DELETE marker. Any other operation is refused with InternalError, because those
	 * need subclass fields.
	 */
	private LogEntry(Operation operation, Type type, JSONObject jo) {
		if (operation != Operation.DELETE)
			throw new InternalError("Only DELETE operation allowed");
		this.type = type;
		this.operation = operation;
		id = jo.getLong("id");
		timestamp = ZonedDateTime.parse(jo.getString("timestamp"));
		userID = jo.getLong("userID");
		userName = jo.getString("userName");
		fullName = readStringValue(jo, "fullName");
	}

	/**
	 * Only DELETE markers, being plain LogEntry objects, may use this empty version. Every
	 * subclass must override it, or saving throws InternalError.
	 */
	JSONWriter writeType(JSONWriter jw) {
		if (!getClass().equals(LogEntry.class))
			throw new InternalError("Must override!");
		return jw;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares the successor reference and the
	 * immutable field values.
	 */
	@Override
	protected LogEntry clone() {
		try {
			return (LogEntry) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * Same override rule as writeType; markers contribute an empty string.
	 */
	String paramString() {
		if (!getClass().equals(LogEntry.class))
			throw new InternalError("Must override!");
		return "";
	}

	@Override
	public String toString() {
		String s = "LogEntry[" + operation +
				",id=" + id +
				",timestamp=" + timestamp +
				",type=" + type +
				"," + paramString() +
				",userID=" + userID +
				",userName=" + userName;
		if (fullName != null)
			s += ",fullName=" + fullName;
		if (modifiedLogEntry != null)
			s += ",modifiedID=" + modifiedLogEntry.id;
		return s + "]";
	}

	/**
	 * Writes one entry object: the common fields, the optional fullName and modifiedID, then the
	 * subclass fields, then closes the object. loadLogEntries reads operation and type first to
	 * decide how to rebuild it.
	 */
	JSONWriter write(JSONWriter jw) {
		jw = jw.object()
			.key("id").value(id)
			.key("timestamp").value(timestamp.toString())
			.key("operation").value(operation.name())
			.key("type").value(type.name())
			.key("userID").value(userID)
			.key("userName").value(userName)
			;
		jw = writeStringValue(jw, "fullName", fullName);
		if (modifiedLogEntry != null)
			jw.key("modifiedID").value(modifiedLogEntry.id);
		return writeType(jw).endObject();
	}

	/**
	 * Null or blank strings are left out of the file entirely.
	 */
	JSONWriter writeStringValue(JSONWriter jw, String name, String value) {
		if (value != null && !value.isBlank())
			jw = jw.key(name).value(value);
		return jw;
	}

	/**
	 * A missing or blank key reads as null, since optString returns "" for a missing key.
	 */
	String readStringValue(JSONObject jo, String name) {
		String s = jo.optString(name);
		return s != null && !s.isBlank() ? s : null;
	}

}
