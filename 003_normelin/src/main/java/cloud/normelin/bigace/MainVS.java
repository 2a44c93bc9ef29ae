/*
 * Drives the main virtual space of the expedition app for one application session. On creation it
 * binds the space's named actions, groups and fields, checks the external directory, loads the
 * shared team-member data and the geolocation and log data through Operations, and disposes the
 * session if any of these steps fails. A timer listener registered with Operations then refreshes
 * the date and time fields, the start and stop labels and the elapsed or countdown texts, and
 * reloads team members when needed; onDestroy unregisters it. Navigation actions move focus
 * between panel groups under a UI lock with a 200 ms debounce, and panels call setupNavigation to
 * select their nav action and profile image. External links open on every client session, either
 * in a system browser, in a tracked in-app browser window that is closed before the next one
 * opens, or in a plain spawned browser window.
 */
package cloud.normelin.bigace;

import cloud.normelin.bigace.ui.EveryPanel;
import cloud.normelin.bigace.ui.Panels;

import com.galvedor.NotFoundException;
import com.galvedor.BaseModules;
import com.galvedor.ILog;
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
import com.galvedor.prop.StringMapProp;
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
import java.util.Locale;
import java.util.Map;

/**
 * Handles the virtual space referenced here, with one instance per app session. onCreate registers
 * the instance as session private data under its simple class name so that other session code can
 * reach it.
 */
@VS(ref = "BIGACE:/vs/main")
public class MainVS
{
    /**
     * Client-side resource root prefix; a public mutable static shared by every instance.
     */
    public static String BIGACE_CLIENT_RESOURCE_ROOT_URL = "~/ba~/";

    /**
     * Session gyro taken from the create event; used to dispose the session, take UI locks, show
     * toasts, read the locale and reach the client sessions.
     */
    public AppSessionGyro appGyro;
    /**
     * Directory served under the web alias 'ba'; onCreate disposes the session when it is null or
     * not a directory, and otherwise passes it to the team-member and Operations loaders.
     */
    public File externalDir;

    /**
     * Root of the property tree, reached from the non-virtualized main space; the social icon
     * targets are looked up under it.
     */
    public PropCnr rootPropertyContainer;

    private VirtualSpace vsMain;
    /**
     * Shared operations object returned by Operations.initialize; it stays null when onCreate
     * returns before that point, which is why onDestroy checks it.
     */
    private Operations ops;

    /**
     * One navigation action per panel; setupNavigation picks one by Panels value, and onNavigation
     * is bound to the same action names.
     */
    private VSAction navHome, navAbout, navTeam, navScience, navMap, navLog;
    public VSAction vsaAboutMissionBlue;
    
    /**
     * Team member detail panel; showTeamMember moves focus into it.
     */
    private VSGroup vsgAboutTeamMember;

    /**
     * Map position fields, written only by onCenterAndZoom.
     */
    private VSField vsfLongitude, vsfLatitude, vsfZoom;

    private VSField vsfStart, vsfStop;
    private VSField vsfDate, vsfTime;
    private VSField vsfDonut;
    private VSField vsfElapsed;
    /**
     * Countdown outputs: a large text, a small text and a day count, all written by
     * buildElapsedRemaining.
     */
    private VSField vsfTimeBeforeStart_large, vsfTimeBeforeStart_small, vsfTimeBeforeStart_small_i;

    /**
     * Recomputed on every buildElapsedRemaining call by comparing the current minute with the
     * start and stop minutes.
     */
    private boolean isExpeditionStarted, isExpeditionStopped;

    public TeamMember currentTeamMember;
    /**
     * Focus holder saved by showTeamMember; it is restored and then cleared when the member panel
     * closes.
     */
    private IFocusComp restoreFocusComp;

    /**
     * Kept in one field so that onDestroy passes Operations the same listener instance that
     * onCreate registered.
     */
    private final Runnable timerListener = () -> onTimerEvent();

    /**
     * Social icon targets looked up by short key in the image module's icon/social container
     * during onCreate.
     */
    IImageTarget facebook;
    IImageTarget instagram;
    IImageTarget linkedin;
    IImageTarget youtube;
    
    public VSGroup vsgLogEntryItemGroup;
    public LogEntry currentLogEntry;
    
    /**
     * Shared by all instances; it is created once under the class lock in loadTeamMembers and
     * stays null if loading fails, so a later session tries again.
     */
    private static TeamMembers teamMembers;
    
    /**
     * Member shown as the profile image on the Science panel; it is looked up by a fixed name at
     * the end of onCreate.
     */
    public TeamMember scienceMember1;

    /**
     * Unmodifiable map from a trigger's property name to its URL, built from _links and read by
     * onOpenExternalLink.
     */
    private static final Map<String, String> externalLinks;
    /**
     * Flat list of alternating id and URL entries. Its length must be even because the static
     * loader reads two entries per step.
     */
    private static final String[] _links = {
        "ba", "https://www.expedition-client.example/",
        "ca", "https://www.expedition-client.example/",
        "og", "https://www.ogsociety.org/",
        "ax", "https://www.aurora-expeditions.com/",
        "xbow", "https://www.aurora-expeditions.com/ship/the-x-bow",
        "axse", "https://www.aurora-expeditions.com/au/ship/sylvia-earle",
        "missionBlue", "https://missionblue.org/",
        "poweredBy", "https://www.app-maker.example/",
        "onclick", "https://www.app-maker.example/"
    };

    /**
     * Options for in-app browser windows: title bar, location, menus, toolbar, footer and status
     * shown, resizable and scrollable, with inline media that may play without a user action.
     */
    private static final WindowOptions linkOptions;

    static
    {
        // Each pass reads an id and then its URL. With an odd length the last read would go past
        // the array and fail class initialization, and a repeated id keeps its last URL.
        final int cc = _links.length;
        final HashMap<String, String> map = new HashMap<>(cc / 2);
        for (int ii = 0; ii < cc;)
        {
            map.put(_links[ii++], _links[ii++]);
        }

        externalLinks = Collections.unmodifiableMap(map);
        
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
     * Order matters here. The instance registers itself first, and the directory is checked before
     * any loading. Team members load before Operations, and the timer listener is added only after
     * every load succeeded and one refresh ran. A failure at any step logs, disposes the session
     * and returns with no listener registered.
     */
    @OnVSCreate(name = "")
    public void onCreate(VSCreateEvent event) throws NotFoundException, ValueConversionException
    {
        appGyro = (AppSessionGyro) event.getAppSessionGyro();

        // Make MainVS available anywhere as private data
        appGyro.setPrivateData(MainVS.class.getSimpleName(), this);

        vsMain = event.getVirtualSpace();
        rootPropertyContainer = vsMain.getNonVirtualized().getRootParent();

        final ServerShell serverShell = ServerShell.getInstance();
        externalDir = serverShell.getWebServerDirectoryAlias("ba");

        // Nothing can be loaded without this directory, so the session is disposed at once.
        if (externalDir == null || !externalDir.isDirectory())
        {
            ILog.SEVERE(getClass(), "Cannot find BIG ACE external directory with the alias 'ba': " + externalDir);
            appGyro.dispose();
            return;
        }

        // Walks from the image module directory to its icon container and then to the social
        // container.
        PropCnr social = rootPropertyContainer.getProp(BaseModules.IMAGE.getModuleDirectory(), PropCnr.class)
            .getProp("icon", PropCnr.class).getProp("social", PropCnr.class);
        facebook = IImageTarget.lookUp(social, "fb");
        instagram = IImageTarget.lookUp(social, "in");
        linkedin = IImageTarget.lookUp(social, "li");
        youtube = IImageTarget.lookUp(social, "yt");

        // Paths are relative to the main space, in the form group/element.
        this.navHome = vsMain.getAction("Home/nav-Home");
        this.navAbout = vsMain.getAction("About/nav-About");
        this.navTeam = vsMain.getAction("Team/nav-Team");
        this.navScience = vsMain.getAction("Science/nav-Science");
        this.navMap = vsMain.getAction("Map/nav-Map");
        this.navLog = vsMain.getAction("Log/nav-Log");
        vsaAboutMissionBlue = vsMain.getAction("About/onMissionBlue");
        vsgAboutTeamMember = vsMain.getGroup("Team/AboutTeamMember");

        this.vsgLogEntryItemGroup = vsMain.getGroup("Log/LogItem");

        this.vsfLongitude = vsMain.getField("Map/longitude");
        this.vsfLatitude = vsMain.getField("Map/latitude");
        this.vsfZoom = vsMain.getField("Map/zoom");

        this.vsfDate = vsMain.getField("date");
        this.vsfTime = vsMain.getField("time");

        this.vsfStart = vsMain.getField("start");
        this.vsfStop = vsMain.getField("stop");

        vsfDonut = vsMain.getField("Log/donut");
        vsfElapsed = vsMain.getField("Log/elapsed");
        vsfTimeBeforeStart_large = vsMain.getField("timeBeforeStart-large");
        vsfTimeBeforeStart_small = vsMain.getField("timeBeforeStart-small");
        vsfTimeBeforeStart_small_i = vsMain.getField("timeBeforeStart-small-i");

        // Builds the version suffix. Without a jar file it is a development marker; otherwise it
        // is the jar's last-modified instant shown as an ISO date and time in UTC, each part
        // preceded by a bullet separator.
        IJarFile jf = appGyro.getAppFactory().getJarFile();
        String vt = " \u2022 ";
        if (jf == null)
        {
            vt += "DEVEL!";
        }
        else
        {
            final Instant i = Instant.ofEpochMilli(jf.getJarFile().lastModified());
            vt += DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDate.ofInstant(i, Operations.UTC_zoneID)) + " \u2022 "
                + DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofInstant(i, Operations.UTC_zoneID));
        }
        vsMain.getField("version").set_String("App version 5.1.0." + SystemConfig.BUILD + vt);

        try
        {
            // Only the first successful session creates the shared team members; later sessions
            // reuse them.
            loadTeamMembers(externalDir);
        }
        catch (final Throwable e)
        {
            ILog.SEVERE(getClass(), "Failed initializing app: Failed to load/create team members", e);

            // Destroy MainVS
            appGyro.dispose();
            
            return;
        }
        
        try
        {
            // Initialize the geolocation points
            this.ops = Operations.initialize(externalDir);
            this.ops.loadGeolocationFileUpdate();
        }
        catch (final Throwable e)
        {
            ILog.SEVERE(getClass(), "Failed initializing app: Failed to load the geolocation points", e);

            // Destroy MainVS
            appGyro.dispose();
            
            return;
        }

        try
        {
            this.ops.loadLogInformation();
        }
        catch (final Throwable e)
        {
            ILog.SEVERE(getClass(), "Failed initializing app: Failed to load the log information", e);

            // Destroy MainVS
            appGyro.dispose();

            return;
        }

        // Seeds the map with the same fixed position the centre action uses; that handler never
        // reads its event, so null is accepted.
        onCenterAndZoom(null);

        // One immediate refresh fills the fields before the first timer tick; the listener is
        // added only after it.
        onTimerEvent();
        this.ops.addListener(this.timerListener);

        // Looked up last, once the shared team members are known to be loaded.
        scienceMember1 = teamMembers.getTeamMember("Alex Sample", false);
    }
    
    @OnVSDestroy(name = "")
    public void onDestroy(VSDestroyEvent event)
    {
        // Read once into a local; ops is null when onCreate returned early, and in that case no
        // listener was added.
        final Operations ops = this.ops;
        if (ops != null)
        {
            ops.removeListener(this.timerListener);
        }
    }
    
    /**
     * Runs from the Operations listener and once from onCreate. A team-member reload failure is
     * only logged, so it does not reach the caller.
     */
    private void onTimerEvent()
    {
        buildLocalDateTime();
        buildElapsedRemaining();
        
        try
        {
            teamMembers.loadTeamMembersIfNeeded();
        }
        catch (final Throwable e)
        {
            ILog.SEVERE(getClass(), "Failed to update team members", e);
        }
    }

    /**
     * Synchronized on the class so that concurrent session creations load the shared team members
     * only once. On failure it logs, rethrows and leaves the field null.
     */
    private static synchronized void loadTeamMembers(File externalDir) throws Throwable
    {
        if (teamMembers == null)
        {
            try
            {
                teamMembers = TeamMembers.initialize(externalDir);
            }
            catch (final Throwable e)
            {
                ILog.SEVERE(MainVS.class, "Failed initializing app: Team Members cannot be loaded", e);
                throw e;
            }
        }
    }

    /**
     * Single-element formatter tables, all read at index 0 by buildLocalDateTime: a medium English
     * date, a 12-hour English time in which 15:07 shows as '03:07 PM', and a medium English
     * date-time in the Operations.OSLO_zoneID zone.
     */
    public static final DateTimeFormatter[] dateFormatters = {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Locale.ENGLISH)
    };

    public static final DateTimeFormatter[] timeFormatters = {
        new DateTimeFormatterBuilder().appendPattern("hh:mm a").toFormatter(Locale.ENGLISH)
    };

    public static final DateTimeFormatter[] dateTimeZoneFormatters = {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(Locale.ENGLISH).withZone(Operations.OSLO_zoneID)
    };
    
    /**
     * Shows the current team member on the given image.
     */
    public void updateProfileImage(UIImage image)
    {
        updateProfileImage(image, currentTeamMember);
    }

    /**
     * A null image is ignored, and a null member hides and clears the image. Otherwise the
     * member's icon is shown, or the shared unknown icon when the member has none, with the
     * member's name as title.
     */
    public void updateProfileImage(UIImage image, TeamMember teamMember)
    {
        if (image == null)
        {
            return;
        }

        if (teamMember == null)
        {
            image.setVisible(false);
            image.setImage(null);
        }
        else
        {
            RuntimeImageDefinition rid = teamMember.getIcon();
            if (rid == null)
            {
                rid = TeamMembers.unknownIcon;
            }

            image.setImage(rid);
            image.setVisible(true);
            image.setTitle(teamMember.name);
        }
    }

    /**
     * Shows an explicit icon, falling back to the unknown icon, and titles it with the current
     * team member's name, so currentTeamMember must be set before this call.
     */
    public void updateProfileImage(UIImage image, RuntimeImageDefinition imageIcon)
    {
        if (image == null)
        {
            return;
        }

        if (imageIcon == null)
        {
            imageIcon = TeamMembers.unknownIcon;
        }

        image.setImage(imageIcon);
        image.setVisible(true);
        image.setTitle(currentTeamMember.name);
    }

    /**
     * Stores the member for the panel to read and remembers the current focus in the panel group's
     * focus engine so that closing can return there. It then moves focus to the member panel.
     */
    public void showTeamMember(TeamMember tm)
    {
        currentTeamMember = tm;

        restoreFocusComp = appGyro.getFocusEngine(vsgAboutTeamMember).getCurrentFocus();

        vsgAboutTeamMember.requestFocus();
    }

    /**
     * Restores the saved focus only when showTeamMember saved one; the current member is cleared
     * only in that case.
     */
    @OnVSAction(name = "Team/AboutTeamMember/closePanel")
    public void onTeamMemberPanelClosed(VSActionEvent event)
    {
        if (restoreFocusComp != null)
        {
            restoreFocusComp.requestFocus();
            restoreFocusComp = null;
            
            currentTeamMember = null;
        }
    }

    /**
     * Maps the panel to its nav action, deselecting it for Home and selecting it for every other
     * panel. It also sets the profile member: the science member on the Science panel and none
     * elsewhere, which hides the profile image.
     */
    public void setupNavigation(EveryPanel everyUIPanel, Panels panel)
    {
        VSAction nav;
        switch (panel)
        {
        case HOME:
            nav = this.navHome;
            break;
        case ABOUT:
            nav = this.navAbout;
            break;
        case TEAM:
            nav = this.navTeam;
            break;
        case SCIENCE:
            nav = this.navScience;
            break;
        case MAP:
            nav = this.navMap;
            break;
        case LOG:
            nav = this.navLog;
            break;
        default:
            throw new MatchException(null, null);
        }
        nav.setSelected(!panel.equals(Panels.HOME));

        currentTeamMember = panel.equals(Panels.SCIENCE) ? scienceMember1 : null;
        updateProfileImage(everyUIPanel.profileImageIcon, currentTeamMember);
    }

    @OnVSAction(name = "openExternalLink")
    public void onOpenExternalLink(VSActionEvent event)
    {
        if (Operations.useTraceMode)
        {
            ILog.INFO(getClass(), "onOpenExternalLink: event = " + event);
        }

        // The trigger's property name is the link id, so a trigger named 'og' opens the URL paired
        // with 'og' in _links. An unknown id produces an error toast and a log entry instead.
        final String id = event.getTrigger().getPropName();
        final String link = externalLinks.get(id);
        if (link == null)
        {
            appGyro.toast("External link not found: " + id, IToaster.Type.ERROR);
            ILog.SEVERE(getClass(), "External link URL for ID \"" + id + "\" is not found (i.e. not DEFINED in app)");
        }
        else
        {
System.out.println("\n\n***** Opening link " + link + " outside\n\n");
            // Opened outside the app, which means the system browser for Cordova clients.
            openExternalLink(link, false);
        }
    }

    /**
     * Closes any tracked in-app browser first, then opens the link on every client session of this
     * app session; 'inside' matters only for Cordova clients.
     */
    public void openExternalLink(String link, boolean inside)
    {
        closeAllExternalLinks();

        for (final IClientSessionGyro clientGyro : appGyro.getClientSessionGyros())
        {
            // Determine if this is a Cordova browser
            final StringMapProp smp = clientGyro.getEnvironment().getClientEnv();
            final boolean isCordova;
            // A client counts as Cordova only when its environment map holds a non-empty string
            // under 'izr.cordova'. A missing map, a missing key or a non-string value means a
            // normal browser.
            if (smp == null || !(smp.getValue("izr.cordova") instanceof final String s && !s.isEmpty()))
            {
                isCordova = false;
            }
            else
            {
                isCordova = true;
            }

            if (isCordova)
            {
                // For Cordova, open in System Browser or InAppBrowser

                if (!inside)
                {
                    ILog.INFO(getClass(), "Open Link in System Browser for Cordova: " + link);
                    // '_system' hands the URL to the device's system browser; a failure is logged
                    // and shown as a toast on that client only.
                    if (!clientGyro.triggerRemoteOpenWindow(link, "_system", null, null))
                    {
                        ILog.WARNING(getClass(),
                            "Browser spawned '_system' link failed to open in System Browser for Cordova: " + link);
                        clientGyro.toast("Failed to open link: " + link, IToaster.Type.WARNING);
                    }
                }
                else
                {
                    // Use InAppBrowser plugin

                    if (clientGyro.triggerRemoteOpenWindow(link, "_blank", linkOptions, isBlocked -> {
                        // The callback first closes every tracked in-app browser and then reports
                        // a blocked link to the client.
                        closeAllExternalLinks();
    
                        if (isBlocked)
                        {
                            ILog.WARNING(getClass(), "InAppBrowser blocked link: "
                                + link);
                            clientGyro.toast("External link was blocked: " + link + ", " + link, IToaster.Type.ERROR);
                        }
                    }))
                    {
                        // Marks this client as having an open in-app browser;
                        // closeAllExternalLinks closes windows only on marked clients.
                        clientGyro.setPrivateData("browser", link); // Indicates the InAppBrowser is open
                    }
                    else
                    {
                        ILog.WARNING(getClass(), "InAppBrowser link failed to open: " + link);
                        clientGyro.toast("Failed to open link: " + link, IToaster.Type.WARNING);
                    }
                }
            }
            else
            {
                // Use Browser-spawned window
                if (!clientGyro.triggerRemoteOpenWindow(link, "_blank", WindowOptions.SPAWN_BLANK, null))
                {
                    ILog.WARNING(getClass(), "Browser spawned '_blank' link failed to open: " + link);
                    clientGyro.toast("Failed to open link: " + link, IToaster.Type.WARNING);
                }
            }
        }
    }

    /**
     * The mark is cleared before the close request is sent, so a second call finds nothing left to
     * close.
     */
    private void closeAllExternalLinks()
    {
        for (final IClientSessionGyro clientGyro : appGyro.getClientSessionGyros())
        {
            if (clientGyro.getPrivateData("browser") != null)
            {
                clientGyro.setPrivateData("browser", null);
                clientGyro.triggerRemoteCloseWindow();
            }
        }
    }

    /**
     * Time of the last non-Home navigation request in epoch milliseconds, whether it was accepted
     * or ignored. Home resets it to zero.
     */
    private long lastNavigationTime;

    /**
     * Handles the six nav actions. Dropping the 'nav-' prefix from the source name gives the
     * target group, so 'nav-Map' gives 'Map'. Home gets focus directly under a UI lock. For other
     * panels the request is dropped when focus already sits inside the target group or when it
     * arrives within 200 ms of the previous request; otherwise the group gets focus under the
     * lock.
     */
    @OnVSActions({@OnVSAction(name = "Home/nav-Home"), @OnVSAction(name = "About/nav-About"),
        @OnVSAction(name = "Team/nav-Team"), @OnVSAction(name = "Science/nav-Science"),
        @OnVSAction(name = "Map/nav-Map"), @OnVSAction(name = "Log/nav-Log")})
    public void onNavigation(VSActionEvent event) throws FocusException, NotFoundException, InterruptedException
    {
        final String nav = event.getSource().getPropName().substring(4);

        if (nav.equals("Home"))
        {
            ILockState lock = appGyro.requestUILock();
            try
            {
                if (Operations.useTraceMode)
                {
                    ILog.INFO(getClass(), "onNavigation: nav = " + nav + " DIRECTLY --> " + event);
                }

                // Zero makes the next diff equal the full epoch time, far above the 200 ms limit,
                // so the next navigation is never debounced.
                lastNavigationTime = 0L;
                navHome.requestFocusEx();
            }
            finally
            {
                lock.release();
            }

            return;
        }
        
        IFocusComp fc;
        // Walks from the focused component up through its parents, stopping at the main space, to
        // look for a group with the target name.
        if ((fc = vsMain.getFocusEngine(vsMain).getCurrentFocus()) instanceof IVSComponent vsc)
        {
            for (PropCnr pc = (PropCnr) vsc; pc != null && pc != vsMain; pc = pc.getParent())
            {
                if (pc instanceof VSGroup vsg && vsg.getPropName().equals(nav))
                {
                    return;
                }
            }
        }

        // The timestamp is updated even for ignored requests, so taps under 200 ms apart keep
        // being dropped. With taps at 0, 150 and 300 ms only the first is accepted, because each
        // later diff is 150.
        final long now = System.currentTimeMillis();
        final long diff = now - lastNavigationTime;
        lastNavigationTime = now;
        if (diff < 200L)
        {
            if (Operations.useTraceMode)
            {
                ILog.WARNING(getClass(), "onNavigation: nav = " + nav + " --> IGNORED, diff = " + diff + " ms");
            }

            return;
        }

        if (Operations.useTraceMode)
        {
            ILog.WARNING(getClass(), "onNavigation: nav = " + nav + " --> " + event);
        }

        // Released in finally so that a focus failure cannot leave the UI locked.
        ILockState lock = appGyro.requestUILock();
        try
        {
            vsMain.getGroup(nav).requestFocusEx(event.getTrigger());
        }
        finally
        {
            lock.release();
        }
    }

    /**
     * Resets the map to a fixed latitude and longitude at zoom 4. The event is not read, which
     * lets onCreate call this with null.
     */
    @OnVSAction(name = "Map/centerAndZoom")
    public void onCenterAndZoom(VSActionEvent event) throws ValueConversionException
    {
        // Set lat/lng/zoom
        this.vsfLatitude.set_Double(78.646237);
        this.vsfLongitude.set_Double(16.3196685);
        this.vsfZoom.set_Integer(4);
    }

    /**
     * Appends v with a leading zero when it is 9 or less, so 5 gives '05' and 42 gives '42'.
     */
    private static void fromat2digit(final int v, final StringBuilder sb)
    {
        if (v <= 9) sb.append('0');
        sb.append(v);
    }

    /**
     * Writes the current date and time in the Operations.OSLO_zoneID zone and the formatted start
     * and stop moments. A conversion failure is logged, and the fields after the failing one keep
     * their old values.
     */
    private void buildLocalDateTime()
    {
        final int index = 0;

        final LocalDateTime ldt = ZonedDateTime.now(Operations.OSLO_zoneID).toLocalDateTime();
        final String date = ldt.format(dateFormatters[index]);
        final String time = ldt.format(timeFormatters[index]);

        try
        {
            this.vsfDate.set_String(date);
            this.vsfTime.set_String(time);
            this.vsfStart.set_String(Operations.startZonedDateTime.format(dateTimeZoneFormatters[index]));
            this.vsfStop.set_String(Operations.stopZonedDateTime.format(dateTimeZoneFormatters[index]));
        }
        catch (final ValueConversionException e)
        {
            ILog.SEVERE(getClass(), "Failed buildLocalDateTime()", e);
        }
    }

    private void buildElapsedRemaining()
    {
        try
        {
            // All three values are whole minutes, so the texts change at most once a minute and
            // never show seconds.
            final long start = Operations.startDateTimeEpochSeconds / 60;
            final long stop = Operations.stopDateTimeEpochSeconds / 60;
            final long now = System.currentTimeMillis() / 60000; // ignore seconds

            // The stopped case is checked first, and before the start time neither flag holds.
            this.isExpeditionStarted = now >= start;
            this.isExpeditionStopped = now >= stop;

            String sep = " \u2022 ";

            if (this.isExpeditionStopped)
            {
                // Shows 'Expedition completed' followed by the stop time in the session locale's
                // short format. The large text matches it, the small text is emptied and the day
                // count is left unchanged.
                final StringBuilder elapsed = new StringBuilder();
                elapsed.append("Expedition completed").append(sep);

                final LocalDateTime dateTime = Operations.stopZonedDateTime.toLocalDateTime();
                DateTimeFormatter formatter = appGyro.getLocale().getDateTimeFormatter(FormatStyle.SHORT);
                formatter.formatTo(dateTime, elapsed);

                this.vsfElapsed.set_String(elapsed.toString());
                this.vsfTimeBeforeStart_large.set_String(elapsed.toString());
                this.vsfTimeBeforeStart_small.set_String("");
            }
            else if (this.isExpeditionStarted)
            {
                // For example, 1500 minutes after start gives 0 minutes, 1 hour and day 2. Elapsed
                // becomes 'Day 2 • one hour', small 'Day 2 • 1:00' and large 'In progress • Day 2
                // • one hour'.
                long rest = now - start;

                final int minutes = (int) (rest % 60);
                rest /= 60;
                final int hours = (int) (rest % 24);
                rest /= 24;
                final int days = (int) rest + 1; // Start counting on 1 instead of 0;

                final StringBuilder small = new StringBuilder();
                final StringBuilder large = new StringBuilder();
                final StringBuilder elapsed = new StringBuilder();

                elapsed.append("Day ").append(days);
                large.append("In progress").append(sep);
                // Small copies the 'Day N' text before the hour and minute parts are appended to
                // elapsed.
                small.append(elapsed).append(sep).append(hours).append(':');
                fromat2digit(minutes, small);

                if (hours > 0 || minutes > 0)
                {
                    if (hours > 0)
                    {
                        elapsed.append(sep).append(hours == 1 ? "one hour" : (hours + " hours"));
                    }
                    if (minutes > 0)
                    {
                        if (hours > 0)
                        {
                            elapsed.append(" and ");
                        }
                        else
                        {
                            elapsed.append(sep);
                        }
                        elapsed.append(minutes == 1 ? "one minute" : (minutes + " minutes"));
                    }
                }

                large.append(elapsed);

                // Only elapsed ends with the current time in that zone, formatted for the session
                // locale; large and small do not.
                final LocalDateTime dateTime = ZonedDateTime.now(Operations.OSLO_zoneID).toLocalDateTime();
                DateTimeFormatter formatter = appGyro.getLocale().getDateTimeFormatter(FormatStyle.SHORT);
                formatter.formatTo(dateTime, elapsed.append(sep));
                
                this.vsfElapsed.set_String(elapsed.toString());
                this.vsfTimeBeforeStart_large.set_String(large.toString());
                this.vsfTimeBeforeStart_small.set_String(small.toString());
                this.vsfTimeBeforeStart_small_i.set_Integer(days);
            }
            else
            {
                // For example, 1561 minutes before start gives 1 minute, 2 hours and 1 day. Large
                // becomes 'one day, 2 hours and one minute', small '1 day • 2:01', and elapsed
                // 'Expedition starts in ' followed by the large text.
                long rest = start - now;
    
                final int minutes = (int) (rest % 60);
                rest /= 60;
                final int hours = (int) (rest % 24);
                rest /= 24;
                final int days = (int) rest;
    
                final StringBuilder small = new StringBuilder();
                final StringBuilder large = new StringBuilder();
                final StringBuilder elapsed = new StringBuilder();
                elapsed.append("Expedition starts in ");
            
                // In the countdown, parts are joined by commas instead of bullets, while ' and '
                // still joins hours to minutes.
                sep = ", ";

                if (days > 0)
                {
                    large.append(days == 1 ? "one day" : (days + " days"));
                    small.append(days).append(days == 1 ? " day" : " days");
                }
                if (hours > 0 || minutes > 0)
                {
                    if (hours > 0)
                    {
                        if (!large.isEmpty())
                        {
                            large.append(sep);
                        }
                        large.append(hours == 1 ? "one hour" : (hours + " hours"));
                    }
                    if (minutes > 0)
                    {
                        if (hours > 0)
                        {
                            large.append(" and ");
                        }
                        else if (!large.isEmpty())
                        {
                            large.append(sep);
                        }
                        large.append(minutes == 1 ? "one minute" : (minutes + " minutes"));
                    }
                    if (hours > 0 || minutes > 0)
                    {
                        if (!small.isEmpty())
                        {
                            small.append(" \u2022 ");
                        }
                        small.append(hours).append(':');
                        fromat2digit(minutes, small);
                    }
                }

                // With no time left, small stays empty and reads 'Now!', and large stays empty.
                if (small.isEmpty())
                {
                    small.append("Now!");
                }

                this.vsfElapsed.set_String(elapsed.append(large.toString()).toString());
                this.vsfTimeBeforeStart_large.set_String(large.toString());
                this.vsfTimeBeforeStart_small.set_String(small.toString());
                this.vsfTimeBeforeStart_small_i.set_Integer(days);
            }

            // The donut chart is refreshed on every call, whichever branch ran.
            final KString ks = Operations.getDonutChart_en();
            this.vsfDonut.set_KString(ks);
        }
        catch (final ValueConversionException e)
        {
            ILog.SEVERE(getClass(), "Failed buildElapsedRemaining()", e);
        }
    }

    @OnVSAction(name = "About/onMissionBlue")
    public void onMissionBlue(VSActionEvent event)
    {
        // Opens inside the app on Cordova clients and in a spawned window elsewhere.
        openExternalLink("https://missionblue.org", true);
    }

    @OnVSAction(name = "About/onMissionBlueHopeSpots")
    public void onMissionBlueHopeSpots(VSActionEvent event)
    {
        // Takes the same inside-opening path as onMissionBlue, with a fixed video URL.
        openExternalLink("https://www.yout-ube.com/watch?v=MV_WU3JYjGQ", true);
    }

    @OnVSAction(name = "About/onGuardianOfTheDeep")
    public void onGuardianOfTheDeep(VSActionEvent event)
    {
        // Takes the same inside-opening path, with a fixed video URL.
        openExternalLink("https://www.yout-ube.com/watch?v=lCielz4mUeg", true);
    }

    @OnVSAction(name = "About/onTEDx")
    public void onTEDx(VSActionEvent event)
    {
        // Takes the same inside-opening path, with a fixed video URL.
        openExternalLink("https://www.yout-ube.com/watch?v=21KnD15Chw4", true);
    }
}
