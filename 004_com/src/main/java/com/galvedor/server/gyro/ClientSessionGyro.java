/*
 * Server-side state for one connected client of an app session. It turns VirtualSpace focus
 * changes into focus on UI panels, creating per-client panel instances when needed, and it tracks
 * the busy/ready lock of the client. Busy/ready changes, VS focus changes and screen-size changes
 * only set flags and trigger a single retriggerable focus task on the client worker. That task,
 * runSync, reads and clears the flags, resolves focus, records history and unlocks the client.
 * Panel lookups share a cached array of virtualized panels ordered by sequence number, which is
 * dropped whenever panels are removed or created. The same object also serves the client with
 * themes, fonts, preloaded resources, message boxes, toasts, locale refresh, images and device
 * services, mostly by delegating to the end point's transaction processor and the environment
 * props.
 */
package com.galvedor.server.gyro;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.NotFoundException;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.SingleRetriggerableTask;
import com.galvedor.Size;
import com.galvedor.SystemConfig;
import com.galvedor.Worker;
import com.galvedor.api.vs.IVSFocusHandler;
import com.galvedor.device.DeviceParameter;
import com.galvedor.device.flash.IFlashlight;
import com.galvedor.device.settings.IOpenNativeSettings;
import com.galvedor.event.RefreshEvent;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.FocusVetoException;
import com.galvedor.gyro.HistoryRequest;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IClientSessionDisposeListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.gyro.ILockState;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.gyro.IMessageBoxReply;
import com.galvedor.gyro.IRemoteSessionControl;
import com.galvedor.gyro.IRemoteSessionControlListener;
import com.galvedor.gyro.IScreenOrientationListener;
import com.galvedor.gyro.IScreenSizeListener;
import com.galvedor.gyro.IToaster;
import com.galvedor.gyro.IUIPanelAnimation;
import com.galvedor.gyro.IWindowCloseListener;
import com.galvedor.gyro.ScreenOrientation;
import com.galvedor.gyro.WindowOptions;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropMgrInfoProvider;
import com.galvedor.prop.PreloadClientCacheResource;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgrInfoProviderAdapter;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.font.FontFile;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.ui.IUIFocusComp;
import com.galvedor.prop.ui.MessageBox;
import com.galvedor.prop.ui.Toaster;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.VSMappings;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.Messages;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.IVirtualizedReferenceLookup;
import com.galvedor.server.app.IVirtualsContainer;
import com.galvedor.server.app.RuntimeApp;
import com.galvedor.server.app.VirtualizedItem;
import com.galvedor.server.client.ClientEndPoint;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.client.ClientTransactionProcessor;
import com.galvedor.server.geo.LocationsManager;
import com.galvedor.server.security.ServerSecurityManager;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.text.KString;
import com.galvedor.text.util.PrettyLocaledTexts;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.timeout.engine.TimerEngine;
import com.galvedor.urn.URNResourceType;
import com.galvedor.user.SessionUserIdentifier;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gyro running on the server, connected to a single client session, mapped on a single user and app session
 */
public class ClientSessionGyro implements IClientSessionGyro, IFocusEngineProvider, IVirtualizedReferenceLookup, IGyroFocusEngineOwner
{
    /**
     * Read once when the class loads. It gates every log() call and the more costly diagnostic
     * string building throughout the class.
     */
    private static final boolean developmentMode = SystemConfig.isDevelopmentMode;

    private final ClientEndPoint clientEndPoint;
    private final AppSessionGyro appSession;
    private final ServerPanelFocusEngine uiFocusEngine;

    /**
     * Created by registering this session with the environment in the constructor. Stat sending,
     * device parameters and remote window open/close all go through it.
     */
    final IRemoteSessionControl remoteSessionControl;
    private RuntimeApp runtimeApp;
    private AppFactory appFactory;
    /**
     * mustChangePanel and mustSetPanelFocusFromVS are pending focus requests. Several callers OR
     * them in, and runSync reads and clears them in one synchronized step, so repeated requests
     * between two runs collapse into a single resolution.
     */
    private boolean disposed, mustChangePanel, mustSetPanelFocusFromVS;

    /**
     * Session info attachment to retrieve the gyro from the session infos
     */
    public static ClientSessionGyro getSessionInstance(){ return getSessionInstance(SessionInfo.getSessionInfo());}

    /**
     * Session info attachment to retrieve the gyro from the session infos
     */
    public static ClientSessionGyro getSessionInstance(SessionInfo info)
    { return info != null ? info.getPrivateData(STORAGE_NAME, ClientSessionGyro.class) : null; }

    /**
     * For logging purposes 
     */
    private void log(String message)
    {
        // Output goes to stderr and only in development mode. It is prefixed with the server
        // session ID so interleaved sessions can be told apart.
        if(developmentMode)
            System.err.println("ClientGyro ["+clientEndPoint.getServerSessionID()+"]  " + message);
    }
    
    /**
     * Constructs this client gyro and attaches it to the given AppSessionGyro
     */
    ClientSessionGyro(ClientEndPoint endPoint, AppSessionGyro appSessionGyro, Worker worker, EnvProps env)
    {
        // These assignments must stay first: selectThemes and the geolocation initialization below
        // both call back into this object and read clientEndPoint and env.
        clientEndPoint = endPoint;
        appSession = appSessionGyro;
        uiFocusEngine = new ServerPanelFocusEngine(this);
        this.env = env;
        clientWorker = worker;
        // remoteListener is a field with an initializer, and Java runs those before the
        // constructor body, so it is already non-null when it is handed to registerSession here.
        remoteSessionControl = env.registerSession(this, remoteListener);
        // runSync is the only body of this task. The task runs on the client worker, so focus
        // resolution for one client happens on that worker rather than on the thread that changed
        // focus or busy state.
        focusTask = new SingleRetriggerableTask(clientWorker, this::runSync);
        focusTask.setPriority(1);
        // Theme selection depends on the client parameters of the end point, so it is computed
        // once per session and kept in the final selectedThemes field.
        this.selectedThemes = selectThemes(env);
        if(developmentMode)
            log("Selected themes: " + selectedThemes);
        
        // Each location update reported by the geolocation service is passed to storeLocation,
        // which records it only for a defined authenticated user.
        locationService = env.getGeolocation().initialize(this, (source, location) -> storeLocation(location));

        // A screen-size change can make a displayed panel stop participating. The flag makes the
        // next runSync check participation of the virtualized panels and resolve focus again if
        // one dropped out.
        env.addScreenSizeListener((source, size) -> {
            // The flag is set under the instance monitor because runSync reads and clears it under
            // the same monitor.
            synchronized(this) { screenSizeChanged = true;}
            if(developmentMode)
                log("Screen size changed = " + size);
            triggerFocusTask();
        });

        // Logged in every mode, unlike log(), together with the client environment.
        ILog.INFO(getClass(), "Client session created", env.getClientEnv());
    }
    
    /**
     * The runtime app can be attached only once. A second call throws, which keeps the app factory
     * and runtime app consistent with each other for the life of the session.
     */
    public void setApplication(RuntimeApp field)
    {
        if(runtimeApp != null)
            throw new IllegalStateException("runtimeApp already set");

        runtimeApp = field;
        appFactory = field.getAppFactory();
    }

    private GenericListener<IClientSessionDisposeListener> disposeListeners;

    @Override
    public synchronized boolean addDisposeListener(IClientSessionDisposeListener listener)
    {
        // The listener holder is created lazily on the first add. Both add and remove synchronize
        // on this, so the null check and the creation cannot race.
        if(disposeListeners == null)
            disposeListeners = new GenericListener<>(IClientSessionDisposeListener.class);
        return disposeListeners.addListener(listener);
    }

    @Override
    public synchronized boolean removeDisposeListener(IClientSessionDisposeListener listener)
    { return disposeListeners != null ? disposeListeners.removeListener(listener) : false; }

    /**
     * Disposes of the client-session
     */
    @Override
    public boolean dispose()
    {
        // Only the first caller passes this block; later calls return false at once. The flag is
        // set under the monitor, but the rest of the teardown runs outside it.
        synchronized(this)
        {
            if(disposed)
                return false;
            disposed = true;
        }

        // The focus task is cancelled first so that no runSync starts against an end point and
        // focus engine that are being torn down. triggerFocusTask also checks disposed from now
        // on.
        focusTask.cancelTask(false);
        uiFocusEngine.dispose();

        clientEndPoint.dispose();

        // Client props that implement IClientSessionDisposeListener are notified before the
        // explicitly registered listeners. Both groups receive this gyro as the argument.
        ClientProps propsTemp = clientEndPoint.getTransactionProcessor().getClientProps();
        IClientSessionDisposeListener[] disposeProps = propsTemp.getAllProps(IClientSessionDisposeListener.class);
        for(IClientSessionDisposeListener prop : disposeProps)
            prop.onDispose(this);

        // A local copy of the field is taken so the null check and the iteration use the same
        // holder even if the field is replaced concurrently.
        GenericListener<IClientSessionDisposeListener> tempListener = disposeListeners;
        if(tempListener != null)
            tempListener.forEach(listener -> listener.onDispose(this));

        // The app session stops tracking this client only after all dispose listeners have run, so
        // they can still reach it through this gyro.
        appSession.removeClientSession(this);

        clearImageCache();

        // The timer engine and the file provider are created lazily, so each is disposed only when
        // it was actually created.
        ITimerEngine engine = timerEngine;
        if(engine != null)
            engine.dispose();

        WSFileProvider fileProvider = sessionFileProvider;
        if(fileProvider != null)
            fileProvider.disposeNoThrow(true);

        // Returns true only for the call that actually performed the teardown.
        return true;
    }

    /**
     * Returns true if this client session gyro is disposed of
     */
    public boolean isDisposed()
    { return disposed; }

    /**
     * Created lazily by getPrivateStorageMap and is a ConcurrentHashMap, so entries can be read
     * and written without holding the gyro's monitor.
     */
    private Map<String, Object> privateStorage;

    /**
     * Returns the storage map for client-session scoped private data
     */
    public Map<String, Object> getPrivateStorageMap()
    {
        // This uses double-checked creation. The fast path reads the field without locking, and
        // only when it is null is the check repeated under the monitor, so at most one map is
        // created.
        Map<String, Object> map = privateStorage;
        if(map == null)
        synchronized(this)
        {
            map = privateStorage;
            if(map == null)
                privateStorage = map = new ConcurrentHashMap<>();
        }
        return map;
    }

    /**
     * Returns the corresponding end-point
     */
    public ClientEndPoint getClientEndPoint()
    { return clientEndPoint; }

    @Override
    public AppSessionGyro getAppSessionGyro()
    { return appSession; }

    @Override
    public SessionInfo getClientSessionInfo()
    { return getClientEndPoint().getSessionInfo(); }

    /**
     * Returns the runtime app attached to this client session
     */
    public RuntimeApp getRuntimeApp()
    { return runtimeApp; }

    /**
     * Returns a runtime property corresponding to the given reference
     */
    public GProp<?> getVirtualizedPropFromReference(String reference)
    { return runtimeApp.getRuntimePropFromReference(reference); }

    //##########################
    //# KStrings facility
    //##########################

    private final IPropMgrInfoProvider propInfoProvider = new PropMgrInfoProviderAdapter()
    {
        // The provider answers property-manager queries for this client. It delegates to the app
        // factory for images, references, the resource prefix and fonts, and to the environment
        // for the DPR and the language.
        @Override public String getHTTPServer()
        { return ""; }

        @Override public IImageTarget getImageTarget(String key)
        { return appFactory.getImageTarget(key); }

        // Both doAddReference and shouldResolve answer false for every query made through this
        // provider.
        @Override public boolean doAddReference()
        { return false; }

        @Override public boolean shouldResolve()
        { return false; }

        @Override public GProp<?> getResolveReferenceProperty()
        { return appFactory.getResolveReferenceProperty(); }

        // The device pixel ratio comes from the client environment, so images resolved for this
        // client match its display.
        @Override public double getDPR()
        { return env.getDPR(); }

        // getLanguageCode() is used, so the environment's language takes precedence and the app
        // session's language is the fallback.
        @Override public String getTargetLanguageCode()
        { return getLanguageCode(); }

        @Override public String getResourcePrefix()
        { return appFactory.getResourcePrefix(); }

        // Font installation requests from properties are routed to the gyro so that its per-client
        // installedFonts set suppresses repeated sends.
        @Override
        public boolean installFont(String fontFamily)
        { return ClientSessionGyro.this.installFont(fontFamily); }

        @Override
        public boolean installFonts(List<FontFiles> fontFiles)
        { return ClientSessionGyro.this.installFonts(fontFiles); }
    };

    /**
     * The same provider instance is returned on every call.
     */
    public IPropMgrInfoProvider getKStringInfoProvider()
    { return propInfoProvider; }

    //##########################
    //# Settings and environment
    //##########################

    public IOpenNativeSettings getOpenNativeSettings() throws NotFoundException
    {
        // env is final, so the null check can only succeed if construction was given a null
        // environment.
        EnvProps env = this.env;
        if(env == null)
            throw new NotFoundException("EnvProps cannot be found");

        // An environment prop named "NativeSetting" that is not an IOpenNativeSettings, or is
        // missing, yields the default implementation rather than an exception.
        Object prop = env.getProp("NativeSetting");
        return prop instanceof IOpenNativeSettings ? (IOpenNativeSettings) prop : IOpenNativeSettings.DEFAULT_IMPL;
    }
    @Override public IFlashlight getFlashlight() throws NotFoundException
    {
        EnvProps env = this.env;
        if(env == null)
            throw new NotFoundException("EnvProps cannot be found");

        // Same pattern as getOpenNativeSettings: the prop named "Flash" is used when it is an
        // IFlashlight, otherwise the default implementation is returned.
        Object prop = env.getProp("Flash");
        return prop instanceof IFlashlight ? (IFlashlight) prop : IFlashlight.DEFAULT_IMPL;
    }

    private final EnvProps env;
    public EnvProps getEnvironment()
    { return env; }

    /**
     * The client environment's language code wins. Only when it is null does the app session's
     * code apply, and that may also be null.
     */
    public String getLanguageCode()
    {
        String code = env.getLanguageCode();
        if(code == null)
            code = appSession.getLanguageCode();
        return code;
    }

    /**
     * There is one UI focus engine per client session. It is created in the constructor with this
     * gyro as its owner.
     */
    public IFocusEngine getUIFocusEngine()
    { return uiFocusEngine; }

    /**
     * Only UI components belong to this client's focus engine. Any other focus component,
     * including VS components, gets null here.
     */
    public IFocusEngine getFocusEngine(IFocusComp component)
    { return component instanceof UIComp ? uiFocusEngine : null; }

    /**
     * Client-side timer engine
     */
    private ITimerEngine timerEngine;
    /**
     * The engine is created on first use under the instance monitor and then reused. dispose()
     * disposes it if it was created.
     */
    public ITimerEngine getClientTimerEngine()
    {
        synchronized(this)
        {
            if(timerEngine == null)
                timerEngine = TimerEngine.newInstance();
            return timerEngine;
        }
    }

    private final Worker clientWorker;
    public Worker getClientWorker()
    { return clientWorker; }

    /**
     * Lazily created localed texts of the client session
     */
    private PrettyLocaledTexts localedTexts;

    /**
     * Created on first use with this gyro, so texts follow this client's locale rather than the
     * app session's.
     */
    public synchronized PrettyLocaledTexts getPrettyLocaledTexts()
    {
        if(localedTexts == null)
            localedTexts = new PrettyLocaledTexts(this);
        return localedTexts;
    }

    /**
     * File provider for individual client-session
     */
    private WSFileProvider sessionFileProvider;

    /**
     * A disposed session throws instead of creating a provider that dispose() would no longer
     * clean up.
     */
    public synchronized WSFileProvider getAppSessionFileProvider() throws IOException
    {
        if(disposed)
            throw new IllegalStateException("Client session is disposed of");

        if(sessionFileProvider == null)
        {
            SessionInfo appSessionInfo = appSession.getAppSessionInfo();

            // The URI joins the app session's connection ID string and this client's connection ID
            // with a dash, for example "A1" and 7 give "A1-7", so each client of an app session
            // gets its own provider.
            String uri = appSessionInfo.getConnectionIDString() + '-' + clientEndPoint.getSessionInfo().getConnectionID();
            String userID = "ClientSession ID " + uri;

            // The user ID is appended only when the app session has an identified user; otherwise
            // the identifier names just the client session.
            SessionUserIdentifier user = appSessionInfo.user;
            if(user != null)
                userID = userID + ", user ID " + user.getUserID();

            // The provider is obtained once through the server's file provider engine with the
            // client-session resource type and the server settings. It is then cached in
            // sessionFileProvider until dispose.
            sessionFileProvider = ServerShell.getInstance().
                    getFileProviderEngine().getCreateFileProvider(URNResourceType.CLIENT_SESSION,
                    userID, uri, null, false, appSession.getServer().getServerSettings());
        }
        return sessionFileProvider;
    }

    //##########################
    //# Scheduled panel animation
    //##########################

    private int nextPanelAnimation = -1;

    /**
     * -1 means no animation is scheduled. virtualizeAndFocus reads the value once for the next
     * panel it creates and resets it to -1.
     */
    public int getNextPanelAnimation()
    { return nextPanelAnimation; }

    /**
     * Returns the previous value, so a caller can restore it. setFocusFromHistory uses this setter
     * to apply the history entry's forward animation.
     */
    public int setNextPanelAnimation(int value)
    {
        if(developmentMode)
            log("Setting next panel animation = " + value + " --> " + IUIPanelAnimation.getAnimationDescription(value));

        int old = nextPanelAnimation;
        nextPanelAnimation = value;
        return old;
    }

    //##########################
    //# Panel tracking
    //##########################

    /**
     * Lock for the panel virtualization and the matching panel cache
     */
    private final Object lock = new Object();

    /**
     * The three guarded fields are only meaningful inside resolveVSFocus's synchronized(lock)
     * block, which sets virtualizing and the space and clears both again in its finally block.
     */
    private boolean virtualizing; //Set while resolving focus, guarded by lock
    private UIPanelBase[] cachedMatchingPanels; //Only used while virtualizing, guarded by lock
    private VirtualSpace cachedSpace; //Only used while virtualizing, guarded by lock

    /**
     * Cache for virtualized panels
     */
    private UIPanelBase[] virtualPanelCache;

    /**
     * Returns an array with the current virtualized panels for this client session, or an empty array of panels if there is none.
     * Panels are ordered from the most topmost to the most backmost one.
     */
    public UIPanelBase[] getVirtualizedPanels()
    {
        // The cache is read without the lock. When it is null, the array is rebuilt under the lock
        // and published, and it stays valid until a method that removes or creates panels sets
        // virtualPanelCache back to null.
        UIPanelBase[] cache = virtualPanelCache;
        if(cache == null) synchronized(lock)
        {
            // The virtualized panels come from the runtime app's panel container, which holds
            // every virtual instance. Disposed and removed panels are filtered out below.
            VirtualizedItem<UIPanelBase>[] items = runtimeApp.getPanels().getVirtualizedItems();

            // The loop compacts live items to the front of the same array; p ends as the count of
            // live panels. For example, with items [live, removed, live], p becomes 2 and the
            // first two slots hold the live ones.
            int p = 0;
            for(int i=0, length=items.length; i<length; i++)
            {
                VirtualizedItem<UIPanelBase> item = items[i];
                UIPanelBase panel = item.virtualizedProperty;
                if(!panel.isDisposed() && !panel.hasBeenRemoved())
                    items[p++] = item;
            }

            // Only two or more live panels need copying and sorting. With one panel the array is
            // used as is, and with none the result is an empty array.
            if(p > 1)
            {
                VirtualizedItem<UIPanelBase>[] validItems = new VirtualizedItem[p];
                System.arraycopy(items, 0, validItems, 0, p);
                // sequenceComparator puts higher sequence numbers first, so sequences 3, 7, 5 come
                // out as 7, 5, 3.
                Arrays.sort(validItems, sequenceComparator);
                items = validItems;

                if(developmentMode)
                {
                    String panelList = "";
                    for(VirtualizedItem<UIPanelBase> item : items)
                        panelList += "\n       - popup = " + item.virtualizedProperty.isPopupPanel() + ": " + item.virtualizedProperty.getReferencePropName();
                    log("Current virtual panels (from topmost to lowest):" + panelList);
                }
            }
            else if(developmentMode)
                log("Current virtual panels: " + (p == 0 ? "<NONE>" : items[0].virtualizedProperty.getReferencePropName()));

            // The loop fills the result from the last index down to 0, which keeps the sorted
            // order. The double cast converts the generic item value to UIPanelBase.
            cache = new UIPanelBase[p];
            while(--p >= 0)
                cache[p] = (UIPanelBase) (Object) items[p].virtualizedProperty;

            // Publishing the array makes later calls return it without locking, until the next
            // invalidation.
            virtualPanelCache = cache;
        }

        return cache;
    }

    /**
     * Returns the topmost panel, or null if there is none
     */
    public UIPanelBase getTopmostPanel()
    {
        // Returns index 0 of the cached array, which holds the panel with the highest sequence
        // number.
        UIPanelBase[] panels = getVirtualizedPanels();
        return panels.length > 0 ? panels[0] : null;
    }

    /**
     * Returns an array of UIPanelBases, orderly sorted, which correspond to the given virtual space.
     * Will search for non-virtualized virtual space if the specified virtual space is virtualized.
     *
     * @param virtualSpace Space to use
     * @return The panels as an array or an empty array
     */
    public UIPanelBase[] getMatchingPanels(VirtualSpace virtualSpace)
    {
        // Panels participate in the original, non-virtualized space, so a virtualized space is
        // mapped back to it before matching.
        virtualSpace = virtualSpace.getNonVirtualized();

        synchronized(lock)
        {
            // While resolveVSFocus is running for this same space, the participating panels are
            // computed once and reused by every lookup in that pass. Outside such a pass, each
            // call computes them afresh.
            if(virtualizing && virtualSpace == cachedSpace)
            {
                if(cachedMatchingPanels == null)
                    cachedMatchingPanels = getParticipatingPanels(virtualSpace);
                return cachedMatchingPanels;
            }
        }

        return getParticipatingPanels(virtualSpace);
    }

    /**
     * Returns the sorted participating panels of the virtual space, with their virtualized instances where available
     */
    private UIPanelBase[] getParticipatingPanels(VirtualSpace virtualSpace)
    {
        // The participant array is cloned because it is compacted and sorted in place below.
        UIPanelBase[] panels = virtualSpace.getParticipantsHolder().getParticipants(UIPanelBase.class).clone();

        int p = 0, length = panels.length;
        for(UIPanelBase panel : panels)
        {
            // Panels that do not participate for this client's environment are dropped. For
            // example, a panel restricted to other screen sizes would not be a candidate.
            if(panel.isParticipating(env))
                panels[p++] = panel;
        }

        UIPanelBase[] validPanels;
        // A shorter copy is made only when some panels were dropped; otherwise the clone itself is
        // sorted.
        if(p < length)
        {
            validPanels = new UIPanelBase[p];
            System.arraycopy(panels, 0, validPanels, 0, p);
        }
        else
            validPanels = panels;

        // After sorting, primary participants come first, then panels ordered by reference name.
        Arrays.sort(validPanels, panelComparator);

        // Each original panel that has a live virtualized instance for this session is replaced by
        // that instance, so callers get the panel that is actually displayed. Disposed or removed
        // instances are skipped, and the original stays in place.
        for(VirtualizedItem<UIPanelBase> virtualizedItem : runtimeApp.getPanels().getVirtualizedItems())
        {
            UIPanelBase realPanel = virtualizedItem.virtualizedProperty;
            if(!realPanel.isDisposed() && !realPanel.hasBeenRemoved())
            {
                UIPanelBase originalPanel = virtualizedItem.originalProperty;
                for(int i = p; --i >= 0;)
                {
                    if(validPanels[i] == originalPanel)
                        validPanels[i] = realPanel;
                }
            }
        }

        // An empty result is the shared empty array, and a non-empty one is returned as a fresh
        // copy.
        return validPanels.length > 0 ? validPanels.clone() : UIPanelBase.EMPTY_ARRAY;
    }

    /**
     * Sorts panels with the primary participants first, then by reference name
     */
    private final static Comparator<UIPanelBase> panelComparator = new Comparator<>()
    {
        // An English collator makes the name order independent of the server's default locale.
        private final Collator collator = LocaleInfo.ENGLISH_LOCALEINFO.getCollator();

        @Override
        public int compare(UIPanelBase p1, UIPanelBase p2)
        {
            // The operands are swapped so that a true primary flag sorts first. For example, a
            // primary panel B sorts before a secondary panel A despite the names.
            int cmp = Boolean.compare(p2.isPrimaryParticipant(), p1.isPrimaryParticipant());
            if(cmp != 0)
                return cmp;

            // Ties between panels with the same primary flag are broken by reference name through
            // the collator.
            return collator.compare(p1.getReferencePropName(), p2.getReferencePropName());
        }
    };

    /**
     * Utility for finding the topmost panel
     */
    private final static Comparator<VirtualizedItem<UIPanelBase>> sequenceComparator = (p1, p2) ->
    {
        // The comparison orders by sequence number, largest first: v1 = 7 against v2 = 5 returns
        // -1, so 7 sorts first.
        long v1 = p1.sequenceNumber;
        long v2 = p2.sequenceNumber;
        return v1 < v2 ? 1 : -1;
    };

    //############################
    //# Computation lock and Busy
    //############################

    private boolean busy = true, skipHistory;
    /**
     * A new session starts busy and client-locked, with the delay and progress at their "none"
     * values (-2 and -1). The client stays locked until the first setReady lets runSync unlock it.
     */
    private KString busyMessage;
    private int busyDelay = -2, busyProgress = -1;
    private boolean clientLocked = true;

    /**
     * Requests a UI lock by incrementing the UI lock count of the app session
     */
    @Override
    public ILockState requestUILock()
    {
        // A lock is not granted once the session is disposed, because no runSync would run
        // afterwards to release the client.
        if(isDisposed())
            throw new IllegalStateException("Client session is disposed of");

        // The UI lock count lives in the app session and is shared by all its clients.
        // exitClientLock only sets ready while that count says the session is not UI locked.
        appSession.incrementUILock();
        return new ServerLockState(this);
    }

    /**
     * Forces the busy status
     *
     * @param busy To set busy or not
     * @param skipHistory To disable history entry
     * @param message Optional busy message
     * @param delay Delay in msecs before client lock
     * @param progress Optional progress to show
     */
    void setBusyOrReady(boolean busy, boolean skipHistory, KString message, int delay, int progress)
    {
        // skipHistory is only updated on the ready path. runSync later clears it after a focus
        // resolution, so the flag can suppress at most the history entries recorded up to that
        // point.
        if(busy)
            setBusy(message, delay, progress);
        else
        {
            this.skipHistory = skipHistory;
            setReady();
        }
    }

    @Override
    public void setBusy(KString message, int delay, int progress)
    {
        // Accepted ranges are a delay of -2 to 20000 and a progress of -1 or 0 to 100. Anything
        // else throws before any state changes.
        if(delay < -2 || delay > 20000)
            throw new IllegalArgumentException("Illegal delay (-1 to 20000): " + delay);
        if(progress < -1 || progress > 100)
            throw new IllegalArgumentException("Progress value must be -1 or 0-100");

        synchronized(this)
        {
            // If the session is already busy with the same delay, progress and message, nothing is
            // sent again. Any difference, or going from ready to busy, updates the state and is
            // forwarded to the client.
            if(!busy || busyDelay != delay || busyProgress != progress ||
                   (message != null ? !message.equals(busyMessage) : busyMessage != null))
            {
                busy = true;
                busyMessage = message;
                busyDelay = delay;
                busyProgress = progress;
                // Going busy also schedules a VS-based focus resolution, so focus is synchronized
                // again once runSync runs after the next setReady.
                mustSetPanelFocusFromVS = true;
            }
            else
                return;
        }

        if(developmentMode)
            log("setBusy: progress = " + progress + ", msg = " + message);

        // The message is rendered to HTML with the app factory before it is sent; a null message
        // is sent as null.
        clientEndPoint.getTransactionProcessor().setBusy(true, message != null ? message.getHTMLString(appSession.getAppFactory()) : null, delay, progress);
    }

    @Override
    public void setReady()
    { setReady(null); }

    @Override
    public synchronized boolean setReady(Runnable callback)
    {
        // A focus run is triggered either when the busy state is cleared, or when the session was
        // already ready but the client is still locked. In the second case it is runSync that
        // performs the pending unlock.
        boolean invoked = false;
        if(busy)
        {
            busy = false;
            busyMessage = null;
            busyDelay = -2;
            busyProgress = -1;
            if(developmentMode)
                log("setReady: mustChangePanel = " + mustChangePanel + ", mustSetPanelFocusFromVS = " + mustSetPanelFocusFromVS);

            triggerFocusTask();
            invoked = true;
        }
        else if(clientLocked)
        {
            if(developmentMode)
                log("setReady [was ready, client locked]: mustChangePanel = " + mustChangePanel + ", mustSetPanelFocusFromVS = " + mustSetPanelFocusFromVS);

            triggerFocusTask();
            invoked = true;
        }

        // A callback is queued only when a focus run was triggered. Otherwise it is dropped and
        // false is returned, and the caller must handle that case.
        if(invoked && callback != null)
        {
            Runnable[] readyCallbacks;
            // The callback array is copied and extended by one element instead of being changed in
            // place. runReadyCallbacks takes the whole array under the same monitor, so a taken
            // array is never modified afterwards.
            if((readyCallbacks = this.readyCallbacks) == null)
                this.readyCallbacks = new Runnable[] { callback };
            else
            {
                int p = readyCallbacks.length;
                Runnable[] newCallbacks = new Runnable[p + 1];
                System.arraycopy(readyCallbacks, 0, newCallbacks, 0, p);
                newCallbacks[p] = callback;
                this.readyCallbacks = newCallbacks;
            }
        }

        return invoked;
    }

    /**
     * Runs the callbacks waiting for the client to become ready
     */
    private void runReadyCallbacks()
    {
        Runnable[] callbacks;
        synchronized(this)
        {
            // The callbacks are taken and cleared under the monitor, then run outside it, so a
            // callback can call setReady or setBusy without running on a half-updated array.
            callbacks = readyCallbacks;
            readyCallbacks = null;
        }

        if(callbacks != null)
        {
            for(Runnable callback : callbacks)
            {
                // Each callback is isolated: one that throws is logged, and the remaining
                // callbacks still run.
                try
                { callback.run(); }
                catch(Throwable t)
                { ILog.SEVERE(getClass(), "Failed executing a 'setReady' Runnable", t); }
            }
        }
    }

    @Override
    public void enterClientLock(boolean synchronous)
    {
        synchronized(this)
        {
            // Only the first entry sets the lock. setBusy with no message, delay -2 and progress
            // -1 marks the session busy, and the nested lock on this is reentrant.
            if(!clientLocked)
            {
                clientLocked = true;
                setBusy(null, -2, -1);
            }
        }
    }

    @Override
    public synchronized void exitClientLock()
    {
        // The client is set ready only while no app-session UI lock is held; otherwise the lock's
        // release is expected to make the session ready.
        if(!appSession.isUILocked())
            setReady();
    }

    //############################
    //# Focus engine
    //############################

    /**
     * Focus-task
     */
    private final SingleRetriggerableTask focusTask;

    /**
     * History event request tracking
     */
    private final HistoryRequest historyRequest = new HistoryRequest();

    /**
     * Callbacks waiting for client to become ready
     */
    private Runnable[] readyCallbacks;

    /**
     * Animations for the next history entry
     */
    private int backwardAnimation = -1, forwardAnimation = -1;

    @Override
    public HistoryRequest getHistoryRequest()
    { return historyRequest; }

    @Override
    public IAppHistoryEntry addHistoryEntry()
    {
        // No entry is recorded when history is being skipped for this focus change, or when the
        // app history still has pending operations.
        AppHistoryImpl appHistory = (AppHistoryImpl) appSession.getAppHistory();
        if(skipHistory || appHistory.hasPendingOperations())
            return null;

        AppHistoryEntry entry = new AppHistoryEntry(this);
        // The animations computed when the last panel was virtualized are attached to the entry
        // and then reset to -1, so each pair is used by at most one entry.
        entry.setBackwardAnimation(backwardAnimation);
        entry.setForwardAnimation(forwardAnimation);
        forwardAnimation = backwardAnimation = -1;

        appHistory.pushEntry(entry);
        return entry;
    }

    /**
     * Checks whether focus can be set from history UI reference or VS component
     *
     * @param uiReference Reference to a UI component or panel
     * @param vsComponent VS component to fall back on
     * @return Null if focus can be set, otherwise the reason why it cannot
     */
    String checkHistoryFocus(String uiReference, IVSComponent vsComponent)
    {
        // Virtualized panels are checked in cached order. The first panel whose reference equals,
        // or is a prefix of, the UI reference decides; the loop then stops whether or not focus is
        // possible.
        if(uiReference != null)
        for(UIPanelBase panel : getVirtualizedPanels())
        {
            String reference = panel.getReferencePropName();
            if(uiReference.equals(reference))
            {
                // canRequestFocus() returns null when focus can be taken; any other value is the
                // reason it cannot.
                if(panel.canRequestFocus() == null)
                    return null;
                break;
            }
            else if(uiReference.startsWith(reference))
            {
                GProp prop = panel.getPropFromPath(uiReference);

                if(prop instanceof UIComp)
                {
                    UIComp component = (UIComp) prop;
                    // A component qualifies if it is itself virtualized, or if the panel it
                    // belongs to is virtualized, and in either case it can take focus.
                    if(component.isPropVirtualized() && component.canRequestFocus() == null)
                        return null;

                    UIPanelBase refPanel = component.getUIPanel();
                    if(refPanel != null && refPanel.isPropVirtualized() && component.canRequestFocus() == null)
                        return null;
                }
                break;
            }
        }

        // When the UI reference cannot be used, the answer comes from the VS component's
        // virtualized counterpart in the app session. If there is none, a fixed explanation is
        // returned.
        if(vsComponent != null)
            vsComponent = appSession.getVirtualizedVSComponent(vsComponent);

        return vsComponent == null ? "no valid UI component or any VS component to focus" : vsComponent.canRequestFocus();
    }

    /**
     * Sets the focus from history UI reference if possible
     *
     * @param uiReference Reference to a UI component or panel
     * @param vsComponent VS component to fall back on
     * @param forwardAnimation Animation to use for going forward to this history entry
     * @return Null if the UI reference focus was set, the problem if the VS component focus was used or failed instead
     */
    String setFocusFromHistory(String uiReference, IVSComponent vsComponent, int forwardAnimation)
    {
        if(uiReference != null)
        {
            if(developmentMode)
                log("setFocus -- history UI: " + uiReference);

            // Resolution order: an exact panel reference, then a component inside a virtualized
            // panel, and finally the VS component. A successful UI focus returns null right away.
            for(UIPanelBase panel : getVirtualizedPanels())
            {
                String reference = panel.getReferencePropName();

                if(uiReference.equals(reference))
                {
                    if(developmentMode)
                        log(" + reference is a panel, setting focus");

                    // requestUIFocus also removes the panels in front of the target panel. A
                    // failure breaks out of the loop and falls through to the VS fallback.
                    if(requestUIFocus(null, panel))
                        return null;
                    else
                        break;
                }
                else if(uiReference.startsWith(reference))
                {
                    if(developmentMode)
                        log(" + found virtualized component in panel "+reference);

                    GProp prop = panel.getPropFromPath(uiReference);
                    if(prop instanceof UIComp)
                    {
                        UIComp component = (UIComp) prop;
                        // A component that is virtualized itself is focused directly. A
                        // non-virtualized one is focused only when its panel is a virtualized
                        // instance.
                        if(component.isPropVirtualized())
                        {
                            if(developmentMode)
                                log(" + setting focus to virtualized component: " + component.getClass().getName());

                            if(requestUIFocus(null, component))
                                return null;

                        }
                        else
                        {
                            UIPanelBase refPanel = component.getUIPanel();
                            if(refPanel != null && refPanel.isPropVirtualized())
                            {
                                if(developmentMode)
                                    log(" + setting focus to virtualized component: " + component.getClass().getName());

                                if(requestUIFocus(null, component))
                                    return null;

                            }
                        }
                    }
                    if(developmentMode)
                        log(" + the component is not found or not virtualized, proceeding to VS component");

                    break;
                }
            }
        }

        // The forward animation is scheduled before VS focus is requested, so a panel created
        // while resolving that focus uses it.
        setNextPanelAnimation(forwardAnimation);

        // The VS component is mapped to its virtualized counterpart in the app session. A null
        // result means nothing valid is left to focus.
        IVSComponent stableComponent = appSession.getVirtualizedVSComponent(vsComponent);

        if(developmentMode)
            log("setFocus -- history VS: " + vsComponent.getReferencePropName() + " --> " + stableComponent);

        if(stableComponent == null)
        {
            if(developmentMode)
                log(" + no valid UI component or any VS component to focus");

            return "No valid UI component or any VS component to focus";
        }

        // The string returned by the app session's VS focus request is returned as is, so null
        // means the fallback succeeded.
        return appSession.requestVSFocus(stableComponent, null, true);
    }

    /**
     * Triggers a focus by VirtualSpace
     *
     * @param chgPanel Whether to force a panel change
     * @param setFocus Whether to set VS focus
     */
    void markFocusFromVS(boolean chgPanel, boolean setFocus)
    {
        if(developmentMode)
            log("setFocusFromVS: mustChangePanel = " + chgPanel + ", mustSetPanelFocusFromVS = " + setFocus);

        // Flags are ORed in, so a request that is already pending is never cleared by a later call
        // that passes false.
        mustChangePanel |= chgPanel;
        mustSetPanelFocusFromVS |= setFocus;
        triggerFocusTask();
    }

    @Override
    public boolean synchronizeCurrentFocusWithVS()
    {
        // The current focus is replayed as a remote-induced change, which maps it onto a VS
        // component. The result compares the app session's VS focus before and after, by identity.
        GProp current = getCurrentFocus();
        if(current instanceof IUIFocusComp)
        {
            IVSComponent oldVSComp = appSession.getCurrentFocus();
            onFocusChanged((IUIFocusComp) current, null, null, true, false);
            IVSComponent newVSComp =  appSession.getCurrentFocus();
            return oldVSComp != newVSComp;
        }

        return false;
    }

    @Override
    public void setPseudoActionFocusToVS(IUIFocusComp component, IGProp<?> triggerProp)
    { onFocusChanged(component, null, triggerProp, true, false); }

    /**
     * UI component being focused from the UI side, or null
     */
    private UIComp focusingComp;

    /**
     * VS component triggering a UI focus, or null
     */
    private IVSComponent triggerComponent;

    /**
     * Called when UI focus changed
     *
     * @param newComp Current UI focus component if any
     * @param old Old UI focus component
     * @param triggerProp Property that triggered the focus change in VirtualSpace, or null
     * @param isRemoteInduced True if remote-induced or false if other reason
     * @param triggerFromFocus True if triggered through setting focus to a new component in VirtualSpace
     */
    public void onFocusChanged(IFocusComp newComp, IFocusComp old, IGProp<?> triggerProp, boolean isRemoteInduced, boolean triggerFromFocus)
    {
        if(developmentMode)
            log("onFocusChanged-UI: newComp = " + (newComp != null ? newComp.getReferencePropName() : "(none)") +
                ", oldComp = " + (old != null ? old.getReferencePropName() : "(none)")+
                ", isRemoteInduced = " + isRemoteInduced+", isInternal = "+triggerFromFocus);

        // requestUIFocus sets triggerComponent while it focuses a UI component for a VS component.
        // A UI focus change caused by that same VS component is ignored, so the VS focus is not
        // set back to itself.
        if(triggerComponent != null && triggerComponent == triggerProp)
            return;

        // Only UI components with VS mappings are handled; a null or non-UI component, or one
        // without mappings, leaves VS focus unchanged.
        if(newComp instanceof UIComp)
        {
            UIComp focComponent = (UIComp) newComp;
            List<? extends IVSComponent> mappings = focComponent.getComponentMappings();
            if(mappings != null)
            {
                IVSComponent matchingVSComponentField = null, matchingVSContainer = null, action = null;
                // Mappings that cannot take focus are skipped. The first focusable VSField wins
                // immediately. Among non-action components, a later one replaces the current
                // candidate when candidate.isChild(it) is true. The first focusable VSAction is
                // kept as the last resort.
                for(IVSComponent vsComponent : mappings)
                {
                    if(vsComponent.canRequestFocus() != null)
                        continue;

                    if(vsComponent instanceof VSField)
                    {
                        matchingVSComponentField = vsComponent;
                        break;
                    }
                    else if(!(vsComponent instanceof VSAction))
                    {
                        if(matchingVSContainer == null || matchingVSContainer.isChild(vsComponent))
                            matchingVSContainer = vsComponent;
                    }
                    else if(action == null)
                        action = vsComponent;
                }

                // The chosen mapping is a field if one was found, otherwise the container
                // candidate, otherwise the action.
                IVSComponent match = matchingVSComponentField != null ? matchingVSComponentField :
                                      matchingVSContainer != null ? matchingVSContainer : action;

                if(match instanceof VSComponent)
                {
                    VSComponent vsComp = (VSComponent) match;
                    // A VS component flagged to ignore focus from the UI drops the match, so
                    // focusing this UI component leaves VS focus where it is.
                    if(vsComp.shouldIgnoreFocusFromUI())
                    {
                        if(developmentMode)
                            log("onFocusChanged-UI ---> IGNORING UI FOCUS --> " + match.getReferencePropName());
                        match = null;
                    }
                }
                else if(developmentMode)
                    log("onFocusChanged-UI ---> " + (match != null ? match.getReferencePropName() : " <IVSComponent=null>"));

                if(match != null)
                {
                    // focusingComp is set while the VS focus is requested, so that
                    // onVSFocusChanged ignores the change echoing back for this same UI component.
                    // It is cleared right after the call.
                    focusingComp = focComponent;
                    String error = match.requestFocus(focComponent, isRemoteInduced);
                    focusingComp = null;

                    // A rejected VS focus request is logged and does not change UI focus.
                    if(error != null)
                        ILog.WARNING(getClass(), "Failed to set focus in VirtualSpace from panel: "+error, "Focus UIComp = "+newComp, "VSComponent = "+match);
                }
            }
        }
    }

    @Override
    public void onFocusVetoChange(FocusEvent event) throws FocusVetoException
    {
    }

    /**
     * Called when the focus changes in the VirtualSpace
     *
     * @param component Current focus VS component
     * @param chgPanel Whether to force a panel change
     * @param triggerProp Property that triggered the focus change in VirtualSpace, or null
     * @param triggerFromFocus True if triggered through setting focus to a new component in VirtualSpace
     */
    void onVSFocusChanged(IVSComponent component, boolean chgPanel, IGProp triggerProp, boolean triggerFromFocus)
    {
        if(developmentMode)
            log("onFocusChanged-VS: component = " +
                    (component != null ? component.getPropName()+" --> "+component.getReferencePropName() : "(none)"));

        // This is the counterpart of the triggerComponent guard: a VS focus change caused by the
        // UI component being focused right now is not turned back into a UI focus request.
        if(focusingComp != null && triggerProp == focusingComp)
            return;

        // A VS focus change triggered by a UI component that belongs to another client session
        // sets skipHistory, so this client records no history entry for it. runSync clears the
        // flag again after it resolves focus.
        if(triggerProp instanceof UIComp)
        {
            IClientSessionGyro gyro = triggerProp.getClientSessionGyro();
            if(gyro != null && gyro != this)
                skipHistory = true;
        }

        // A panel-change request always implies setting focus from VS, while a plain focus change
        // only sets the focus flag.
        synchronized(this)
        {
            if(chgPanel)
                mustSetPanelFocusFromVS = mustChangePanel = true;
            else
                mustSetPanelFocusFromVS = true;
        }

        // When the change came from setting focus inside VirtualSpace, no task is triggered here;
        // the flags stay pending for the next trigger.
        if(!triggerFromFocus)
            triggerFocusTask();
    }

    /**
     * Triggers the focus task
     */
    private void triggerFocusTask()
    {
        // After dispose the task is cancelled and no longer triggered.
        if(!disposed)
            focusTask.trigger();
    }

    /**
     * Focus and locking UI runner
     */
    private void runSync()
    {
        // The disposed check covers a run that was already queued before dispose cancelled the
        // task.
        if(disposed)
            return;

        int p = 0;
        boolean runOver, chgPanel, setFocus;
        synchronized(this)
        {
            // While busy, nothing is consumed; the flags stay set and setReady triggers the task
            // again when the session becomes ready.
            if(busy)
            {
                if(developmentMode)
                    log("syncRunner(0): waiting for busy to go away, thread = "+Thread.currentThread());

                return;
            }

            log("syncRunner(1): mustChangePanel = " + mustChangePanel + ", mustSetPanelFocusFromVS = " + mustSetPanelFocusFromVS +
                  ", doCheckPanelParticipation = " + screenSizeChanged);

            // Both flags are read and cleared in one step. chgPanel receives mustChangePanel, and
            // setFocus is true if either flag was set. For example, with only
            // mustSetPanelFocusFromVS set, chgPanel is false and setFocus is true.
            setFocus = (chgPanel = mustChangePanel) || mustSetPanelFocusFromVS;
            mustSetPanelFocusFromVS = false;
            mustChangePanel = false;

            // After a screen-size change, setFocus is first narrowed to chgPanel. If no panel
            // change was asked for, p = 1 requests the participation check below, which alone
            // decides whether focus is resolved again.
            if((runOver = screenSizeChanged))
            {
                screenSizeChanged = false;

                if(developmentMode)
                    log("syncRunner(2): doCheckPanelParticipation --> Setting focus verification --> isBusy = " + busy +
                        ", setFocus = " + setFocus + ", chgPanel = " + chgPanel +
                        ", thread = " + Thread.currentThread());

                setFocus = chgPanel;
                if(!setFocus)
                    p = 1;
            }
        }

        // If any virtualized panel no longer participates under the new screen size, focus is
        // resolved so that a suitable panel replaces it.
        if(p != 0)
        {
            for(UIPanelBase panel : getVirtualizedPanels())
            {
                if(!panel.isParticipating(env))
                {
                    setFocus = true;
                    break;
                }
            }
        }

        if(developmentMode)
            log("syncRunner(3): isBusy = " + busy + ", setFocus = " + setFocus + ", chgPanel = " + chgPanel +
                ", thread = " + Thread.currentThread());

        // runOver tells resolveVSFocus that participation was rechecked; it is passed on to
        // virtualizeAndFocus as its panel-change argument.
        if(setFocus)
            resolveVSFocus(chgPanel, runOver);

        synchronized(this)
        {
            // Resolving focus can make the session busy again. In that case the client stays
            // locked and the ready callbacks wait for the next run.
            if(busy)
            {
                if(developmentMode)
                    log("syncRunner(4): not unlocking client, waiting for busy to go away, thread = " + Thread.currentThread());

                return;
            }

            // skipHistory lasts only until a focus resolution has run while ready.
            if(setFocus)
                skipHistory = false;
        }

        // Unlocking the client and running the ready callbacks happen last, after focus and
        // history are settled, so callbacks see the final focus.
        clientLocked = false;
        clientEndPoint.getTransactionProcessor().setBusy(false);

        runReadyCallbacks();

        if(developmentMode)
            log("syncRunner(5): isBusy = " + busy + ", setFocus = " + setFocus + ", chgPanel = " + chgPanel +
                ", thread = " + Thread.currentThread());
    }

    /**
     * Returns the current focus UI/panel component, or null if none
     */
    public UIComp getCurrentFocus()
    {
        // A focused component whose panel has been removed is not reported; the panel at index 0
        // of the virtualized panels is returned instead, or null if there is none.
        UIComp component = uiFocusEngine.getCurrentFocusOrFallback();
        if(component != null && !component.getUIPanel().hasBeenRemoved())
            return component;

        return getTopmostPanel();
    }

    /**
     * Resolves VS focus
     *
     * @param chgPanel Must change panel
     * @param checkParticipation True if the panel participation was checked, passed on when a panel gets virtualized
     * @return The new focus UI component or null if failed to find a matching component
     */
    private UIComp resolveVSFocus(boolean chgPanel, boolean checkParticipation)
    {
        ServerVirtualSpaceFocusEngine vsFocusEngine = appSession.getVSFocusEngine();
        // The VS focus engine's current focus, or its fallback, is the source of truth. Without a
        // live VS component there is nothing to map, so only a warning is logged.
        IVSComponent vsComp = vsFocusEngine.getCurrentFocusFallback();
        if(vsComp == null || vsComp.isDisposed())
        {
            ILog.WARNING(getClass(), "Failed 'setFocusFromVS(mustChangePanel="+chgPanel+")', " +
                "VirtualSpaceFocusEngine has no focus component");

            return null;
        }

        VirtualSpace vs = vsComp.getVirtualSpace();

        boolean addHistory = false;
        UIComp uiComp = uiFocusEngine.getFocusedComponent(), focusing = null;
        // The whole mapping runs under the panel lock with virtualizing set, so every
        // getMatchingPanels call for this space during the pass reuses one computed panel array.
        synchronized(lock)
        {
            try
            {
                virtualizing = true;
                cachedMatchingPanels = null;
                cachedSpace = vs.getNonVirtualized();
                // A focus handler on the VirtualSpace gets the first chance to choose the UI
                // component. NO_CHANGE keeps the current UI focus, a UIComp is used as is, and
                // anything else is logged and ignored.
                IVSFocusHandler handler = vs.getFocusHandler();
                if(handler != null)
                {
                    try
                    {
                        IFocusComp iFocusComp = uiComp instanceof IFocusComp ? (IFocusComp) uiComp : null;

                        IFocusComp comp = handler.processFocusMapping(appSession, this, 2,
                                vsComp, 1, iFocusComp);

                        if(comp == IVSFocusHandler.NO_CHANGE)
                            focusing = uiComp;
                        else if(comp instanceof UIComp)
                            focusing = (UIComp) comp;
                        else if(comp != null)
                            ILog.SEVERE(getClass(), "Invalid focus component returned from 'processFocusMapping' method in focus handler class '"+
                                        handler.getClass().getName() + "', should have been instanceof UIComp: ignoring returned focus component = "+comp);
                    }
                    catch(Throwable t)
                    { ILog.SEVERE(getClass(), "Failed processing focus in custom processing method, proceeding with default mappings", t); }
                }

                // The default mapping runs only when the handler is missing, returned null,
                // returned an invalid type or failed.
                if(focusing == null)
                    focusing = findFocusUIComp(vsFocusEngine, vs, vsComp, uiComp, chgPanel);

                if(focusing == null)
                {
                    // With no panel to show before any panel was ever virtualized for this client,
                    // the client cannot display anything, so it is closed with the
                    // unsupported-device message. Later sessions only log a warning.
                    if(newSession)
                    {
                        ILog.SEVERE(getClass(), "New client session in parallel: failed to find a panel to display for VSComponent " + vsComp.getReferencePropName() + ": " + vsComp);

                        clientEndPoint.getTransactionProcessor().closeClient(Messages.ClientUnsupportedDevice.asString(this));
                        return null;
                    }
                    else
                    {
                        ILog.WARNING(getClass(), "Failed to find a panel to display for VSComponent " + vsComp.getReferencePropName() + ": " + vsComp);
                        return null;
                    }
                }

                // A component in a panel that is not yet a per-client instance cannot be focused
                // directly. The panel is virtualized first and the focus moves to the matching
                // component in the new instance, and the change is then recorded in history.
                if(!focusing.isPropVirtualized())
                {
                    UIPanelBase panel = focusing.getUIPanel();
                    if(panel != null && !panel.isPropVirtualized())
                    {
                        focusing = virtualizeAndFocus(focusing, vs, checkParticipation);
                        addHistory = true;
                    }
                }
            }
            finally
            {
                // The finally block leaves the lock state clean even when mapping throws, so later
                // getMatchingPanels calls do not reuse a stale cache.
                virtualizing = false;
                cachedMatchingPanels = null;
            }
        }

        if(focusing != null)
        {
            // requestUIFocus returns true when focus was set, and that result counts as a reason
            // to record history.
            boolean panelChanged = requestUIFocus(vsComp, focusing);

            // All requests are evaluated so that each one gets consumed
            boolean requestBackForward = panelChanged | addHistory | historyRequest.resetHistoryEventRequest() |
                                          uiFocusEngine.consumeHistoryEntryRequested() | appSession.getVSFocusEngine().consumeHistoryEntryRequested();

            if(requestBackForward)
            {
                // The entry stores where focus was before (the previous VS focus and the UI focus
                // read at the start) and where it is now (the app session's VS focus and the new
                // UI component), for use by back and forward navigation.
                AppHistoryEntry entry = (AppHistoryEntry) addHistoryEntry();
                if(entry != null)
                {
                    entry.setBackwardInfo(lastFallback);
                    entry.setBackwardInfo(uiComp);

                    entry.setForwardInfo(appSession.getCurrentFocus());
                    entry.setForwardInfo(focusing);
                }
            }
            // The VS component resolved in this pass becomes the backward VS information for the
            // next entry.
            lastFallback = vsComp;
        }

        return focusing;
    }

    /**
     * Last vs-focus
     */
    private IVSComponent lastFallback;

    /**
     * Requests UI focus on the given component
     *
     * @param triggerVSComponent VS component to dispatch when focus is set, or null
     * @param uiComponent UI component to focus
     * @return True if the focus was set
     */
    private boolean requestUIFocus(IVSComponent triggerVSComponent, UIComp uiComponent)
    {
        // A component without a panel cannot be focused; the method reports failure without
        // removing anything.
        UIPanelBase panel = uiComponent.getUIPanel();
        if(panel == null)
        {
            ILog.SEVERE(getClass(), "Panel not found for UI component to focus", "UI component = " + uiComponent, "Trigger VS component = " + triggerVSComponent);
            return false;
        }

        // Panels that come before the target panel in the cached virtualized order are asked to be
        // removed, and the cache is dropped. If the target panel is not in the array, every cached
        // panel is asked to be removed.
        for(UIPanelBase p : getVirtualizedPanels())
        {// remove the panels before the panel of the component to focus
            if(p == panel)
                break;

            if(developmentMode)
                log("    + Removing panel " + p.getReferencePropName());
            p.requestRemove();
            virtualPanelCache = null;
        }
        // triggerComponent is set only during the requestFocus call, so onFocusChanged can
        // recognize and ignore the resulting UI focus change.
        this.triggerComponent = triggerVSComponent;
        String error = uiComponent.requestFocus(triggerVSComponent, false);
        this.triggerComponent = null;

        if(error == null)
            return true;

        ILog.WARNING(getClass(), "Failed setting focus to UI component: " + error, "UI component = " + uiComponent, "Trigger VS component: " + triggerVSComponent);
        return false;
    }

    private UIComp findFocusUIComp(ServerVirtualSpaceFocusEngine focusEngine, VirtualSpace virtualSpace, IVSComponent vsComp, UIComp current, boolean changePanel)
    {
        if(developmentMode)
        {
            log("ClientSessionGyro.setFocusFromVS(mustChangePanel=" + changePanel + ") -- (" + clientEndPoint.getServerSessionID() + "): VSComponent = " + vsComp.getReferencePropName());
            log(" - STEP 0-a: current panel, current focus UIComp = " + (current != null ? current.getReferencePropName()+", disposed = "+current.isDisposed() : "<NONE>"));
        }

        // When the VS focus component is not visible in its parent, the code climbs towards the
        // VirtualSpace and uses the first visible ancestor instead. It returns null if an ancestor
        // is not a VS component.
        if(!vsComp.isVisibleInParent())
        {
            if(developmentMode)
                log(" - STEP 0-b: VS focus component not visible: looking for valid parents, VS component = "+vsComp);

            while(!(vsComp instanceof VirtualSpace))
            {
                Object parent = vsComp.getParent();
                if(!(parent instanceof IVSComponent))
                {
                    log("   ==> No parent found for VS component");
                    return null;
                }
                vsComp = (IVSComponent) parent;

                if(vsComp.isVisibleInParent())
                {
                    if(developmentMode)
                        log("   ==> Found component " + vsComp);

                    break;
                }

                if(developmentMode)
                    log("   + Component not visible: " + vsComp);
            }
        }


        /**
         * 0. Use custom focus provider if any
         */
        IAppSessionFocusProvider provider = appSession.getFocusProvider();
        // A custom focus provider is consulted first. Its answer is used only when the component
        // lies in a virtualized panel; otherwise it is ignored and the default search runs, which
        // also happens when the provider throws.
        if(provider != null)
        {
            try
            {
                log(" - STEP 0-c-1: custom focus provider called");
                UIComp newComp = provider.findFocusFromVS(appSession, this, focusEngine, virtualSpace, vsComp, current, changePanel);

                if(developmentMode)
                    log(" - STEP 0-c-2: custom focus provider reply, set focus to UIComp: " + newComp);

                if(newComp != null)
                {
                    UIPanelBase panel = newComp.getUIPanel();
                    if(panel == null || !panel.isPropVirtualized())
                        ILog.WARNING(provider.getClass(), "Custom focus provider returned UI component in a panel that is not virtualized, ignoring it: " + newComp);
                    else
                        return newComp;
                }
            }
            catch(Throwable t)
            { ILog.SEVERE(getClass(), "Failed finding UI focus with focus provider, going for default", t); }
        }

        UIPanelBase[] virtualizedPanels = getVirtualizedPanels();
        int length = virtualizedPanels.length;
        // These candidates live outside the retry loop. When the search restarts with a parent VS
        // component, panels found in earlier passes are still offered as fallbacks.
        UIComp existingPriUIComp = null, existingSecUIComp = null;
        UIComp priUIComp = null, secUIComp = null;
        UIPanelBase existingPriPanel = null, existingSecPanel = null, priPanel = null, secPanel = null;

        while(true) // restarted with the parent VS component when no component matches
        {
            if(developmentMode)
                log(" - STEP 1: current panel, current focus UIComp = " + (current != null ? current.getReferencePropName()+", disposed = "+current.isDisposed() : "<NONE>"));

            /**
             * 1. Use current focus if valid
             */
            if(current != null)
            {
                // The current UI focus is cleared when it is disposed or cannot take focus, or
                // when its panel is not the index-0 virtualized panel of the same space, live and
                // participating.
                if(current.isDisposed() || current.canRequestFocus() != null)
                {
                    log("    * current UI focus component is no longer valid (disposed or cannot get focus), clearing it");
                    current = null;
                }
                else
                {
                    UIPanelBase panel = current.getUIPanel();
                    if(panel != null && panel.getVirtualSpace() == virtualSpace
                            && length > 0 && panel == virtualizedPanels[0] && !panel.isDisposed()
                            && !panel.hasBeenRemoved() && panel.isParticipating(env))
                        log("    + topmost panel valid with current focus UIComp");
                    else
                    {
                        log("    * panel not longer valid with current UI focus, clearing it");
                        current = null;
                    }
                }
            }

            /**
            * 2. Search all matching components in all displayed panels in descending order
            */
            log(" - STEP 2: displayed panels");
            // The displayed panels are walked from the last index to index 0, skipping panels that
            // are disposed, removed, not participating or bound to another space.
            for(int i=length; --i>=0;)
            {
                UIPanelBase panel = virtualizedPanels[i];

                if(panel.isDisposed() || panel.hasBeenRemoved() || !panel.isParticipating(env)
                        || panel.getVirtualSpace() != virtualSpace)
                    continue;

                boolean primary = panel.isPrimaryParticipant();

                VSComponent vs = vsComp instanceof VSComponent ? (VSComponent) vsComp : null;
                if(vs != null)
                {
                    UIComp iterUI = findComponentInPanel(panel, vs);
                    if(iterUI != null)
                    {
                        // A match in the panel at the last index is returned at once. A match in a
                        // primary panel ends the walk, and only the first match in a secondary
                        // panel is kept.
                        if(i == length - 1)
                        {
                            if(developmentMode)
                                log("   ===> Found component in topmost panel (" + panel.getNonVirtualized().getPropName() + ") = " + iterUI.getReferencePropName());

                            return iterUI;
                        }
                        else if(primary)
                        {
                            if(developmentMode)
                                log("   + Found component in existing primary panel (" + panel.getNonVirtualized().getPropName() + ") = " + iterUI.getReferencePropName());

                            existingPriPanel = panel;
                            existingPriUIComp = iterUI;
                            break;
                        }
                        else if(existingSecUIComp == null)
                        {
                            if(developmentMode)
                                log("   + Found component in existing secondary panel (" + panel.getNonVirtualized().getPropName() + ") = " + iterUI.getReferencePropName());

                            existingSecPanel = panel;
                            existingSecUIComp = iterUI;
                        }
                    }
                }

                // Besides component matches, the first primary panel and the first secondary panel
                // met in the walk are remembered as panel-only fallbacks.
                if(primary)
                {
                    if(existingPriPanel == null)
                    {
                        if(developmentMode)
                            log("   + Existing primary panel found " + panel.getNonVirtualized().getPropName());
                        existingPriPanel = panel;
                    }
                }
                else if(existingSecPanel == null)
                {
                    if(developmentMode)
                        log("   + Existing secondary panel found " + panel.getNonVirtualized().getPropName());
                    existingSecPanel = panel;
                }
            }

            UIComp newFocus = null;

            findBestFocus:
            {
                // Existing panels win over new ones: a matching component in a displayed primary
                // panel, then in a displayed secondary panel.
                if(existingPriUIComp != null)
                {
                    newFocus = existingPriUIComp;
                    log(" * ALT 1: existing primary matching component");
                    break findBestFocus;
                }

                if(existingSecUIComp != null)
                {
                    newFocus = existingSecUIComp;
                    log(" * ALT 2: existing secondary matching component");
                    break findBestFocus;
                }

                /**
                 * 3. Search the matching panels of the virtual space
                 */
                log(" - STEP 3: collect matching panels");
                // Panel mappings refer to original VS components, so the non-virtualized
                // counterpart is used for matching. The component itself is used when it has none.
                IVSComponent testVir = vsComp.getNonVirtualized();
                if(testVir == null)
                    testVir = vsComp;

                // Candidate panels are the participating panels of the space in primary-first,
                // name order, with live per-client instances substituted where they exist.
                UIPanelBase[] panels = getMatchingPanels(virtualSpace);

                if(developmentMode){
                    log("    + possible panels:"+(panels.length == 0 ? " <NONE>" : ""));
                    for(UIPanelBase panel : panels)
                        log((panel.isPrimaryParticipant() ? "       - Primary   " : "       - Secondary ") + panel.getReferencePropName());
                }

                if(panels.length > 0)
                {
                    log("    + Checking matching panels:");
                    for(UIPanelBase panel : panels)
                    {
                        if(developmentMode)
                            log("       - checking panel " + panel.getPropName() + ", primary = " + panel.isPrimaryParticipant());

                        UIComp matchingUIComp = null;

                        if(testVir instanceof VSComponent)
                        {
                            UIComp iterUI = findComponentInPanel(panel, (VSComponent) testVir);
                            if(iterUI != null)
                            {
                                if(developmentMode)
                                    log("          --> found matching component: " + iterUI.getReferencePropName());
                                matchingUIComp = iterUI;
                            }
                        }

                        // The first primary panel with a matching component ends the search.
                        // Without a match, the first primary panel is still kept as a panel-only
                        // fallback.
                        if(panel.isPrimaryParticipant())
                        {
                            if(matchingUIComp != null)
                            {
                                if(developmentMode)
                                    log("          --> found primary panel " + panel.getPropName() + " with matching component: done checking for more matches...");

                                priUIComp = matchingUIComp;
                                priPanel = panel;
                                break;
                            }
                            else if(priPanel == null)
                            {
                                if(developmentMode)
                                    log("          --> found primary panel " + panel.getPropName());
                                priPanel = panel;
                            }
                        }
                        else if(secUIComp == null && matchingUIComp != null)
                        {
                            if(developmentMode)
                                log("          --> found secondary panel " + panel.getPropName() + " with matching component");
                            secUIComp = matchingUIComp;
                            secPanel = panel; // Remember the first secondary panel with a matching component
                        }
                        else if(secPanel == null)
                        {
                            if(developmentMode)
                                log("          --> found secondary panel " + panel.getPropName());
                            secPanel = panel; // Remember the first secondary panel
                        }
                    }
                }

                if(priUIComp != null)
                {
                    newFocus = priUIComp;
                    log(" *ALT 3: primary matching component");
                    break findBestFocus;
                }

                if(secUIComp != null)
                {
                    newFocus = secUIComp;
                    log(" *ALT 4: secondary matching component");
                    break findBestFocus;
                }

                /**
                 * 4. No matching components found: retry with the parent component
                 */
                VSComponent parentComp = vsComp.getParent(VSComponent.class);
                if(parentComp != null)
                {
                    if(developmentMode)
                    {
                        log("");
                        log("=== ATTEMPT PARENT VS COMPONENT === parent "+parentComp.getReferencePropName()+" as "+vsComp.getReferencePropName()+" gave zip!");
                        log("");
                    }

                    vsComp = parentComp;
                    continue;
                }

                log("=== REACHED TOP === NO matching component in any panel --> choose best panel!");
            }

            /**
             * 5. Fall back to the best panel
             */
            if(newFocus == null)
            {
                // If no component matched anywhere, the focus falls to a whole panel, in this
                // order: displayed primary, displayed secondary, matching primary, then matching
                // secondary. If none exists, null is returned.
                if((newFocus = existingPriPanel) != null)
                    log(" *ALT 5: existing primary panel");
                else if((newFocus = existingSecPanel) != null)
                    log(" *ALT 6: existing secondary panel");
                else if((newFocus = priPanel) != null)
                    log(" *ALT 7: primary panel");
                else if((newFocus = secPanel) != null)
                    log(" *ALT 8: secondary panel");
                else
                    log(" *ALT FAILED: no matching panels at all");
            }

            /**
             * 6. Result computing
             */
            if(developmentMode)
                log("    + found matches:\n"+
                    "       >>> focused component <<<    : "+describeProp(newFocus)+"\n"+
                    "       1 - existing primary comp    : "+describeProp(existingPriUIComp)+"\n"+
                    "       2 - existing secondary comp  : "+describeProp(existingSecUIComp)+"\n"+
                    "       3 - primary component match  : "+describeProp(priUIComp)+"\n"+
                    "       4 - secondary component match: "+describeProp(secUIComp)+"\n"+
                    "       5 - existing primary panel   : "+describeProp(existingPriPanel)+"\n"+
                    "       6 - existing secondary panel : "+describeProp(existingSecPanel)+"\n"+
                    "       7 - primary panel            : "+describeProp(priPanel)+"\n"+
                    "       8 - secondary panel          : "+describeProp(secPanel));

            return newFocus;
        }
    }

    /**
     * Returns the deepest UIComp's panel that is associated with the given VSComponent
     */
    private UIComp findComponentInPanel(UIPanelBase panel, VSComponent vsComp)
    {
        // The StringBuilder is created only in development mode, so the diagnostic text costs
        // nothing otherwise. It is printed once at the end.
        StringBuilder work = null;
        String INSET = "";
        if(developmentMode)
        {
            INSET = "ClientGyro [" + clientEndPoint.getServerSessionID() + "]         ";
            work = new StringBuilder(INSET).append(" + Check panel deepest VS connection ").append(panel.getReferencePropName());
            INSET = INSET + "    | ";
        }

        UIComp component = null;

        VSMappings map = panel.getPanelMappings();
        if(map != null)
        {
            if(work != null)
            {
                work.append('\n').append(INSET).append("Mappings for ").append(map.list(vsComp, INSET + "   "));
                work.append('\n').append(INSET).append("Mappings for ").append(map.list(panel, INSET + "   "));
            }

            // Mappings give the UI components bound to this VS component. In a virtualized panel a
            // component must be able to take focus now; in an original panel it must be able to
            // once virtualized.
            List<UIComp> components = map.get(vsComp);

            if(components != null)
            {
                boolean isPanelVirtualized = panel.isPropVirtualized();
                for(UIComp comp : components)
                {
                    if(isPanelVirtualized)
                    {
                        if(comp.canRequestFocus() == null)
                        {
                            if(work != null)
                            {
                                work.append('\n').append(INSET).append("  + found virtualized UIComp ").append(comp.getReferencePropName());
                            }

                            component = comp;
                            break;
                        }
                    }
                    else
                    {
                        if(comp.couldRequestFocusIfVirtualized() == null)
                        {
                            if(work != null)
                            {
                                work.append('\n').append(INSET).append("  + found non-virtualized UIComp ").append(comp.getReferencePropName());
                            }
                            component = comp;
                            break;
                        }
                    }
                }
            }

            // Without a direct mapping, a field falls back to its enclosing row, and a row to its
            // table. For example, a field inside a table row resolves to the row's UI component,
            // or else to the table's.
            if(component == null)
            {
                if(vsComp instanceof VSField)
                {
                    VSRow row = ((VSField) vsComp).getParent(VSRow.class);
                    if(row != null)
                    {
                        component = findComponentInPanel(panel, row);
                        // vsComp becomes the row even when the row search failed, so the table
                        // step below still applies to a field inside a row.
                        vsComp = row;
                    }
                }

                if(component == null && vsComp instanceof VSRow)
                {
                    VSTable table = ((VSRow) vsComp).getTable();
                    if(table != null)
                        component = findComponentInPanel(panel, table);
                }
            }
        }

        if(work != null)
        {
            work.append('\n').append(INSET).append("     --> ").append(component != null ? component.getReferencePropName():"(not-found)");
            System.err.println(work.toString());
        }

        return component;
    }

    /**
     * Virtualizes the given component
     *
     * @param component Component to virtualize within its panel
     * @param virtualSpace Corresponding virtual space
     * @param chgPanel Force panel change through animation
     * @return Virtualized UI component or null if failed
     */
    private UIComp virtualizeAndFocus(UIComp component, VirtualSpace virtualSpace, boolean chgPanel)
    {
        if(component == null)
        {
            ILog.SEVERE(getClass(), "virtualizeAndFocus: UIComp is null, VirtualSpace = " + virtualSpace);
            return null;
        }

        UIPanelBase panel = component.getUIPanel();
        if(panel == null)
        {
            ILog.SEVERE(getClass(), "virtualizeAndFocus: UIComp's UIPanel is not found, VirtualSpace = " + virtualSpace);
            return null;
        }

        // Virtualizing works from the original panel; being given a panel that is already a
        // per-client instance is reported and refused.
        if(panel.isPropVirtualized())
        {
            ILog.SEVERE(getClass(), "virtualizeAndFocus: UIComp's UIPanel is already virtualized", "Panel = "+panel, "VirtualSpace = " + virtualSpace);
            return null;
        }

        if(developmentMode)
            log(" - STEP 5: Virtual Panel: " + panel.getReferencePropName());

        try
        {
            IVirtualsContainer<UIPanelBase> panels = runtimeApp.getPanels();

            // destroy previous instances
            VirtualizedItem<UIPanelBase>[] items = panels.getVirtualizedItems();
            // Any existing instance of the same original panel is removed from its parent before a
            // new one is created, so each original has at most one per-client instance, and the
            // panel cache is dropped.
            for(VirtualizedItem<UIPanelBase> item : items)
            {
                if(item.originalProperty == panel)
                {
                    UIPanelBase toBeRemoved = item.virtualizedProperty;

                    if(developmentMode)
                        log("    + destroying previously removed but yet undestroyed virtualized panel: " + toBeRemoved.getReferencePropName());

                    PropCnr parent = toBeRemoved.getParent();
                    parent.removeProp2(toBeRemoved);
                    virtualPanelCache = null;
                    break;
                }
            }

            // The new instance is bound to this app session, this client and the given space.
            // Themes are then applied from the original panel, and the instance is registered in
            // the panel container.
            UIPanelBase newPanel = panel.virtualize(appSession, this, virtualSpace);
            applyThemes(panel);

            VirtualizedItem<UIPanelBase> item = panels.addVirtualInstance(appSession, this, virtualSpace, newPanel, panel);
            virtualPanelCache = null;

            // The focus target is mapped from the original component to its copy inside the new
            // instance. A missing copy aborts with null.
            UIComp virtualChild = item.getVirtualChild(component);
            if(virtualChild == null)
            {
                ILog.SEVERE(getClass(), "virtualizeAndFocus: Virtualized component " + component.getReferencePropName() + " not found in panel " + newPanel.getReferencePropName());
                return null;
            }

            int mode = newPanel.getOnCreateExistingPanelProcessing();
            // The creation processing mode of the new panel decides which other displayed panels
            // are removed. Mode 3 skips this whole step and records no animations.
            if(mode != 3)
            {
                /**
                 * Removes the other panels according to the processing mode of the new panel and computes its animation
                 */
                int animation = nextPanelAnimation, opposite;
                nextPanelAnimation = -1;

                if(chgPanel)
                    animation = -1;

                if(developmentMode)
                    log("Getting next animation = "+IUIPanelAnimation.getAnimationDescription(nextPanelAnimation));

                boolean removedWithPriority = false;
                boolean openedAsModal = !newPanel.isPopupPanel();

                for(UIPanelBase panel2 : getVirtualizedPanels())
                {
                    if(panel2 == newPanel)
                        continue; // ignore self!

                    boolean isPopup = panel2.isPopupPanel();
                    // Mode 0 removes every other panel. Mode 1 removes popup panels. Mode 2
                    // removes only the first popup met, because removedWithPriority becomes true
                    // after it.
                    if(mode == 0 || (isPopup && (mode == 1 ||
                                                  (!removedWithPriority && mode == 2))))
                    {
                        virtualPanelCache = null;

                        if(!panel2.requestRemove())
                            ILog.WARNING(getClass(), "Panel " + panel2.getReferencePropName() + " was already triggered for removal, ignoring");

                        // When a non-popup panel opens and removes a non-popup panel with no
                        // animation set, the animation of the original panel (skipped on a forced
                        // change) is replaced by its opposite.
                        if(openedAsModal && animation == -1 && !isPopup)
                        {// no animation set: use the opposite of the panel's animation
                            if(!chgPanel)
                                animation = panel.getAnimation();

                            if(animation != -1)
                            {
                                opposite = IUIPanelAnimation.getOppositeAnimation(animation);
                                if(developmentMode)
                                    log("Removed panel animation ("+animation+") "+IUIPanelAnimation.getAnimationDescription(animation)+
                                        " --> setting opposite ("+opposite+") = "+IUIPanelAnimation.getAnimationDescription(opposite));

                                animation = opposite;
                            }
                        }

                        removedWithPriority |= isPopup;
                    }
                }

                // Popup panels never receive the computed animation; other panels get it only when
                // it is not -1.
                if(!newPanel.isPopupPanel() && animation != -1)
                    newPanel.setAnimation(animation);

                if(developmentMode)
                    log("Using animation ("+animation+") = "+IUIPanelAnimation.getAnimationDescription(animation)+" --- > Property = "+
                                newPanel.getProp("animation"));

                // The computed animation and its opposite are kept for the next history entry.
                // addHistoryEntry uses them as the forward and backward animations and resets
                // both.
                forwardAnimation = animation;
                opposite = IUIPanelAnimation.getOppositeAnimation(animation);
                backwardAnimation = opposite;
            }

            // The first virtualization of the session invokes the panel's UI-connect method and
            // clears newSession, which also stops resolveVSFocus from closing the client when no
            // panel is found.
            if(newSession)
            {
                newSession = false;
                newPanel.invokeOnUIConnectMethod(this);
            }

            if(virtualChild.canRequestFocus() == null)
            {
                for(UIComp parent = virtualChild.getUIParent(); parent != null; parent = parent.getUIParent())
                {
                    if(parent instanceof UIPanelBase || parent.canRequestFocus() == null)
                    {
                        virtualChild = parent;
                        break;
                    }
                }
            }

            return virtualChild;
        }
        catch(PropException | CloneNotSupportedException e)
        {
            ILog.SEVERE(getClass(), "virtualizeAndFocus: Failed virtualization", e);
        }

        return null;
    }

    /**
     * True until the first panel has been virtualized for this client session
     */
    private boolean newSession = true;

    private String describeProp(GProp prop)
    {
        return prop != null ? prop.getReferencePropName() : "<none>";
    }

    //##########################
    //# Theme facility
    //##########################

    private final GThemes selectedThemes;

    private GThemes selectThemes(EnvProps env)
    {
        // Themes come from client parameters. A client environment value named izr.cordova selects
        // the mobile path with a single theme parameter; otherwise the themes parameter lists
        // names.
        ClientParams clientParams = clientEndPoint.getTransactionProcessor().getClientParams();

        if(env.getClientEnv().getValue("izr.cordova") != null) // Launched using iiziRun
        {
            String themeName = clientParams.getParameterValue("theme");
            // On the mobile path, a missing parameter or a failure gives the default mobile
            // themes. Names that parse to null give the mobile mask, and only the first parsed
            // name is used.
            if(themeName == null)
                return GThemes.DEFAULT_MOBILE;
            try
            {
                UIThemes.Name[] names = UIThemes.parseNames(themeName);
                if(names == null)
                    return GThemes.MOBILE_MASK;

                UIThemes.Name name = names[0];
                if(!name.isMobile)
                {
                    ILog.WARNING(getClass(), "iiziRun theme name '" + themeName + "' is invalid and is ignored: default set to all mobile theme");
                    return GThemes.DEFAULT_MOBILE;
                }
                return GThemes.from(1, UIThemes.FLAT, new UIThemes.Name[]{ name });
            }
            catch(Exception e)
            {
                ILog.WARNING(getClass(), "Failed parsing theme names '" + themeName + "' from client selection: using defaults", e);
                return GThemes.DEFAULT_MOBILE;
            }
        }

        // On the other path, a missing parameter gives the default desktop themes. A value that
        // cannot be parsed logs a warning and also gives the default desktop themes.
        String themeNames = clientParams.getParameterValue("themes");
        if(themeNames == null)
            return GThemes.DEFAULT_DESKTOP;

        ArrayList<UIThemes.Name> darkList = new ArrayList<>(), lightList = new ArrayList<>();
        UIThemes.Name[] names;
        try
        {
            names = UIThemes.parseNames(themeNames);
        }
        catch(IllegalArgumentException e)
        {
            ILog.WARNING(getClass(), "iiziRun theme name '" + themeNames + "' is invalid and is ignored: default set to all desktop themes");
            return GThemes.DEFAULT_DESKTOP;
        }

        // Mobile names go to lightList and all others to darkList.
        for(UIThemes.Name name : names)
        {
            if(name.isMobile)
                lightList.add(name);
            else
                darkList.add(name);
        }

        // The first argument is -1 when both lists are empty or both are filled, 0 when only
        // non-mobile names were given, and 1 when only mobile names were given. Empty lists are
        // passed as null.
        return GThemes.from(darkList.isEmpty() && lightList.isEmpty() ? -1 :
                                    !darkList.isEmpty() && !lightList.isEmpty() ? -1 : lightList.isEmpty() ? 0 : 1,
                darkList.isEmpty() ? null : darkList.toArray(new UIThemes.Name[darkList.size()]),
                lightList.isEmpty() ? null : lightList.toArray(new UIThemes.Name[lightList.size()]));
    }

    /**
     * appliedThemes is the last theme set sent for a panel, and themesString its client string.
     * They let applyThemes skip both recomputation and resending.
     */
    private GThemes appliedThemes;
    private String themesString;

    /**
     * Applies the theme to the given panel
     */
    private void applyThemes(UIPanelBase panel)
    {
        GThemes themes = panel.getThemes();
        GThemes panelThemes = themes;

        PropCnr parent = panel.getParent();
        // Themes of the panel are narrowed by the enclosing folder's theme mask. A file container
        // between the panel and the folder is skipped.
        if(parent instanceof FileURIPropCnr)
            parent = parent.getParent();

        if(parent instanceof FolderURIPropCnr)
            themes = ((FolderURIPropCnr) parent).getThemesMask(themes);

        if(appliedThemes != null)
        {
            // If the intersection of the applied themes with the panel's themes equals the applied
            // themes, the applied themes are already inside the panel's set and nothing changes.
            if(appliedThemes.computeIntersection(themes).equals(appliedThemes))
                return; //Already applied (panel and folder themes)
        }

        // The panel's themes are intersected with the client's selected themes. When that is
        // empty, the folder mask is dropped and only the panel's own themes are tried, with a
        // logged warning.
        GThemes intersection = themes.computeIntersection(selectedThemes);

        boolean shouldWarn = false;
        if(intersection.isNullMask())
        {
            intersection = panelThemes.computeIntersection(selectedThemes);
            shouldWarn = true;
        }

        // If even that is empty, one theme is forced: the prioritized mobile or desktop theme of
        // the panel, depending on its type, or the default name of that kind.
        if(intersection.isNullMask())
        {
            // Takes the prioritized theme of the panel themes
            if(panel.isMobileType()) // Displays in mobile context : must display using a mobile theme
            {
                UIThemes.Name[] mobiles = panelThemes.getMobileThemes();
                UIThemes.Name name = UIThemes.getPrioritized(true, mobiles);
                if(name == null)
                    name = UIThemes.DEFAULT_MOBILE_NAME;
                intersection = GThemes.fromMobile(name);
            }
            else // Displays in desktop context : must display using a desktop theme
            {
                UIThemes.Name[] desktops = panelThemes.getDesktopThemes();
                UIThemes.Name name = UIThemes.getPrioritized(true, desktops);
                if(name == null)
                    name = UIThemes.DEFAULT_DESKTOP_NAME;
                intersection = GThemes.fromDesktop(name);
            }

            shouldWarn = true;
        }

        if(shouldWarn)
            ILog.SEVERE(getClass(), "Themes to display for the panel '"+panel.getReferencePropName()+"' is a null-mask, the following themes will be used: "+intersection);

        appliedThemes = intersection;
        String themes2 = intersection.toClientThemesString();
        // Client props are updated only when the theme string changed, so panels sharing the same
        // themes do not cause repeated client updates.
        if(!themes2.equals(themesString))
        {
            if(developmentMode)
                log("Changing UI themes = "+intersection+" --> "+themes2);

            ClientProps props = clientEndPoint.getTransactionProcessor().getClientProps();
            themesString = themes2;
            props.setUIThemes(themes2);
        }
    }

    //##########################
    //# Client font facility
    //##########################

    private final HashSet<String> installedFonts = new HashSet<>();

    /**
     * Installs the fonts specified by the given font file definitions
     *
     * @return True if at least one of the fonts is installed or was already installed
     */
    public boolean installFonts(List<FontFiles> fontFiles)
    {
        // Despite its name, allInstalled becomes true as soon as one font is sent or was sent
        // earlier, so the result tells whether at least one font is available. An empty list
        // returns false.
        boolean allInstalled = false;
        for(FontFiles fontDef : fontFiles)
        {
            String error;
            FontFile file = fontDef.getFontFile(env);
            if(file != null)
            {
                String resource = file.getClientResourceString();

                if(resource != null)
                {
                    // The resource is recorded before it is sent. A concurrent caller for the same
                    // font therefore counts it as installed and does not send it twice.
                    synchronized(installedFonts)
                    {
                        if(!installedFonts.add(resource))
                        {
                            allInstalled = true;
                            continue; // Resource already sent
                        }
                    }

                    SendTransaction trans = new SendTransaction();
                    trans.appendByte(7); // Install font message
                    file.appendFontData(trans);

                    getClientEndPoint().getTransactionProcessor().sendTransaction(trans);
                    allInstalled = true;
                    continue;
                }
                else
                    error = "asset file resource not found";
            }
            else
                error = "font file not found";

            // Only fonts with no file for this environment, or with no client resource, reach this
            // warning; the remaining fonts are still processed.
            ILog.WARNING(getClass(), "Failed installing the font family '"+fontDef.getFontFamily()+"': "+error);
        }

        return allInstalled;
    }

    /**
     * Installs the font with the given font family, unless it is a standard font family
     */
    public boolean installFont(String fontFamily)
    {
        // The name is trimmed before lookup. Standard families are reported as installed without
        // sending anything.
        fontFamily = fontFamily.trim();

        if(FontFiles.isStandardFontFamily(fontFamily))
            return true;

        // An unknown family, one for which the app factory returns no file list, reports false.
        List<FontFiles> files = appFactory.getFontFiles(fontFamily);
        return files != null ? installFonts(files) : false;
    }

    /**
     * Sends the given resources to the client to be added to its browser cache
     */
    void sendPreloadedResources(List<PreloadClientCacheResource> resources)
    {
        ArrayList<String> resourceList = new ArrayList<>();
        for(PreloadClientCacheResource resource : resources)
        {
            String file = resource.getPath();
            long fileSize = resource.getSize();
            long timeStamp = resource.getModificationTime();

            // Entries with a negative size or a modification time that is not positive are logged
            // and left out.
            if(fileSize < 0 || timeStamp <= 0)
                ILog.SEVERE(getClass(), "Preloaded resource '"+file+"' in app '"+appFactory.getAppID()+"' not found: size = "+fileSize+", modified = "+timeStamp+", property = ");
            else
                resourceList.add(new StringBuilder(file).append('\t').append(fileSize).append('\t').append(timeStamp / 1000).toString());
        }

        // Nothing is sent when no entry is valid. Otherwise the count is written first, then one
        // string per entry.
        if(!resourceList.isEmpty())
        {
            SendTransaction trans = new SendTransaction();
            trans.appendByte(8); // Cache resources message
            trans.appendUnsigned(resourceList.size());
            for(String fileString : resourceList)
                trans.appendString(fileString);

            getClientEndPoint().getTransactionProcessor().sendTransaction(trans);
        }
    }

    public String getClientContextMenuReference(UIContextMenu menu){ return getClientContextMenuReference(menu, false);}

    @Override public String getClientContextMenuReference(UIContextMenu menu, boolean returnReference)
    {
        UIContextMenu virtual = null;

        // Only menus not owned by a UI component are handled; others throw.
        if(menu.getParent() instanceof UIComp)
            throw new IllegalArgumentException("Context menu parent is a UI component");

        // The reference is resolved in order: the menu itself if it is already a per-client
        // instance, then an instance already registered for it, and finally a new instance created
        // in the virtualized counterpart of its VirtualSpace.
        if(menu.isPropVirtualized())
            virtual = menu;
        else
        {
            IVirtualsContainer<UIContextMenu> contextMenus = runtimeApp.getContextMenus();
            VirtualizedItem<UIContextMenu> item = contextMenus.getVirtualContainerFromProp(menu);
            if(item != null)
                virtual = item.virtualizedProperty;
            else
            {
                VirtualSpace originSpace = menu.getVirtualSpace();
                if(originSpace != null)
                {
                    // A menu whose VirtualSpace has no virtualized counterpart cannot be
                    // virtualized; that is logged and the method returns an empty string.
                    VirtualSpace space2 = appSession.getVirtualizedVirtualSpace(originSpace, false);
                    if(space2 != null)
                    {
                        try
                        {
                            virtual = menu.virtualize(appSession, this, space2);
                            contextMenus.addVirtualInstance(appSession, this, space2, virtual, menu);
                        }
                        catch(PropException | CloneNotSupportedException e)
                        {
                            ILog.SEVERE(getClass(), "Failed virtualizing context menu " + menu.getReferencePropName(),
                                menu, space2, originSpace, e);
                        }
                    }
                    else
                        ILog.SEVERE(getClass(), "Context menu " + menu.getReferencePropName()
                                    + " refers to VirtualSpace " + originSpace.getReferencePropName()
                                    + ", but the VirtualSpace is not virtualized", menu, originSpace);
                }
            }
        }

        // The result is an empty string when no instance is available. Otherwise it is the
        // instance's reference name or its plain prop name, depending on returnReference.
        return virtual == null ? "" : returnReference ? virtual.getReferencePropName() : virtual.getPropName();
    }

    //#################
    //# Internationalization methods
    //#################

    @Override public LocaleInfo getLocale()
    { return env.getLocale(); }

    @Override public LocaleInfo setLocale(LocaleInfo locale)
    {
        try
        {
            // The environment returns the previous locale. A refresh is broadcast only when there
            // was none or the language code changed, so a change of region alone refreshes
            // nothing.
            LocaleInfo oldInfo = env.setLocale(locale);

            if(oldInfo == null || !oldInfo.getLanguageCode().equals(locale.getLanguageCode()))
            {
                // One LanguageCode refresh event is delivered to every virtualized VirtualSpace,
                // every context menu instance and every displayed panel. It then reaches the
                // client props, and a client update is posted.
                RefreshEvent event = new RefreshEvent(env, this, RefreshEvent.Type.LanguageCode);

                // Apply locale event to prop files
                for(VirtualizedItem<VirtualSpace> item : runtimeApp.getVirtualSpace().getVirtualizedItems())
                    item.virtualizedProperty.onEvent(event);

                for(VirtualizedItem<UIContextMenu> item : runtimeApp.getContextMenus().getVirtualizedItems())
                    item.virtualizedProperty.onEvent(event);

                for(UIPanelBase panel : getVirtualizedPanels())
                    panel.onEvent(event);

                ClientTransactionProcessor processor = clientEndPoint.getTransactionProcessor();
                processor.getClientProps().onEvent(event);
                processor.postClientUpdate();
            }

            return oldInfo;
        }
        catch(PropTypeException e)
        {
            ILog.SEVERE(getClass(), "Failed setLocale", "Locale = "+locale, e);
            // On a property type error the requested locale is returned instead of the previous
            // one.
            return  locale;
        }
    }

    /**
     * Catalog texts use this client's language, not the app session's.
     */
    @Override public KString getLocaleKString(String catalog, boolean failOnEmptyTranslation)
    { return appSession.getLocaleKStringForLanguage(catalog, failOnEmptyTranslation, env.getLanguageCode()); }

    //#################
    //# Message boxes
    //#################

    private MessageBox activeMessageBox;
    /**
     * Message boxes are shown one at a time. The pending list holds queued boxes including the
     * active one, and every change to it and to activeMessageBox happens under the list's monitor.
     */
    private int messageBoxCounter;
    private final ArrayList<MessageBox> pendingMessageBoxes = new ArrayList<>();

    /**
     * Only the per-client copy created from the given app-session box is removed. If it was the
     * active one, it is also detached from its parent, and the next queued box is shown.
     */
    void removeAppMessageBox(MessageBox appMessageBox)
    {
        MessageBox messageBox = null;

        synchronized(pendingMessageBoxes)
        {
            for(MessageBox mb : pendingMessageBoxes)
            {
                if(mb.getAppSessionMessageBox() != appMessageBox)
                    continue;

                // Removing inside the for-each is safe only because the loop breaks right after
                // the removal.
                pendingMessageBoxes.remove(mb);

                if(activeMessageBox == mb)
                {
                    messageBox = mb;
                    activeMessageBox = null;
                }
                break;
            }
        }

        if(messageBox != null)
        {
            PropCnr parent = messageBox.getParent();
            if(parent != null)
            {
                try
                { parent.removeProp(messageBox); }
                catch(PropException e)
                { ILog.SEVERE(getClass(), "Failed removing message box", e); }
            }
        }
        showNextMessageBox();
    }

    @Override public void messageBox(IMessageBoxReply reply, IMessageBox.Icon icon, KString title, KString message, KString... buttons)
    {
        // The reply closes the box first, then posts the user's reply to the client worker. The
        // reply is skipped when the session has been disposed by then, and a throwing reply is
        // logged.
        MessageBox messageBox = new MessageBox();
        messageBox.messageBox((buttonIndex) ->
        {
            closeMessageBox(messageBox);

            if(reply != null)
            {
                clientWorker.post(() ->
                {
                    if(!isDisposed())
                        try
                        { reply.onMessageBoxReply(buttonIndex); }
                        catch(Throwable t)
                        { ILog.SEVERE(ClientSessionGyro.class, "Failed invoking onMessageBoxReply", t); }
                });
            }
        }, icon, title, message, buttons);

        synchronized(pendingMessageBoxes)
        {
            pendingMessageBoxes.add(messageBox);
        }
        showNextMessageBox();
    }

    private void closeMessageBox(MessageBox mb)
    {
        // A box that was never added to the environment has no atom, so removal is attempted only
        // for boxes that were shown.
        if(mb.getPropAtom() != null)
            env.removeProp2(mb);

        MessageBox disposedBox = null;

        synchronized(pendingMessageBoxes)
        {
            pendingMessageBoxes.remove(mb);

            // Besides the closed box, an active box that has been disposed meanwhile is also
            // dropped, so it does not block the queue.
            if(activeMessageBox == mb)
                activeMessageBox = null;
            else if(activeMessageBox != null && activeMessageBox.isDisposed())
            {
                disposedBox = activeMessageBox;
                pendingMessageBoxes.remove(activeMessageBox);
                activeMessageBox = null;
            }
        }

        if(disposedBox != null && disposedBox.getPropAtom() != null)
            try
            { env.removeProp(disposedBox); }
            catch(PropException e)
            { ILog.SEVERE(getClass(), "Failed removing message box", e); }

        showNextMessageBox();
    }

    void enqueueMessageBox(MessageBox messageBox)
    {
        // A clone with its listeners is queued rather than the given box, so several clients can
        // show the same app-session box independently.
        messageBox = messageBox.cloneWithListeners();
        MessageBox finalMessageBox = messageBox;
        // Each reply closes this clone, which frees the slot for the next queued box.
        messageBox.addReplyListener(buttonIndex -> closeMessageBox(finalMessageBox));

        synchronized(pendingMessageBoxes)
        {
            pendingMessageBoxes.add(messageBox);
        }
        showNextMessageBox();
    }

    private void showNextMessageBox()
    {
        MessageBox activeBox = null;

        synchronized(pendingMessageBoxes)
        {
            // While an active box is still live, nothing else is shown. A disposed active box is
            // dropped and the queue moves on.
            if(activeMessageBox != null)
            {
                if(activeMessageBox.isDisposed())
                {
                    pendingMessageBoxes.remove(activeMessageBox);
                    activeMessageBox = null;
                }
                else
                    return;
            }

            if(pendingMessageBoxes.isEmpty())
                return;

            activeMessageBox = activeBox = pendingMessageBoxes.get(0);

            try
            {
                // The counter cycles through 1 to 15 and then 0, because it is masked to four
                // bits. For example, 15 + 1 = 16 becomes 0, so box names repeat every 16 boxes.
                messageBoxCounter = (messageBoxCounter + 1) & 0xf;
                activeBox.renameProp2(Atom.get("mb" + messageBoxCounter));
                env.addProp(activeBox);
            }
            catch(PropException e)
            {
                // A box that cannot be added is removed from the queue, so it does not block later
                // boxes.
                ILog.SEVERE(getClass(), "Failed adding message box", e);
                pendingMessageBoxes.remove(activeBox);
                activeMessageBox = null;
                return;
            }
        }

        // show() is called outside the monitor, after the box has been added to the environment.
        activeBox.show();
    }

    //##################
    //# Toaster messages
    //##################

    @Override public void toast(KString text, IToaster.Position position, IToaster.Direction direction, IToaster.Type type, int duration)
    {
        // Missing options get defaults: bottom center, upward, message type. A duration outside 0
        // to 10000 ms becomes 2000, so -5 or 15000 both become 2000.
        if(position == null)
            position = IToaster.Position.BOTTOM_CENTER;
        if(direction == null)
            direction = IToaster.Direction.UP;
        if(type == null)
            type = IToaster.Type.MESSAGE;
        if(duration < 0 || duration > 10000)
            duration = 2000;

        Toaster toaster;
        // Both the root parent and the environment are locked, so the unique atom is still free
        // when the toaster is added under it.
        synchronized(env.getRootParent())
        {
            synchronized(env)
            {
                toaster = new Toaster(env.createUniqueAtom("toast"));
                toaster.toast(text, position, direction, type, duration);
                env.addProp2(toaster);
            }
        }
        // The remote event is triggered after the locks are released.
        toaster.triggerRemoteEvent(1);
    }

    //###########################
    //# Screen size and rotation
    //###########################

    @Override
    public int getScreenWidth()
    { return env.getScreenWidth(); }

    @Override
    public int getScreenHeight()
    { return env.getScreenHeight(); }

    @Override public Size getScreenSize()
    { return env.getScreenSize(); }

    @Override public boolean addScreenSizeListener(IScreenSizeListener listener)
    { return env.addScreenSizeListener(listener); }

    @Override public boolean removeScreenSizeListener(IScreenSizeListener listener)
    { return env.removeScreenSizeListener(listener); }

    /**
     * Set by the screen-size listener registered in the constructor and cleared by runSync, always
     * under the instance monitor.
     */
    private boolean screenSizeChanged;

    @Override public boolean isScreenOrientationLockSupported()
    { return env.isScreenOrientationLockSupported(); }

    @Override public boolean addScreenOrientationListener(IScreenOrientationListener listener)
    { return env.addScreenOrientationListener(listener); }

    @Override public boolean removeScreenOrientationListener(IScreenOrientationListener listener)
    { return env.removeScreenOrientationListener(listener); }

    @Override public ScreenOrientation getScreenOrientation()
    { return env.getScreenOrientation(); }

    @Override public boolean setScreenOrientation(ScreenOrientation orientation)
    { return env.setScreenOrientation(orientation); }

    @Override public boolean unlockScreenOrientation()
    { return env.unlockScreenOrientation(); }

    //###################
    //# Remote interfacing
    //###################

    private final IRemoteSessionControlListener remoteListener = new IRemoteSessionControlListener()
    {
        // A closed remote browser window is reported to the app session, not handled per client.
        @Override public void onRemoteBrowserWindowClosed()
        { appSession.onRemoteBrowserWindowClosed(); }
    };

    @Override
    public void sendStat(String url, DeviceParameter... parameters)
    { remoteSessionControl.sendStat(url, parameters); }

    /**
     * Saving and reading device parameters pass the server security manager to the remote control.
     */
    @Override
    public boolean saveDeviceParameters(DeviceParameter... parameters)
    { return remoteSessionControl.saveDeviceParameters(ServerSecurityManager.getInstance(), parameters); }

    @Override
    public boolean getDeviceParameters(DeviceParameter... parameters)
    { return remoteSessionControl.getDeviceParameters(ServerSecurityManager.getInstance(), parameters); }

    @Override
    public boolean triggerRemoteOpenWindow(String location, String fieldID, WindowOptions options, IWindowCloseListener listener)
    { return remoteSessionControl.triggerRemoteOpenWindow(location, fieldID, options, listener); }

    @Override public boolean triggerRemoteCloseWindow(boolean fromWindow)
    { return remoteSessionControl.triggerRemoteCloseWindow(fromWindow); }

    @Override public void restartRemoteClient()
    { clientEndPoint.getTransactionProcessor().restartRemoteClient(); }

    //################################
    //# All image data cache
    //################################

    private final HashMap<String, RuntimeImageDefinition> imageCache = new HashMap<>();

    @Override public RuntimeImageDefinition getImage(String name)
    {
        synchronized(imageCache)
        { return imageCache.get(name); }
    }

    @Override public boolean setImage(RuntimeImageDefinition image)
    {
        RuntimeImageDefinition old;
        synchronized(imageCache)
        { old = imageCache.put(image.name, image); }
        // Returns true unless the very same definition object was already stored under its name;
        // the first store of a name also returns true.
        return old != image;
    }

    @Override public boolean removeImage(String name)
    {
        RuntimeImageDefinition definition;
        synchronized(imageCache)
        { definition = imageCache.remove(name); }
        // Returns true only when a definition was stored under the name.
        return definition != null;
    }

    @Override public void clearImageCache()
    {
        // Also called from dispose(), so a disposed session keeps no image definitions.
        synchronized(imageCache)
        { imageCache.clear(); }
    }

    //###################
    //# Locations service
    //###################

    private final ILocationService locationService;

    @Override
    public ILocationService getLocationService()
    { return locationService; }

    private void storeLocation(DeviceLocation location)
    {
        // Locations are recorded only for an authenticated user that is not undefined, and only
        // when a locations manager instance exists. Otherwise the update is discarded.
        AuthenticatedUser user = appSession.getAuthenticatedUser();
        if(user != null && !user.isUndefined())
        {
            LocationsManager mgr = LocationsManager.getInstance();
            if(mgr != null)
                mgr.addLocation(user, location);
        }
    }
}
