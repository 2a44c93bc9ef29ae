/*
 * Computes how far the current time is through a fixed time window as a percentage and renders it
 * as an HTML donut chart. It also keeps in-memory copies of a geolocation JSON file and of a
 * structured text log of team member entries, reloading each when its size or modification time
 * changes. A single instance is built through initialize, which checks the log directory, runs one
 * round of scheduled work and then starts a chain of timer tasks that repeat that round until the
 * server stops or stopInstance is called. Each round updates the percent and chart, runs the
 * general listeners, then polls the geolocation and log files and notifies their listeners after a
 * reload. Readers get sorted or copied snapshots guarded by locks on the backing collections.
 */
package cloud.normelin.bigace;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.timeout.ITimeoutListener;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.timeout.engine.TimerEngine;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Operations {

	public static final String APP_VERSION = "5.1.0";
	
	/**
	 * Zone in which startDate and stopDate are read to turn them into instants.
	 */
	public static final ZoneId OSLO_zoneID = ZoneId.of("Europe/Oslo");
	public static final ZoneId UTC_zoneID = ZoneId.of("UTC");
	
	/*
	 * Format used: year, month, day, hour, minute, second -- using the local time zone (i.e., OSLO_zoneID)
	 */
	static final LocalDateTime startDate = LocalDateTime.of(2025, 6, 23, 7, 0, 0);
	static final LocalDateTime stopDate = LocalDateTime.of(2025, 7, 5, 21, 0, 0);

	/**
	 * Pinning the local bounds to this zone fixes their instants, so progress does not depend on
	 * the server's default time zone.
	 */
	static final ZonedDateTime startZonedDateTime = ZonedDateTime.of(startDate, OSLO_zoneID);
	static final ZonedDateTime stopZonedDateTime = ZonedDateTime.of(stopDate, OSLO_zoneID);

	/**
	 * Epoch seconds of the bounds; performScheduledOperations divides them by 60 to compare whole
	 * minutes with the current time.
	 */
	static final long startDateTimeEpochSeconds = startZonedDateTime.toEpochSecond();
	static final long stopDateTimeEpochSeconds = stopZonedDateTime.toEpochSecond();

	static final long millisecondsCount = stopDateTimeEpochSeconds - startDateTimeEpochSeconds;

	//-------------------------------------------------------------------------
	
	public static final boolean isTestMode = false;

	/**
	 * Gates the WARNING and INFO trace messages of the timer chain; SEVERE failures are logged
	 * regardless.
	 */
	public static final boolean useTraceMode = SystemConfig.isDevelopmentMode;

	//-------------------------------------------------------------------------
	
	private static final long TIMEOUT_INTERVAL = 20000; // 20 seconds.

	/**
	 * Name passed to the timer engine with each registration of the listener.
	 */
	private static final String TIMEOUT_NAME = "BIGACE-Timeout";

	//-------------------------------------------------------------------------

	private static Operations singleton;

	/**
	 * Double-checked creation: the unlocked test skips the monitor once an instance exists, and
	 * the second test inside the lock keeps two racing first callers from both building one. Later
	 * calls ignore externalDir and return the existing instance, stopped or not, while a
	 * constructor IOException leaves singleton null so a later call can try again.
	 */
	public static Operations initialize(File externalDir) throws IOException {
		if (singleton==null) {
			synchronized (Operations.class) {
				if (singleton==null) {
					singleton = new Operations(externalDir);
				}
			}
		}
		return singleton;
	}
	
	/**
	 * Callers must run initialize first; after stopInstance has run this throws
	 * IllegalStateException, because the stopped instance stays the singleton.
	 */
	public static Operations getInstance() {
		if (singleton==null) {
			throw new InternalError("Shouldn't be: Operations not previously initialized!");
		}
		if (singleton.isStopped) {
			throw new IllegalStateException("The Operations instance is STOPPED");
		}
		return singleton;
	}
	
	//-------------------------------------------------------------------------
	// Now percent complete
	//-------------------------------------------------------------------------
	
	private static int currentProgressPercent = 0;

	/**
	 * Cached chart for currentProgressPercent; null means it must be rebuilt on the next
	 * createDonutCharts call.
	 */
	private static KString en_ksCurrentProgressDonut;

	/**
	 * Rebuilds the cached chart only when the percent differs from the cached one or no chart
	 * exists yet, and returns true in that case; repeated calls with 42 build one chart, then
	 * return false. Values outside 0..100 throw IllegalArgumentException before any state changes.
	 */
	private static synchronized boolean createDonutCharts(int percentComplete) {
		if (percentComplete <0 || percentComplete > 100) {
			throw new IllegalArgumentException("percentComplete range invalid (0-100): " + percentComplete);
		}
		boolean changed = false;

		// A new percent drops the cached chart so the null test below rebuilds it.
		if (currentProgressPercent != percentComplete) {
			currentProgressPercent = percentComplete;
			en_ksCurrentProgressDonut = null;
		}
		if (en_ksCurrentProgressDonut ==null) {
			changed = true;
			en_ksCurrentProgressDonut = createDonut(percentComplete, "COMPLETED");
		}
		return changed;
	}
	
	/**
	 * Latest percent computed by performScheduledOperations and read by getDonutChart_en.
	 */
	private static int nowCompletedPercent;

	/**
	 * Builds an SVG donut whose segment dash array splits the ring into completed and remaining
	 * parts; for 30 it emits stroke-dasharray '30 70' and the label '30%'. If KString rejects the
	 * HTML, the error is logged and a plain KString with an error text is returned, so callers get
	 * a value either way.
	 */
	private static KString createDonut(int percentComplete, String completedText) {
		int restComplete = 100-percentComplete;
		String html = "<div class='ba-donut-item' style='--pct:"+percentComplete+"'>"
				+"<svg width='100%' height='100%' viewBox='0 0 40 40' class='ba-donut'>"
				+"<circle class='ba-donut-hole' cx='20' cy='20' r='15.91549430918954' fill='#fff'></circle>"
				+"<circle class='ba-donut-ring' cx='20' cy='20' r='15.91549430918954' fill='transparent' stroke-width='7'></circle>"
				+"<circle class='ba-donut-segment' cx='20' cy='20' r='15.91549430918954' fill='transparent' stroke-width='7' stroke-dasharray='"+percentComplete+" "+restComplete+"' stroke-dashoffset='25' stroke-linecap='round'></circle>"
				+"<g class='ba-donut-text'>"
				+"<text y='50%' transform='translate(0,2)'><tspan x='50%' text-anchor='middle' class='ba-donut-percent'>"+percentComplete+"%</tspan></text>"
				+"<text y='60%' transform='translate(0,2)'><tspan x='50%' text-anchor='middle' class='ba-donut-data'>"+completedText+"</tspan></text>"
				+"</g>"
				+"</svg>"
				+"</div>";
		try {
			return new KString(KString.Type.HTML, html, false);
		} catch (KStringException e) {
			ILog.SEVERE(Operations.class, "Failed creating donut chart: "+html, e);
			return KString.newPlainKString("Donut chart error");
		}
	}
	
	/**
	 * Refreshes the cache for the current percent before returning it, so the chart never lags
	 * behind nowCompletedPercent; the class lock serialises this with createDonutCharts.
	 */
	public synchronized static KString getDonutChart_en() {
		createDonutCharts(nowCompletedPercent);
		return en_ksCurrentProgressDonut;
	}
	
	//-------------------------------------------------------------------------
	
	private final File externalDir;
	/**
	 * Canonical log directory under externalDir; asset subdirectories of log entries are resolved
	 * inside it.
	 */
	private final File logDir;
	/**
	 * Fixed log file whose length and modification time are polled by checkLogFileUpdate.
	 */
	private final File logFile;

	/**
	 * Shared system timer used for every registration of timeoutListener.
	 */
	private final ITimerEngine timerEngine;
	/**
	 * Built once in the constructor and reused for each registered timeout.
	 */
	private final ITimeoutListener timeoutListener;

	/**
	 * Holds the most recently registered task; each run replaces it, and stopInstance cancels the
	 * current one.
	 */
	private ITimeoutTask timeoutTask;

	/**
	 * Once true, the timer listener stops registering new timeouts and getInstance refuses this
	 * instance.
	 */
	private boolean isStopped;

	//-------------------------------------------------------------------------

	private Operations(File externalDir) throws IOException {
		//---- check the log files
		this.externalDir = externalDir;
		
		// must exist and be readable
		logDir = new File(externalDir, "log").getCanonicalFile();
		// The directory and file checks run before any timer is set up, so a bad layout makes
		// initialize fail with FileNotFoundException and starts no background work.
		if (!logDir.isDirectory()) throw new FileNotFoundException("Log directory not found: " + logDir);
		if (!logDir.canRead()) throw new FileNotFoundException("Log directory cannot be read: " + logDir);

		logFile = new File(logDir, "log.utf8.txt");
		if (!logFile.isFile()) throw new FileNotFoundException("Log file not found: " + logFile);
		if (!logFile.canRead()) throw new FileNotFoundException("Log file cannot be read: " + logFile);
		
		//---- timeouts
		timerEngine = TimerEngine.getSystemInstance();
		// A disposed engine cannot run the timeouts, so construction fails early with
		// InternalError.
		if (timerEngine.isDisposed()) {
			throw new InternalError("TimerEngine is disposed of");
		}
		// Runs on each timeout: it stops the instance when the server is absent, stopped or
		// stopping, when the engine is disposed or when the task was canceled. Otherwise it runs
		// one round and, unless that round led to a stop, registers the next timeout, keeping the
		// chain alive.
		timeoutListener = () -> {
			ServerShell server = ServerShell.getInstance();
			IServer.State state;
			// The assignment inside the condition lets the STOPPING test below reuse the state
			// read here; when server is null the short-circuit skips the read and the method
			// returns first.
			if (server == null || (state = server.getState()) == IServer.State.STOPPED) {
				if (useTraceMode) ILog.WARNING(getClass(), "Server is stopped");
				stopInstance();
				return;
			}
			if (state == IServer.State.STOPPING) {
				if (useTraceMode) ILog.WARNING(getClass(), "Server is stopping");
				stopInstance();
				return;
			}
			if (timerEngine.isDisposed()) {
				if (useTraceMode) ILog.WARNING(getClass(), "Timeout listener exiting: timer engine disposed of");
				stopInstance();
				return;
			}
			if (timeoutTask.isCanceled()) {
				if (useTraceMode) ILog.WARNING(getClass(), "Timeout listener exiting: task canceled");
				stopInstance();
				return;
			}
			// Any failure of the round, errors included, is logged and swallowed, so one bad round
			// does not end the chain of timeouts.
			try {
				performScheduledOperations();
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Failed performScheduledOperations, scheduling a new timeout", e);
			}
			if (!isStopped) {
				registerTimeout();
				if (useTraceMode) ILog.INFO(getClass(), "Registered a new timeout listener: Operations instance " + hashCode());
			}
		};
		
		//---- first operations then timeout
		performScheduledOperations();
		registerTimeout();
		if (useTraceMode) ILog.INFO(getClass(), "Registered first timeout listener: DBOps instance " + hashCode());
	}

	/**
	 * Setting isStopped before canceling means a listener run already in progress sees the flag
	 * and does not register another timeout.
	 */
	void stopInstance() {
		if (useTraceMode) ILog.INFO(getClass(), "Operations stopped as new app available: Operations instance " + hashCode());
		isStopped = true;
		if (timeoutTask != null) {
			timeoutTask.cancel();
			if (useTraceMode) ILog.INFO(getClass(), "Canceled timeout listener: Operations instance " + hashCode());
		}
	}

	/**
	 * Replaces timeoutTask with the new registration, which the listener checks for cancellation
	 * on its next run.
	 */
	private void registerTimeout() {
		timeoutTask = timerEngine.registerTimeout(TIMEOUT_INTERVAL, TIMEOUT_NAME, timeoutListener);
	}

	//-------------------------------------------------------------------------

	private GenericListener<Runnable> listeners = new GenericListener<>(Runnable.class);
	
	/**
	 * General listeners run in performScheduledOperations right after the chart cache has been
	 * refreshed.
	 */
	public boolean addListener(Runnable listener) {
		return listeners.addListener(listener);
	}

	public boolean removeListener(Runnable listener) {
		return listeners.removeListener(listener);
	}

	//-------------------------------------------------------------------------

	private void performScheduledOperations() {
		// Times are compared in whole minutes: the epoch seconds of the bounds and the current
		// epoch milliseconds are both truncated to minutes.
		long start = startDateTimeEpochSeconds/60;
		long stop = stopDateTimeEpochSeconds/60;

		// =====> Update current percent completed
		long now = System.currentTimeMillis()/60_000;
		
		boolean isExpeditionStarted = now >= start;
		boolean isExpeditionStopped = now >= stop;
		
		long percent;
		if (!isExpeditionStarted) {
			percent = 0;
		} else {
			if (isExpeditionStopped) {
				percent = 100;
			} else {
				// Linear progress in integer arithmetic with truncation: with a window of 18000
				// minutes and 4500 elapsed, 100*4500/18000 gives 25. Multiplying first matters,
				// since 4500/18000 alone would be 0. The clamps keep the 0..100 range that
				// createDonutCharts requires.
				percent = (100*(now - start))/(stop-start);
				if (percent > 100) {
					percent = 100;
				} else if (percent < 0) {
					percent = 0;
				}
			}
		}
		// The clamped value fits in an int and in the range createDonutCharts checks.
		nowCompletedPercent = (int)percent;
		createDonutCharts(nowCompletedPercent);
		// the listeners will use the now updated charts
		listeners.forEach(listener -> listener.run());

		//----------------------------------------------------------------------
		// Check the geolocations file
		//----------------------------------------------------------------------
		checkGeolocationFileUpdate();

		//----------------------------------------------------------------------
		// Check the log file
		//----------------------------------------------------------------------
		checkLogFileUpdate();
	}

	//-------------------------------------------------------------------------
	// Geolocation
	//-------------------------------------------------------------------------
	
	/**
	 * Link between dateTime and GeolocationPoint instance
	 */
	private final LinkedHashMap<LocalDateTime, GeolocationPoint> geolocationPoints = new LinkedHashMap<>();

	/**
	 * Lazily built, sorted, unmodifiable view of geolocationPoints; set to null under the same
	 * lock whenever the map is replaced.
	 */
	private List<GeolocationPoint> geolocationPointsList;

	/**
	 * Notified after each successful geolocation reload triggered by polling.
	 */
	private GenericListener<Runnable> geoListeners = new GenericListener<>(Runnable.class);

	/**
	 * Size and modification time recorded after the last successful load; a failed load leaves
	 * them unchanged, so the next round retries.
	 */
	private long geoLastModified;

	private long geoFileSize;

	/**
	 * Stays null until loadGeolocationFileUpdate is first called, which is what enables polling of
	 * the geolocation file.
	 */
	private File geoFile;

	/**
	 * Registers the listener and reads the current list under the map lock, so no reload can swap
	 * the points in between; the caller gets the state that its first notification will follow.
	 */
	public List<GeolocationPoint> addGeolocationListener(Runnable listener) {
		synchronized (geolocationPoints) {
			geoListeners.addListener(listener);
			return getGeolocationPointsList();
		}
	}

	public boolean removeGeolocationListener(Runnable listener) {
		return geoListeners.removeListener(listener);
	}

	private void invokeGeoListeners() {
		geoListeners.forEach(listener -> listener.run());
	}

	/**
	 * Sorts by dateTime on the first access after a reload and reuses that list until the next
	 * reload clears it; an empty map yields an empty list.
	 */
	public List<GeolocationPoint> getGeolocationPointsList() {
		synchronized (geolocationPoints) {
			if (geolocationPointsList == null) {
				List<GeolocationPoint> list = new ArrayList<>(geolocationPoints.values());
				list.sort((p1, p2)->p1.dateTime.compareTo(p2.dateTime));
				geolocationPointsList = Collections.unmodifiableList(list);
			}
			return geolocationPointsList;
		}
	}

	/**
	 * Reloads the geolocation points file when its size or modification time changed
	 */
	private void checkGeolocationFileUpdate() {
		// Nothing is polled until the file has been loaded once; an unchanged length and
		// modification time skip the reload.
		if (geoFile == null) return;
		if (geoFileSize == geoFile.length() && geoLastModified == geoFile.lastModified()) {
			return;
		}
		// Listeners run only after a successful load; on failure the error is logged and the
		// previous points stay in place.
		try {
			loadGeolocationFileUpdate();
			invokeGeoListeners();
		} catch (Throwable e) {
			ILog.SEVERE(getClass(), "Failed loading the geolocation points file " + geoFile, e);
		}
		
	}

	/**
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public void loadGeolocationFileUpdate() throws IOException, JSONException {
		// Sets geoFile before reading, so even when this load fails, checkGeolocationFileUpdate
		// retries it on later rounds.
		if (externalDir==null) throw new IOException("BIG ACE external directory not set");
		geoFile = new File(externalDir, "geoloc.json").getCanonicalFile();
		ILog.INFO(getClass(), "Loading geolocation points file " + geoFile);
		
		JSONObject jsonObject = readJsonFromFile(geoFile);
		parseJson(jsonObject);
		
		// The stamps are taken after parsing, so a failed parse leaves the old stamps and forces a
		// retry.
		geoLastModified = geoFile.lastModified();
		geoFileSize = geoFile.length();
	}

	/**
	 * Method to read JSON from a file
	 * @throws IOException 
	 * @throws JSONException 
	 */
	private JSONObject readJsonFromFile(File file) throws IOException, JSONException {
		// The whole file is decoded as UTF-8 and parsed in one go; malformed JSON raises
		// JSONException from the org.json constructor.
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		return new JSONObject(json);
	}

	/**
	 * Parser for "yyyy-MM-dd HH:mm" date/times with optional seconds
	 */
	private static final DateTimeFormatter geoDateParser = new DateTimeFormatterBuilder()
		    .appendPattern("yyyy-MM-dd HH:mm")
		    .optionalStart()
		    .appendPattern(":ss")
		    .optionalEnd()
		    .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
		    .toFormatter();

	/**
	 * English medium-style formatter used to append a readable date to each geolocation tooltip.
	 */
	private static final DateTimeFormatter[] dateTimeFormatters = {
			DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(Locale.ENGLISH)
	};

	/**
	 * Method to parse the geolocation JSON
	 * @throws JSONException 
	 */
	private void parseJson(JSONObject jsonObject) throws JSONException {
		// Parses into a local map first, so a missing key, bad number or bad date throws before
		// the shared points are touched. Each element needs dateTime, latitude, longitude, label
		// and tooltip; a later point with the same date/time replaces the earlier one's value.
		JSONArray geolocationPointsArray = jsonObject.getJSONArray("geolocationPoints");
		LinkedHashMap<LocalDateTime, GeolocationPoint> geolocationPoints = new LinkedHashMap<>();

		for (int i = 0, ni = geolocationPointsArray.length(); i < ni; i++) {
			JSONObject geolocationPointObject = geolocationPointsArray.getJSONObject(i);

			// Extract data from each geolocation point
			String dateTime = geolocationPointObject.getString("dateTime");
			double latitude = geolocationPointObject.getDouble("latitude");
			double longitude = geolocationPointObject.getDouble("longitude");
			String label = geolocationPointObject.getString("label");
			String tooltip = geolocationPointObject.getString("tooltip");
			// The date must match 'yyyy-MM-dd HH:mm' with optional ':ss', seconds defaulting to 0;
			// anything else throws DateTimeParseException and ends the parse.
			LocalDateTime localDateTime = LocalDateTime.parse(dateTime, geoDateParser);
			// A non-empty tooltip gets a dash separator before the formatted date in parentheses;
			// an empty one becomes just the parenthesised date.
			if (!tooltip.isEmpty()) {
				tooltip += " — ";
			}
			tooltip += "(" + dateTimeFormatters[0].format(localDateTime) + ")";
			ILog.INFO(getClass(), " + Geolocation points: date/time = " + dateTime + ", latitude = " + latitude + ", longitude = " + longitude + ", label = '" + label + "', tooltip = '" + tooltip + "'");
			geolocationPoints.put(
					localDateTime,
					new GeolocationPoint(
							localDateTime,
							latitude,
							longitude,
							label,
							tooltip));
		}

		//----------------------------------------------------------------------
		synchronized (this.geolocationPoints) {
			// The swap runs under the map lock shared with the readers, and clearing the cached
			// list makes the next getGeolocationPointsList call sort again.
			this.geolocationPoints.clear();
			this.geolocationPoints.putAll(geolocationPoints);
			this.geolocationPointsList = null;// force reload
		}
	}

	//-------------------------------------------------------------------------
	// BIG ACE log
	//-------------------------------------------------------------------------
	
	private final ArrayList<LogEntry> logEntries = new ArrayList<>();

	/**
	 * Notified after each log reload triggered by polling.
	 */
	private GenericListener<Runnable> logListeners = new GenericListener<>(Runnable.class);

	/**
	 * Loads the log directly without notifying log listeners, unlike the polling path.
	 */
	void loadLogInformation() throws IOException {
		loadLogFileUpdate();
	}

	/**
	 * Stamps stored at the end of loadLogFileUpdate, including after a read that stopped early.
	 */
	private long logLastModified;

	private long logFileSize;

	/**
	 * Reloads when the log file's length or modification time differs from the stamps. An
	 * exception from loadLogFileUpdate, such as the EOFException for a file with only header
	 * lines, is logged and leaves the previous entries and stamps, so the next round tries again.
	 */
	private void checkLogFileUpdate() {
		if (logFile == null) return;
		if (logFileSize == logFile.length() && logLastModified == logFile.lastModified()) {
			return;
		}
		try {
			loadLogFileUpdate();
			invokeLogListeners();
		} catch (Throwable e) {
			ILog.SEVERE(getClass(), "Failed loading the log file " + logFile, e);
		}
		
	}

	/**
	 * Media content (images, videos, audios) -- lower case only
	 */
	private static final Set<String> VALID_EXTENSIONS = Set.of(
			// images:
			".jpg", ".jpeg", ".png", ".gif",
			// audios:
			".mp3",
			// videos
			".mp4");

	/**
	 * @throws IOException 
	 */
	private void loadLogFileUpdate() throws IOException {
		// Parses the log into a fresh list and swaps it in at the end. After optional leading '|'
		// header lines, each entry follows a '===' line with a '*name' line, then detail lines
		// ('2' date/time, '!' latitude,longitude, '#' subdirectory, '+' asset path) and free
		// content lines. An entry is built only when the next '===' line is read, and a format
		// error stops reading but keeps the entries built so far.
		ArrayList<LogEntry> newLogEntries = new ArrayList<>();
		int lineIndex = 0, startLine = -1;
		
		ILog.INFO(getClass(), "-> Processing BIG ACE log file " + logFile + " in assets folder");
		
		try (BufferedReader br = new BufferedReader(new FileReader(logFile, StandardCharsets.UTF_8))) {
			// skip the leading '|' lines, up to the first blank or other line:
			String line;

			// Stops at the first blank line or the first line not starting with '|'; a file that
			// ends before that throws EOFException, which escapes this method.
			do {
				lineIndex++;
				line = br.readLine();
				if (line == null) {
					throw new EOFException("No log entries found");
				}
				line = line.trim();
			} while (!line.isEmpty() && !line.isEmpty() && line.charAt(0) == '|');
			//------------------------------------------------------------------
			// building a new log entry from scratch
			//------------------------------------------------------------------
			String name = "(not yet set)";
			try {
				// The header loop may already hold a '===' line, in which case the condition reads
				// nothing new; otherwise lines are read and skipped until the first '==='.
				for (; line.startsWith("===") || (line = br.readLine())!= null; line = line.trim()) {
					lineIndex++;
					line = line.trim();
					if (line.isEmpty() || !line.startsWith("===")) {
						continue;
					}
					//----------------------------------------------------------
					// The previous '===' line starts a new log entry
					//----------------------------------------------------------
					while ((line = br.readLine()) != null) {
						lineIndex++;
						line = line.trim();
						if (line.isEmpty()) {
							continue;
						}
						// A non-blank line that does not start with '*' ends reading through the
						// outer catch, keeping the entries built so far.
						if (line.charAt(0) != '*') {
							throw new IOException("Invalid log entry file encountered at line " + lineIndex + ": expected '*' at the beginning of the log entry, but found '" + line + "\"");
						}
						name = line.substring(1).trim();
						
						// select the team member entry instance
						TeamMember teamMember = TeamMembers.getInstance().getTeamMember(name, true);
						startLine = lineIndex;
						
						// then read the log entry details from the next lines:
						// * date/time (a single line starting with '2')
						// * geolocation (with a prefix)
						// * sub-directory (with a prefix)
						// * asset file relative path = file name combined with the relative path on the subdirectory (all lines separately prefixed)
						// * message lines (unprefixed)
						
						String dateTime = null;
						String location = null;
						String subDirectory = null;
						StringBuilder content = null;
						List<File> files = null;
						File dir = null;
						
						// Blank lines are counted rather than stored, so only those between two
						// content lines end up in the content; blanks before the content or before
						// the closing '===' are dropped.
						int emptyLines = 0;
						while ((line = br.readLine()) != null) {
							lineIndex++;
							// count blank lines, kept as blank lines inside the content:
							line = line.trim();
							if (line.isEmpty()) {
								emptyLines++;
								continue;
							}
							if (line.startsWith("===")) {
								// An entry with neither a '#' subdirectory line nor content lines
								// is skipped with a warning; a date or location alone does not
								// make an entry.
								if (files == null && content == null) {
									// no asset files and no content
									// ignoring this ill log entry
									ILog.WARNING("Ignoring log entry: no content or assets found for log entry at line " + lineIndex + " for team member '" + name + "'");
									break;
								}
								//----------------------------------------------
								// Finished reading the log entry -- creation of the content message
								//----------------------------------------------
								LocalDateTime localDateTime = LocalDateTime.parse(dateTime, geoDateParser);
								boolean isHTML = false;
								String stringContent = "";
								if (content != null) {
									stringContent = content.toString().trim();
									// An '<html>' prefix marks HTML content: the six-character tag
									// and, if present, a trailing seven-character '</html>' are
									// removed, so '<html><b>hi</b></html>' becomes '<b>hi</b>'.
									if (stringContent.startsWith("<html>")) {
										isHTML = true;
										// remove the html tag:
										stringContent = stringContent.substring(6).trim();
										if (stringContent.endsWith("</html>")) {
											stringContent = stringContent.substring(0, stringContent.length()-7).trim();
										}
									}
								}
								//--------- Loading the assets
								// modifying stringContent according to the actual assets found and loaded for this Log Entry
								List<LogAsset> mediaFiles = null;
								if (files != null) {
									if (subDirectory == null) {
										throw new FileNotFoundException("Subdirectory not specified for the assets");
									}
									int audio = 0, video = 0, image = 0;
									// the index only advances when the asset is kept
									for (int assetIndex = 0; assetIndex < files.size(); ) {
										File file = files.get(assetIndex);
										String fn = file.getName();
										int dotIndex = fn.lastIndexOf('.');
										if (dotIndex < 0) {
											throw new IOException("Missing asset file extension: '" + file + "'");
										}
										String ext = fn.substring(dotIndex);
										// Extensions are checked in lower case, so '.JPG' is
										// accepted as well.
										if (!VALID_EXTENSIONS.contains(ext.toLowerCase(Locale.ENGLISH))) {
											logAssetProblem(lineIndex, name, "Unsupported asset file extension ('" + file + "'), must be one of: .jpg .jpeg .png .gif .mp3 .mp4, but is " + ext);
											files.remove(assetIndex);
											continue;
										}
										boolean isImage = false;
										// Each occurrence of the 'subdirectory/filename' text in
										// the content becomes a link to the asset's client URL, so
										// '1/a.jpg' turns into an anchor with the text 'a.jpg'.
										String asset = subDirectory + "/" + fn;
										String clientAssetURL = MainVS.BIGACE_CLIENT_RESOURCE_ROOT_URL + "log/" + asset;
										// adjust stringContent:
										stringContent = stringContent.replace(asset, "<a href=\"" + clientAssetURL + "\">" + fn + "</a>");
										if (ext.equalsIgnoreCase(".mp3")) {
											audio++;
										} else if (ext.equalsIgnoreCase(".mp4")) {
											video++;
										} else {
											image++;
											isImage = true;
										}
										// Allowed mixes are any number of images alone, or at most
										// one video and one audio together; an asset that would
										// combine images with a video or audio is removed.
										if (image > 0) {
											if (video > 0) {
												logAssetProblem(lineIndex, name, "Image assets cannot be mixed with videos: asset = " + file);
												files.remove(assetIndex);
												continue;
											} else if (audio > 0) {
												logAssetProblem(lineIndex, name, "Image assets cannot be mixed with audios: asset = " + file);
												files.remove(assetIndex);
												continue;
											}
										} else {
											if (video > 1) {
												logAssetProblem(lineIndex, name, "Just one video asset per log entry is supported: asset = " + file);
												files.remove(assetIndex);
												continue;
											} else if (audio > 1) {
												logAssetProblem(lineIndex, name, "Just one audio asset per log entry is supported: asset = " + file);
												files.remove(assetIndex);
												continue;
											}
										}
										if (mediaFiles == null) {
											mediaFiles = new ArrayList<>();
										}
										mediaFiles.add(new LogAsset(file, clientAssetURL, isImage));
										assetIndex++;
									}
								} else {
									// Without a '#' line there are no assets, and mediaFiles stays
									// null.
									files = Collections.emptyList();
								}
								//----------------------------------------------
								// Creating the Log Entry
								//----------------------------------------------
								try {
									// Failures from here on concern only this entry: they are
									// logged, the entry is dropped, and reading goes on with the
									// next one.
									ILogMessage message = createLogMessage(name, stringContent, isHTML, mediaFiles);
									LogEntry entry = new LogEntry(localDateTime, teamMember, message);
									if (location != null) {
										// The '!' value must split into exactly two
										// comma-separated numbers, such as '12.5, -3.25'; anything
										// else drops the entry.
										String[] parts = location.split(",");
										if (parts.length != 2) {
											throw new Exception("Geolocation must be in 'latitude,[whitespaces]longitude' format");
										}
										try {
											double latitude = Double.parseDouble(parts[0].trim());
											double longitude = Double.parseDouble(parts[1].trim());
											entry.setGeolocation(latitude, longitude);
										} catch (NumberFormatException e) {
											throw new Exception("Geolocation must be in 'latitude,[whitespaces]longitude' format, where both latitude and longitude are double values", e);
										}
									}
									ILog.INFO(getClass(), " + New log entry by '" + name + "' on " + dateTime);
									newLogEntries.add(entry);
								} catch (Throwable e) {
									ILog.SEVERE(getClass(), "Failed creation of Log Entry for team member '" + name + "', dateTime = " + dateTime + ", location = " + location + ", subDirectory = " + subDirectory + ", asset files = " + files + ", content = " + content + ", isHTML = " + isHTML, e);
								}
								// the next log entry follows directly with its '*' line
								break;
							}
							// Prefixed detail lines are recognised only before the first content
							// line; after that, lines starting with '!', '#', '+' or '2' are plain
							// content.
							if (content == null) {
								switch (line.charAt(0)) {
								case '!': //'!' location
									if (location != null) {
										throw new Exception("Multiple geolocations specified");
									}
									location = line.substring(1).trim();
									continue;
								case '#': //'#' subdirectory
									// A second '#' line stops reading. A trailing '/' is dropped
									// and only '1' is accepted, so asset files resolve under
									// logDir/1.
									if (subDirectory != null) {
										throw new Exception("Multiple subDirectories specified");
									}
									subDirectory = line.substring(1).trim();
									if (subDirectory.endsWith("/")) {
										subDirectory = subDirectory.substring(0, subDirectory.length()-1);
									}
									if (!subDirectory.equals("1")) {
										throw new Exception("Only subdirectory '/1' support for now: '/" + subDirectory+"'");
									}
									//-----
									files = new ArrayList<>();
									dir = new File(logDir, subDirectory);
									continue;
								case '+': //'+' a new asset file, must be in the subdirectory
									if (files == null || subDirectory == null) {
										throw new Exception("Media assets '" + line + "' specified, without prior subdirectory line as e.g. '# subDir/another'");
									}
									// The '+' path must begin with the subdirectory, as in
									// '1/a.jpg'; stripping it leaves '/a.jpg', which is resolved
									// under dir. The file must exist, be readable and be
									// non-empty, or reading stops.
									String fn = line.substring(1).trim();
									if (!fn.startsWith(subDirectory)) {
										throw new Exception("Media asset '" + fn + "' is not in the subdirectory '" + subDirectory + "'");
									}
									fn = fn.substring(subDirectory.length());
									File file = new File(dir, fn);
									if (!file.isFile() || !file.canRead() || file.length()==0) {
										throw new Exception("Media asset '" + file + "' is either not a file, cannot be read or is of zero length");
									}
									files.add(file);
									continue;
								// Any line beginning with '2' before the content is taken as the
								// date/time line.
								case '2': //'2...' date time
									if (dateTime != null) {
										throw new Exception("Multiple date/time specified");
									}
									dateTime = line;
									continue;
								}
								// any other line equals content start
							}
							// The first unprefixed line starts the content and discards the blanks
							// counted before it.
							if (content == null) {
								content = new StringBuilder(line);
								emptyLines = 0;
								continue;
							}
							// Each gap is rebuilt as one line per counted blank, each holding a
							// single no-break space; 'a', two blank lines and 'b' give 'a', two
							// such lines, then 'b'.
							content.append('\n');
							while (emptyLines-- > 0) {
								content.append("\u00A0\n");
							}
							content.append(line);
						}
					}
					// Reached when the file ends; an entry still open at that point has no closing
					// '===' and is not built.
					break;
				}
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Error reading the BIG ACE log file entries in " + logFile + ", team member '" + name + ", line number " + lineIndex + ", start line = " + startLine, e);
			}
		}
		//----------------------------------------------------------	
		
		ILog.INFO(getClass(), "<- Loaded " + newLogEntries.size() + " BIGACE log entries from file " + logFile);
		
		//----------------------------------------------------------
		synchronized (this.logEntries) {
			// The stamps and entries are replaced together under the list lock, even when reading
			// stopped early, so a partial result stays until the file changes again.
			logLastModified = logFile.lastModified();
			logFileSize = logFile.length();
			logEntries.clear();
			logEntries.addAll(newLogEntries);
		}
	}

	/**
	 * Warns about a rejected asset without stopping the rest of the entry.
	 */
	private void logAssetProblem(int lineIndex, String name, String error) {
		ILog.WARNING(getClass(), "\n\n***** Asset problem with Log Entry for team member '" + name + "', at line " + lineIndex + ", log file: " + logFile + "\n\n" + error + "\n"); 

	}

	//-------------------------------------------------------------------------------------
	// Log listener
	//-------------------------------------------------------------------------------------
	
	public List<LogEntry> addLogListener(Runnable listener) {
		// Registration and snapshot happen under the list lock, so the returned copy matches the
		// state that later notifications follow.
		synchronized (logEntries) {
			logListeners.addListener(listener);
			return getLogEntries();
		}
	}

	public boolean removeLogEntryListener(Runnable listener) {
		return logListeners.removeListener(listener);
	}

	//-----------------------------------------------------

	public List<LogEntry> getLogEntries() {
		// Returns a copy, so callers may keep or change it without affecting the shared list.
		synchronized (logEntries) {
			return new ArrayList<>(logEntries);
		}
	}

	//-----------------------------------------------------

	private void invokeLogListeners() {
		logListeners.forEach(listener -> listener.run());
	}

	/**
	 * HTML content is wrapped in an HTML KString with its third argument true; if that throws
	 * KStringException, a warning is logged and the same text becomes a plain message. Non-HTML
	 * content goes straight to SimpleLogMessageText, with a media list that may be null.
	 */
	static ILogMessage createLogMessage(String name, String stringContent, boolean isHTML, List<LogAsset> mediaFiles) {
		if (isHTML && stringContent != null) {
			try {
				return new LogMessageHTML(new KString(KString.Type.HTML, stringContent, true), mediaFiles);
			} catch (KStringException e) {
				ILog.WARNING(Operations.class, "HTML log message of team member '" + name + "' refused by the safe parser, shown as plain text: " + e.getMessage());
			}
		}
		return new SimpleLogMessageText(stringContent, mediaFiles);
	}
}
