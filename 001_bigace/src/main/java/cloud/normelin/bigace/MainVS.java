/*
 * Drives the app's main virtual space. onCreate binds the navigation actions, panel groups and
 * display fields by path, loads the shared team members and Operations data, then registers a
 * timer listener; from then on onTimerEvent refreshes the clock, the countdown or elapsed text and
 * the donut chart on each tick until onDestroy removes the listener. Team members and the external
 * directory sit in static fields shared by every session and are created once under a class lock,
 * while each instance keeps its own focus, selection and navigation-timing state. Navigation
 * handlers move focus between page groups under a UI lock, and external links are resolved from a
 * fixed ID table and opened on every client session of the app.
 */
package cloud.normelin.bigace;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.SystemConfig;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSDestroy;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.ILockState;
import com.galvedor.gyro.IToaster;
import com.galvedor.gyro.WindowOptions;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.text.KString;
import com.galvedor.util.IJarFile;

import java.io.File;
import java.io.FileNotFoundException;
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
 * Binds the class to the main space reference, so the annotated create, destroy and action methods
 * below receive that space's events.
 */
@VS(ref = "BIGACE:/vs/main")
public class MainVS {
    /**
     * Canonical "ba" directory under the web server root, set by loadTeamMembers and shared by all
     * sessions.
     */
    private static File bigaceExternalDir;
    /**
     * Shared by every session and null until a loadTeamMembers call succeeds; later calls then
     * skip loading.
     */
    private static TeamMembers teamMembers;
    /**
     * Set in onCreate and also stored in the session's private data under the key "MainVS".
     */
    public AppSessionGyro appGyro;
    private PropCnr rootPropertyContainer;
    private PropCnr assetPropertyContainer;
    private File webServerRootDir;
    private VirtualSpace vsMain;
    private Operations ops;
    /**
     * Navigation actions in page order Home, About, Team, Map, Log; setupNavigation indexes them 0
     * to 4.
     */
    private VSAction navHome;
    private VSAction navAbout;
    private VSAction navTeam;
    private VSAction navMap;
    private VSAction navLog;
    //
    private VSGroup vsgAboutTeamMember;

    private VSField vsfLongitude;
    private VSField vsfLatitude;
    private VSField vsfZoom;
    private VSField vsfStart;
    private VSField vsfStop;
    private VSField vsfDate;
    private VSField vsfTime;
    private VSField vsfDonut;
    private VSField vsfElapsed;
    /**
     * Countdown fields written by buildElapsedRemaining: large and small text, and the _i field
     * receives the day count.
     */
    private VSField vsfTimeBeforeStart_large;
    private VSField vsfTimeBeforeStart_small;
    private VSField vsfTimeBeforeStart_small_i;
    /**
     * Recomputed on every tick from whole-minute values; once stopped is true, the completed
     * branch always wins.
     */
    private boolean isExpeditionStarted;
    private boolean isExpeditionStopped;

    /**
     * Member shown in the detail panel; the title of the icon-only updateProfileImage overload is
     * read from it.
     */
    public TeamMember currentTeamMember;
    /**
     * Focus saved by showTeamMember before the panel takes focus; null means there is nothing to
     * restore on close.
     */
    private IFocusComp restoreFocusComp;
    // Listener registered with Operations for its periodic timer events:
    private final Runnable timerListener = () -> onTimerEvent();

    /**
     * Social icon targets looked up in onCreate under the image module's icon/social container.
     */
    IImageTarget facebook;
    IImageTarget instagram;
    IImageTarget linkedin;
    IImageTarget youtube;


    public VSGroup vsgLogEntryItemGroup;

    public LogEntry currentLogEntry;


    /**
     * The order matters: every field is bound before onCenterAndZoom and onTimerEvent write to
     * them, and the listener is added last, so ticks only reach a fully loaded instance. Each load
     * step that fails logs, disposes the session and returns before addListener, which leaves ops
     * null when the failure comes before Operations.initialize.
     */
    @OnVSCreate(name = "")
    public void onCreate(final VSCreateEvent event) throws NotFoundException, ValueConversionException {
        this.appGyro = (AppSessionGyro) event.getAppSessionGyro();
        this.appGyro.setPrivateData("MainVS", this);

        this.vsMain = event.getVirtualSpace();
        // Root of the non-virtualized tree; the assets and image containers are both looked up
        // from it.
        this.rootPropertyContainer = this.vsMain.getNonVirtualized().getRootParent();
        this.assetPropertyContainer = (PropCnr) this.rootPropertyContainer.getProp(BaseModules.ASSETS.getModuleDirectory(), PropCnr.class);

        this.webServerRootDir = new File(ServerShell.getInstance().getRootDirectory());

        PropCnr iconsPropCnr = (PropCnr) this.rootPropertyContainer.getProp(BaseModules.IMAGE.getModuleDirectory(), PropCnr.class);

        // Descends image → icon → social; each getProp call reassigns the same variable.
        iconsPropCnr = (PropCnr) iconsPropCnr.getProp("icon", PropCnr.class);

        iconsPropCnr = (PropCnr) iconsPropCnr.getProp("social", PropCnr.class);

        this.facebook = IImageTarget.lookUp(iconsPropCnr, "fb");
        this.instagram = IImageTarget.lookUp(iconsPropCnr, "in");
        this.linkedin = IImageTarget.lookUp(iconsPropCnr, "li");
        this.youtube = IImageTarget.lookUp(iconsPropCnr, "yt");

        this.navHome = this.vsMain.getAction("Home/nav-Home");
        this.navAbout = this.vsMain.getAction("About/nav-About");
        this.navTeam = this.vsMain.getAction("Team/nav-Team");
        this.navMap = this.vsMain.getAction("Map/nav-Map");
        this.navLog = this.vsMain.getAction("Log/nav-Log");

        this.vsgAboutTeamMember = this.vsMain.getGroup("Team/AboutTeamMember");

        this.vsgLogEntryItemGroup = this.vsMain.getGroup("Log/LogItem");

        this.vsfLongitude = this.vsMain.getField("Map/longitude");
        this.vsfLatitude = this.vsMain.getField("Map/latitude");
        this.vsfZoom = this.vsMain.getField("Map/zoom");

        this.vsfDate = this.vsMain.getField("date");
        this.vsfTime = this.vsMain.getField("time");
        this.vsfStart = this.vsMain.getField("start");
        this.vsfStop = this.vsMain.getField("stop");

        this.vsfDonut = this.vsMain.getField("Log/donut");
        this.vsfElapsed = this.vsMain.getField("Log/elapsed");
        this.vsfTimeBeforeStart_large = this.vsMain.getField("timeBeforeStart-large");
        this.vsfTimeBeforeStart_small = this.vsMain.getField("timeBeforeStart-small");
        this.vsfTimeBeforeStart_small_i = this.vsMain.getField("timeBeforeStart-small-i");

        // A null jar file gives the suffix " • DEVEL!"; otherwise the suffix is the jar's
        // last-modified instant shown as a UTC ISO date and time, each part preceded by " • ".
        final IJarFile jarFile = this.appGyro.getAppFactory().getJarFile();

        String dateInfo = " • ";

        if (jarFile == null) {
            dateInfo += "DEVEL!";
        } else {
            final Instant instant = Instant.ofEpochMilli(jarFile.getJarFile().lastModified());
            dateInfo += DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDate.ofInstant(instant, Operations.UTC_zoneID)) + //
                    " • " + DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofInstant(instant, Operations.UTC_zoneID));
        }

        // Written before the asset check below, so the version text is set even when
        // initialization then fails.
        this.vsMain.getField("version").set_String("App version 1.0.0." + SystemConfig.BUILD + dateInfo);

        if (this.assetPropertyContainer == null) {
            ILog.SEVERE(getClass(), "Failed initializing app: Asset property container not found");
            this.appGyro.dispose();
            return;
        }
        try {
            // Static and synchronized, so concurrent sessions create the shared team members only
            // once.
            MainVS.loadTeamMembers(this.assetPropertyContainer, this.webServerRootDir);
        } catch (final Throwable e) {
            ILog.SEVERE(getClass(), "Failed initializing app: Failed to load/create team members", e);
            this.appGyro.dispose();
            return;
        }

        try {
            // Initialize returns the instance this session uses; the geolocation update is loaded
            // right after it and before the log information.
            this.ops = Operations.initialize(this.assetPropertyContainer, this.webServerRootDir);
            this.ops.loadGeolocationFileUpdate();
        } catch (final Throwable e) {
            ILog.SEVERE(getClass(), "Failed initializing app: Failed to load the geolocation points", e);
            this.appGyro.dispose();
            return;
        }

        try {
            this.ops.loadLogInformation();
        } catch (final Throwable e) {
            ILog.SEVERE(getClass(), "Failed initializing app: Failed to load the log information", e);
            this.appGyro.dispose();
            return;
        }

        // A null event is accepted because the handler ignores it; this puts the map at its
        // default centre and zoom.
        onCenterAndZoom(null);

        // Runs one tick at once, so date, countdown and chart fields are filled before the first
        // timer event.
        onTimerEvent();

        this.ops.addListener(this.timerListener);
    }

    @OnVSDestroy(name = "")
    public void onDestroy(final VSDestroyEvent event) {
        // Copied to a local because ops stays null when onCreate returned early, and then there is
        // no listener to remove.
        final Operations ops = this.ops;

        if (ops != null) {
            ops.removeListener(this.timerListener);
        }
    }

    /**
     * Called once from onCreate and then by Operations on each tick. Date and countdown failures
     * are caught inside the two build methods, and a team member reload failure is logged and
     * swallowed here, so one bad tick does not throw out of the listener.
     */
    private void onTimerEvent() {
        buildLocalDateTime();

        buildElapsedRemaining();

        try {
            teamMembers.loadTeamMembersIfNeeded();
        } catch (final Throwable e) {
            ILog.SEVERE(getClass(), "Failed to update team members", e);
        }
    }


    /**
     * Locks on the class: the first caller resolves and checks the external directory and creates
     * the team members, and later callers return at once. On failure teamMembers stays null, so
     * the next session tries again, and the error is logged and rethrown so that onCreate disposes
     * the session.
     */
    private static synchronized void loadTeamMembers(final PropCnr assetPropertyContainer, final File webServerRootDir) throws Throwable {
        if (teamMembers == null) {
            try {
                // Canonical form resolves relative parts, so the stored path and the error text
                // show the real location.
                MainVS.bigaceExternalDir = new File(webServerRootDir, "ba").getCanonicalFile();

                if (!MainVS.bigaceExternalDir.isDirectory()) {
                    throw new FileNotFoundException("BIGACE external directory not found: " + MainVS.bigaceExternalDir);
                }

                MainVS.teamMembers = TeamMembers.initialize(assetPropertyContainer, MainVS.bigaceExternalDir);
            } catch (final Throwable e) {
                ILog.SEVERE(MainVS.class, "Failed initializing app: Team Members cannot be loaded", e);
                throw e;
            }
        }
    }

    public void updateProfileImage(final UIImage image) {
        // Uses the member currently shown in the detail panel, which may be null and then hides
        // the image.
        updateProfileImage(image, this.currentTeamMember);
    }

    /**
     * A null member hides the image and clears it; a member with no icon shows
     * TeamMembers.unknownIcon, and the image title is the member's name.
     */
    public void updateProfileImage(final UIImage image, final TeamMember teamMember) {
        if (teamMember == null) {
            image.setVisible(false);
            image.setImage(null);
        } else {
            RuntimeImageDefinition rid = teamMember.getIcon();

            if (rid == null) {
                rid = TeamMembers.unknownIcon;
            }

            image.setImage(rid);
            image.setVisible(true);
            image.setTitle(teamMember.name);
        }
    }

    /**
     * Falls back to the unknown icon when none is given, but takes the title from
     * currentTeamMember, which must be non-null when this is called.
     */
    public void updateProfileImage(final UIImage image, RuntimeImageDefinition imageIcon) {
        if (imageIcon == null) {
            imageIcon = TeamMembers.unknownIcon;
        }

        image.setImage(imageIcon);
        image.setVisible(true);
        image.setTitle(this.currentTeamMember.name);
    }

    public void showTeamMember(final TeamMember tm) {
        this.currentTeamMember = tm;

        // The focus is taken from the panel's focus engine before requestFocus moves it, so
        // closing the panel can return there.
        this.restoreFocusComp = this.appGyro.getFocusEngine(this.vsgAboutTeamMember).getCurrentFocus();

        this.vsgAboutTeamMember.requestFocus();
    }

    @OnVSAction(name = "Team/AboutTeamMember/closePanel")
    public void onTeamMemberPanelClosed(final VSActionEvent event) {
        // Acts only when showTeamMember saved a focus; otherwise nothing changes, including
        // currentTeamMember.
        if (this.restoreFocusComp != null) {
            this.restoreFocusComp.requestFocus();

            this.restoreFocusComp = null;

            this.currentTeamMember = null;
        }
    }


    /**
     * Flat list of ID and URL pairs, so its length must stay even; the static block reads it two
     * entries at a time, and an odd length would make the last get throw.
     */
    private static final List<String> _links = List.of(
            "ba", "https://www.expedition.example/",
            "ca", "https://www.expedition.example/",
            "og", "https://www.ogsociety.org/",
            "ax", "https://www.aurora-expeditions.com/",
            "xbow", "https://www.aurora-expeditions.com/ship/the-x-bow",
            "axse", "https://www.aurora-expeditions.com/au/ship/sylvia-earle",
            "missionBlue", "https://missionblue.org/",
            "poweredBy", "https://www.vendor.example/",
            "onclick", "https://www.vendor.example/"
    );

    private static final Map<String, String> externalLinks;

    static {
        int cc = _links.size();
        // Sized for the number of pairs, cc / 2.
        final HashMap<String, String> map = new HashMap<>(cc / 2);
        for (int ii = 0; ii < cc; ) {
            // Java evaluates arguments left to right, so the first get is the key and the second
            // the value; each get moves ii on by one. A repeated ID keeps the later URL.
            map.put(_links.get(ii++), _links.get(ii++));
        }

        externalLinks = Collections.unmodifiableMap(map);
    }

    private static final WindowOptions linkOptions;

    static {
        // Options for the in-app browser path: full window chrome, scrolling, resizing and inline
        // media that may play without a user action.
        linkOptions = new WindowOptions(false);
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
     * Time in milliseconds of the last navigation that was handled or ignored; Home sets it to 0,
     * so the next navigation is never caught by the 200 ms check.
     */
    private long lastNavigationTime;

    /**
     * Single-entry arrays read with index 0 by buildLocalDateTime; all three use English, and the
     * start/stop formatter renders in Operations.OSLO_zoneID.
     */
    public static final DateTimeFormatter[] dateFormatters = new DateTimeFormatter[]{DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.ENGLISH)};
    public static final DateTimeFormatter[] timeFormatters = new DateTimeFormatter[]{new DateTimeFormatterBuilder().appendPattern("hh:mm a").toFormatter(Locale.ENGLISH)};
    public static final DateTimeFormatter[] dateTimeZoneFormatters = new DateTimeFormatter[]{DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(Locale.ENGLISH).withZone(Operations.OSLO_zoneID)};


    /**
     * Pages 0 to 4 map to Home, About, Team, Map and Log; any other value leaves all selection
     * flags as they are. Home is never marked selected because of ii > 0, so page 0 clears every
     * flag, and page 3 selects only navMap.
     */
    public void setupNavigation(final int page) {
        final VSAction nav;

        switch (page) {
            case 0:
                nav = this.navHome;
                break;
            case 1:
                nav = this.navAbout;
                break;
            case 2:
                nav = this.navTeam;
                break;
            case 3:
                nav = this.navMap;
                break;
            case 4:
                nav = this.navLog;
                break;
            default:
                nav = null;
                break;
        }

        if (nav != null) {
            final VSAction[] navs = {this.navHome, this.navAbout, this.navTeam, this.navMap, this.navLog};
            for (int ii = 4; ii >= 0; ii--) {
                navs[ii].setSelected(page == ii && ii > 0);
            }
        }
    }

    @OnVSAction(name = "openExternalLink")
    public void onOpenExternalLink(final VSActionEvent event) {
        if (Operations.useTraceMode) {
            ILog.INFO(getClass(), "onOpenExternalLink: event = " + event);
        }

        // The ID is the triggering component's property name and must match a key of
        // externalLinks.
        final String id = event.getTrigger().getPropName();
        String link = MainVS.externalLinks.get(id);

        if (link == null) {
            link = MainVS.externalLinks.get(id);
        }

        // An unknown ID shows an error toast in this session and writes a log entry, and no window
        // is opened.
        if (link == null) {
            this.appGyro.toast("External link not found: " + id, IToaster.Type.ERROR);
            ILog.SEVERE(getClass(), "External link URL for ID \"" + id + "\" is not found (i.e. not DEFINED in app)");
        } else {
            openExternalLink(link);
        }
    }

    /**
     * Closes any external windows first, then opens the link on every client session of the app.
     * Clients for which iiziRunPresent is true get linkOptions and a callback that closes the
     * windows again and warns when the link was blocked; other clients spawn a plain _blank
     * window. A false return sends a warning toast to that client only.
     */
    public void openExternalLink(final String link) {
        closeAllExternalLinks();

        for (final IClientSessionGyro clientGyro : this.appGyro.getClientSessionGyros()) {
            if (clientGyro.getEnvironment().iiziRunPresent()) {
                boolean success = clientGyro.triggerRemoteOpenWindow(link, "_blank", MainVS.linkOptions, isBlocked -> {
                    closeAllExternalLinks();
                    if (isBlocked) {
                        ILog.WARNING(getClass(), "InAppBrowser blocked link: " + link);
                        clientGyro.toast("External link was blocked: " + link + ", " + link, IToaster.Type.ERROR);
                    }
                });

                if (!success) {
                    ILog.WARNING(getClass(), "InAppBrowser link failed to open: " + link);
                    clientGyro.toast("Failed to open link ID: " + link, IToaster.Type.WARNING);
                }
            } else {
                boolean success = clientGyro.triggerRemoteOpenWindow(link, "_blank", WindowOptions.SPAWN_BLANK, null);

                if (!success) {
                    ILog.WARNING(getClass(), "Browser spawned '_blank' link failed to open: " + link);
                    clientGyro.toast("Failed to open link ID: " + link, IToaster.Type.WARNING);
                }
            }
        }
    }

    /**
     * Sends a close-window request to each client session of the app.
     */
    private void closeAllExternalLinks() {
        for (final IClientSessionGyro clientGyro : this.appGyro.getClientSessionGyros()) {
            clientGyro.triggerRemoteCloseWindow();
        }
    }

    /**
     * One handler serves the five navigation actions; each source's property name is "nav-" plus
     * the page group's name.
     */
    @OnVSActions({@OnVSAction(name = "Home/nav-Home"), //
            @OnVSAction(name = "About/nav-About"), //
            @OnVSAction(name = "Team/nav-Team"),  //
            @OnVSAction(name = "Map/nav-Map"),    //
            @OnVSAction(name = "Log/nav-Log")})
    public void onNavigation(final VSActionEvent event) throws FocusException, NotFoundException, InterruptedException {
        // Drops the four-character "nav-" prefix, so "nav-Map" gives "Map", the group name looked
        // up further down.
        final String nav = event.getSource().getPropName().substring(4);

        // Home takes focus at once under the UI lock, skipping the group walk and the 200 ms
        // check, and resets lastNavigationTime.
        if (nav.equals("Home")) {
            final ILockState lock = this.appGyro.requestUILock();
            try {
                if (Operations.useTraceMode) {
                    ILog.INFO(getClass(), "onNavigation: nav = " + nav + " DIRECTLY --> " + event);
                }

                this.lastNavigationTime = 0;
                this.navHome.requestFocusEx();
            } finally {
                lock.release();
            }

            return;
        }

        final IFocusComp currentFocus;
        // Walks from the focused component up through its parents until reaching vsMain; if an
        // enclosing group bears the target name, focus is already on that page and the method
        // returns without touching lastNavigationTime.
        if ((currentFocus = this.vsMain.getFocusEngine(this.vsMain).getCurrentFocus()) instanceof IVSComponent) {
            final IVSComponent vsc = (IVSComponent) currentFocus;

            // The cast relies on each focused VS component also being a PropCnr.
            for (PropCnr pc = (PropCnr) vsc; pc != null && pc != this.vsMain; pc = pc.getParent()) {
                if (pc instanceof VSGroup) {
                    final VSGroup vsg = (VSGroup) pc;

                    if (vsg.getPropName().equals(nav)) {
                        // No need to toggle the focus here. Let the current focused component have it:
                        return;
                    }
                }
            }
        }

        // The timestamp is stored even when the event is then ignored, so a burst keeps being
        // dropped: events at 1000, 1150 and 1300 ms give diffs of 150 and 150, and only the first
        // is handled.
        final long now = System.currentTimeMillis();
        final long diff = now - this.lastNavigationTime;

        this.lastNavigationTime = now;

        if (diff < 200) {
            if (Operations.useTraceMode) {
                ILog.WARNING(getClass(), "onNavigation: nav = " + nav + " --> IGNORED, diff = " + diff + " ms");
            }
            return;
        }

        if (Operations.useTraceMode) {
            ILog.WARNING(getClass(), "onNavigation: nav = " + nav + " --> " + event);
        }

        // The page group is found by name and takes focus with the trigger as its source; the lock
        // is released in finally even when getGroup throws NotFoundException.
        final ILockState lock = this.appGyro.requestUILock();
        try {
            final VSGroup vsg = this.vsMain.getGroup(nav);
            vsg.requestFocusEx(event.getTrigger());
        } finally {
            lock.release();
        }
    }

    @OnVSAction(name = "Map/centerAndZoom")
    public void onCenterAndZoom(final VSActionEvent event) throws ValueConversionException {
        // Fixed map centre and zoom level that the reset action always restores.
        this.vsfLatitude.set_Double(78.646237);
        this.vsfLongitude.set_Double(16.3196685);
        this.vsfZoom.set_Integer(4);
    }

    // formats value from 0 - 99:
    private static void fromat2digit(int v, final StringBuilder sb) {
        // Pads only values up to 9, so 7 becomes "07" and 42 stays "42"; used for the minutes part
        // of "h:mm".
        if (v <= 9) {
            sb.append('0');
        }
        sb.append(v);
    }

    private void buildLocalDateTime() {
        final int index = 0;
        // Current wall-clock date and time in Operations.OSLO_zoneID, whatever zone the server
        // runs in.
        final LocalDateTime ldt = ZonedDateTime.now(Operations.OSLO_zoneID).toLocalDateTime();
        final String date = ldt.format(dateFormatters[index]);
        final String time = ldt.format(timeFormatters[index]);

        try {
            this.vsfDate.set_String(date);
            this.vsfTime.set_String(time);
            // Start and stop are rendered with their zone through the medium-style formatter; a
            // conversion failure skips the fields not yet written and is logged.
            this.vsfStart.set_String(Operations.startZonedDateTime.format(dateTimeZoneFormatters[index]));
            this.vsfStop.set_String(Operations.stopZonedDateTime.format(dateTimeZoneFormatters[index]));

        } catch (final ValueConversionException e) {
            ILog.SEVERE(getClass(), "Failed buildLocalDateTime()", e);
        }

    }

    private void buildElapsedRemaining() {
        try {
            // Everything is compared in whole minutes since the epoch: seconds divided by 60 and
            // milliseconds by 60000, with integer division dropping any part-minute.
            final long start = Operations.startDateTimeEpochSeconds / 60L, stop = Operations.stopDateTimeEpochSeconds / 60L, now = System.currentTimeMillis() / 60_000L;

            this.isExpeditionStarted = now >= start;
            this.isExpeditionStopped = now >= stop;

            if (this.isExpeditionStopped) {
                // Completed text is "Expedition completed • " followed by the stop time in the
                // session locale's short style; the small text is cleared, and the _i field keeps
                // its last value.
                final StringBuilder elapsed = new StringBuilder().append("Expedition completed").append(" • ");
                final LocalDateTime dateTime = Operations.stopZonedDateTime.toLocalDateTime();
                final DateTimeFormatter formatter = this.appGyro.getLocale().getDateTimeFormatter(FormatStyle.SHORT);
                formatter.formatTo(dateTime, elapsed);
                this.vsfElapsed.set_String(elapsed.toString());
                this.vsfTimeBeforeStart_large.set_String(elapsed.toString());
                this.vsfTimeBeforeStart_small.set_String("");
            } else if (this.isExpeditionStarted) {
                // Example: 1501 minutes after start gives minutes = 1, rest 25, hours = 1, rest 1
                // and days = 2, so elapsed reads "Day 2 • one hour and one minute" and small reads
                // "Day 2 • 1:01".
                long rest = now - start;
                final int minutes = (int) (rest % 60L);
                rest /= 60L;
                final int hours = (int) (rest % 24L);
                rest /= 24L;
                final int days = (int) rest + 1; // +1: the first 24 hours after "start" count as day 1
                //
                final StringBuilder small = new StringBuilder();
                final StringBuilder large = new StringBuilder();
                final StringBuilder elapsed = new StringBuilder();

                final String sep = " • ";

                elapsed.append("Day").append(" ").append(days);

                large.append("In progress").append(sep);

                // Copies elapsed while it still holds only "Day N", before the hour and minute
                // words are added.
                small.append(elapsed).append(sep).append(hours).append(':');
                fromat2digit(minutes, small);

                // Zero hours and zero minutes leave elapsed as just "Day N"; hours alone add " • N
                // hours", and minutes follow with " and " after hours or " • " when there are
                // none.
                if (hours > 0 || minutes > 0) {
                    if (hours > 0) {
                        elapsed.append(sep).append(hours == 1 ? "one hour" : hours + " hours");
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

                large.append(elapsed); // Append elapsed so we can add local time in its complete form as elapsed string:

                final LocalDateTime dateTime = ZonedDateTime.now(Operations.OSLO_zoneID).toLocalDateTime();
                final DateTimeFormatter formatter = this.appGyro.getLocale().getDateTimeFormatter(FormatStyle.SHORT);

                // Only elapsed gets the current local time, in the session locale's short style;
                // large was copied before this append.
                formatter.formatTo(dateTime, elapsed.append(sep));

                this.vsfElapsed.set_String(elapsed.toString());
                this.vsfTimeBeforeStart_large.set_String(large.toString());
                this.vsfTimeBeforeStart_small.set_String(small.toString());
                this.vsfTimeBeforeStart_small_i.set_Integer(days);
            } else {
                // Example: start 1501 minutes away gives minutes = 1, hours = 1 and days = 1 with
                // no +1 here, so large reads "one day, one hour and one minute" and small reads "1
                // day • 1:01".
                long rest = start - now;
                final int minutes = (int) (rest % 60L);
                rest /= 60L;
                final int hours = (int) (rest % 24L);
                rest /= 24L;
                final int days = (int) rest;
                final StringBuilder small = new StringBuilder();
                final StringBuilder large = new StringBuilder();
                final StringBuilder elapsed = new StringBuilder();

                elapsed.append("Expedition starts in").append(" ");

                final String sep = ", ";

                // Large uses words ("one day"), small uses the number ("1 day"); zero days add
                // nothing to either.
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
                        } else if (!large.isEmpty()) {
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

                if (small.isEmpty()) {
                    small.append("Now!");
                }

                // Elapsed becomes "Expedition starts in " followed by the large text.
                this.vsfElapsed.set_String(elapsed.append(large.toString()).toString());
                this.vsfTimeBeforeStart_large.set_String(large.toString());
                this.vsfTimeBeforeStart_small.set_String(small.toString());
                this.vsfTimeBeforeStart_small_i.set_Integer(days);
            }

            // Written after every branch, so the chart is refreshed on each tick whatever the
            // expedition state.
            final KString ks = Operations.getDonutChart_en();
            this.vsfDonut.set_KString(ks);
        } catch (final ValueConversionException e) {
            ILog.SEVERE(getClass(), "Failed buildElapsedRemaining()", e);
        }
    }
}
