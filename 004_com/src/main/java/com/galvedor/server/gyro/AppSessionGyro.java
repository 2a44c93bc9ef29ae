package com.galvedor.server.gyro;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.comm.oauth.IOAuthCallbackProvider;
import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.FocusVetoException;
import com.galvedor.gyro.IAppSessionDisposeListener;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionConnectionListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.gyro.ILockState;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.gyro.IMessageBoxReply;
import com.galvedor.gyro.IToaster;
import com.galvedor.gyro.history.IAppHistory;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.ModuleApp;
import com.galvedor.server.Messages;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PreloadClientCacheResource;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.ui.MessageBox;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.WorkerThread;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.IVirtualizedReferenceLookup;
import com.galvedor.server.app.IVirtualsContainer;
import com.galvedor.server.app.VirtualizedItem;
import com.galvedor.server.app.VirtualsContainer;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.client.ClientEndPoint;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gyro running on the server for one application session of a user: it holds the virtualized
 * VirtualSpaces and their focus engine, the history, the private data, the locale, the UI locks, the
 * application message boxes and toasts, and the client session gyros of the clients connected to it.
 */
public class AppSessionGyro implements IAppSessionGyro, IGyroFocusEngineOwner, IFocusEngineProvider, IVirtualizedReferenceLookup {

  /**
   * Timer disposing of the application sessions left without client sessions.
   */
  private static final Timer timeoutTimer = new Timer("AppSessionTimeouts", true);

  private final ServerShell server;
  private final AppFactory appFactory;
  private final SessionInfo appSessionInfo;
  private final SessionUserIdentifier sessionUserIdentifier;
  private final AuthenticatedUser authenticatedUser;
  private final long creationTime = System.currentTimeMillis();
  private final VirtualThreadGroup appThreadGroup;
  private final ServerVirtualSpaceFocusEngine vsFocusEngine;
  private final VirtualsContainer<VirtualSpace> virtualSpaces;
  private final AppHistoryImpl appHistory;

  private final ArrayList<ClientSessionGyro> clientSessions = new ArrayList<>();
  private ClientSessionGyro[] clientSessionsCache;
  private EnvProps environment;
  private LocaleInfo locale;
  private IAppSessionFocusProvider focusProvider;
  private boolean initialized, disposed;
  private TimerTask timeoutTask;

  private Worker appWorker;
  private WorkerThread appWorkerThread;

  private GenericListener<IAppSessionDisposeListener> disposeListeners;
  private GenericListener<IClientSessionConnectionListener> connectionListeners;

  private final Map<String, Object> privateStorage = new ConcurrentHashMap<>();
  private final HashMap<String, RuntimeImageDefinition> imageCache = new HashMap<>();

  /**
   * Application message boxes not answered yet, guarded by itself.
   */
  private final ArrayList<AppMessageBox> appMessageBoxes = new ArrayList<>();

  /**
   * OAuth authentication displays in use, guarded by itself.
   */
  private final ArrayList<OAuthCallbackDisplay> authenticationDisplays = new ArrayList<>();

  /**
   * UI lock state, guarded by uiLock.
   */
  private final Object uiLock = new Object();
  private int uiLockCount;
  private KString lockMessage;
  private int lockDelay = -2, lockProgress = -1;

  /**
   * Returns the application session gyro of the current thread.
   *
   * @return The application session, or <code>null</code> if the thread runs outside an application session.
   */
  public static AppSessionGyro getSessionInstance() {
    return getSessionInstance(SessionInfo.getSessionInfo());
  }

  /**
   * Returns the application session gyro of a session: the application session itself or one of its
   * client sessions.
   *
   * @param info The session, or <code>null</code>.
   * @return The application session, or <code>null</code> if the session has none.
   */
  public static AppSessionGyro getSessionInstance(SessionInfo info) {
    if (info == null) {
      return null;
    }
    AppSessionGyro appSession = info.getPrivateData(STORAGE_NAME, AppSessionGyro.class);
    if (appSession == null) {
      ClientSessionGyro clientSession = ClientSessionGyro.getSessionInstance(info);
      if (clientSession != null) {
        appSession = clientSession.getAppSessionGyro();
      }
    }
    return appSession;
  }

  /**
   * Creates the application session of a user.
   *
   * @param server The server.
   * @param appFactory The application.
   * @param appSessionInfo The session information of the application session.
   * @param sessionUserIdentifier The user and the ID of this session among the sessions of the user.
   * @param authenticatedUser The authenticated user, or <code>null</code>.
   */
  public AppSessionGyro(ServerShell server, AppFactory appFactory, SessionInfo appSessionInfo,
      SessionUserIdentifier sessionUserIdentifier, AuthenticatedUser authenticatedUser) {
    this.server = server;
    this.appFactory = appFactory;
    this.appSessionInfo = appSessionInfo;
    this.sessionUserIdentifier = sessionUserIdentifier;
    this.authenticatedUser = authenticatedUser;

    appSessionInfo.setPrivateData(STORAGE_NAME, this);
    appThreadGroup = new VirtualThreadGroup(ThreadGroupType.APP_SESSION, "iiziApp-Session-" + appFactory.getAppID(),
        appSessionInfo, appFactory.getCommonClassLoader());
    appThreadGroup.setMaximumThreadPriority(7);

    appHistory = new AppHistoryImpl(this);
    vsFocusEngine = new ServerVirtualSpaceFocusEngine(this);
    virtualSpaces = new VirtualsContainer<>("vs", Atom.VIRTUALSPACE, VirtualSpace.class, appFactory.createPropMgr(server),
        this, appFactory, true);
    vsFocusEngine.setVirtualsContainer(virtualSpaces);

    appFactory.onApplicationSessionStarted(this);
    ILog.INFO(getClass(), "Application session created", "App ID = " + appFactory.getAppID(), "User = " + sessionUserIdentifier);
  }

  //##########################
  //# Session
  //##########################

  /**
   * Returns the server.
   */
  public ServerShell getServer() {
    return server;
  }

  /**
   * Returns the application.
   */
  public AppFactory getAppFactory() {
    return appFactory;
  }

  /**
   * Returns the ID of the application.
   */
  public String getAppID() {
    return appFactory.getAppID();
  }

  /**
   * Returns the root property container of the application.
   */
  public AppPropCnr getAppPropCnr() {
    return appFactory.getAppRoot();
  }

  /**
   * Returns the server configuration environment of the application.
   *
   * @return The environment, or <code>null</code> if not found.
   */
  public ServerConfigEnvProps getServerConfigurationEnvironment() {
    return appFactory.getServerConfigEnvProps();
  }

  /**
   * Returns the session information of this application session.
   */
  public SessionInfo getAppSessionInfo() {
    return appSessionInfo;
  }

  /**
   * Returns the user and the ID of this session among the sessions of the user.
   */
  public SessionUserIdentifier getSessionUserIdentifier() {
    return sessionUserIdentifier;
  }

  /**
   * Returns the authenticated user of this session, or <code>null</code>.
   */
  public AuthenticatedUser getAuthenticatedUser() {
    return authenticatedUser;
  }

  /**
   * Returns the creation time of this session in milliseconds.
   */
  public long getCreationTime() {
    return creationTime;
  }

  @Override
  public VirtualThreadGroup getAppThreadGroup() {
    return appThreadGroup;
  }

  @Override
  public Worker getAppWorker() {
    synchronized (this) {
      if (disposed) {
        throw new IllegalStateException("Application session is disposed of");
      }
      if (appWorker != null) {
        return appWorker;
      }
      try {
        appWorker = new Worker(appSessionInfo);
      } catch (IOException e) {
        throw new UncheckedIOException("Failed creating the application session worker", e);
      }
      appSessionInfo.setWorker(appWorker);
      appWorkerThread = new WorkerThread(appWorker, this::dispose);
    }
    appThreadGroup.startThread(appWorkerThread, "<app-worker>", 6);
    return appWorker;
  }

  @Override
  public IAppHistory getAppHistory() {
    return appHistory;
  }

  @Override
  public Map<String, Object> getPrivateStorageMap() {
    return privateStorage;
  }

  @Override
  public synchronized boolean isDisposed() {
    return disposed;
  }

  @Override
  public synchronized boolean addDisposeListener(IAppSessionDisposeListener listener) {
    if (disposeListeners == null) {
      disposeListeners = new GenericListener<>(IAppSessionDisposeListener.class);
    }
    return disposeListeners.addListener(listener);
  }

  @Override
  public synchronized boolean removeDisposeListener(IAppSessionDisposeListener listener) {
    return disposeListeners != null ? disposeListeners.removeListener(listener) : false;
  }

  /**
   * Adds a listener notified when client sessions connect to or are disposed of from this session.
   */
  public synchronized void addClientConnectionListener(IClientSessionConnectionListener listener) {
    if (connectionListeners == null) {
      connectionListeners = new GenericListener<>(IClientSessionConnectionListener.class);
    }
    connectionListeners.addListener(listener);
  }

  /**
   * Disposes of this application session: its client sessions, its virtualized VirtualSpaces and its worker.
   */
  public void dispose() {
    ClientSessionGyro[] clients;
    Worker worker;
    synchronized (this) {
      if (disposed) {
        return;
      }
      disposed = true;
      if (timeoutTask != null) {
        timeoutTask.cancel();
        timeoutTask = null;
      }
      clients = clientSessions.toArray(new ClientSessionGyro[clientSessions.size()]);
      worker = appWorker;
    }

    ILog.INFO(getClass(), "Application session disposed of", "App ID = " + getAppID(), "User = " + sessionUserIdentifier);

    for (ClientSessionGyro clientSession : clients) {
      try {
        clientSession.dispose();
      } catch (Throwable t) {
        ILog.SEVERE(getClass(), "Failed disposing of client session", t);
      }
    }

    vsFocusEngine.dispose();
    virtualSpaces.dispose();

    GenericListener<IAppSessionDisposeListener> listeners = disposeListeners;
    if (listeners != null) {
      listeners.forEach(listener -> {
        try {
          listener.onDispose(this);
        } catch (Throwable t) {
          ILog.SEVERE(getClass(), "Failed invoking application session dispose listener", t);
        }
      });
    }

    synchronized (appMessageBoxes) {
      appMessageBoxes.clear();
    }
    synchronized (authenticationDisplays) {
      authenticationDisplays.clear();
    }
    clearImageCache();

    appFactory.onApplicationSessionStopped(this);

    if (worker != null) {
      worker.dispose();
    }
    appSessionInfo.dispose();
  }

  //##########################
  //# Client sessions
  //##########################

  /**
   * Creates the client session gyro of a newly connected client.
   *
   * @param endPoint The end point of the client.
   * @param worker The worker of the client session.
   * @param env The environment properties of the client.
   * @return The client session gyro, or <code>null</code> if this session is disposed of or has its maximum
   *         number of client sessions.
   */
  public ClientSessionGyro createClientSessionGyro(ClientEndPoint endPoint, Worker worker, EnvProps env) {
    ServerConfigEnvProps configEnv = appFactory.getServerConfigEnvProps();
    int maxClients = configEnv != null ? configEnv.getMaxClientsPerAppSession() : 0;
    synchronized (this) {
      if (disposed) {
        return null;
      }
      if (maxClients > 0 && clientSessions.size() >= maxClients) {
        ILog.WARNING(getClass(), "Maximum number of client sessions per application session reached: " + maxClients,
            "App ID = " + getAppID(), "User = " + sessionUserIdentifier);
        return null;
      }
      if (timeoutTask != null) {
        timeoutTask.cancel();
        timeoutTask = null;
      }
    }

    ClientSessionGyro clientSession = new ClientSessionGyro(endPoint, this, worker, env);
    SessionInfo clientInfo = endPoint.getSessionInfo();
    clientInfo.setPrivateData(IClientSessionGyro.STORAGE_NAME, clientSession);
    clientInfo.setPrivateData(STORAGE_NAME, this);

    synchronized (this) {
      if (!disposed) {
        clientSessions.add(clientSession);
        clientSessionsCache = null;
        if (environment == null) {
          environment = env;
        }
        return clientSession;
      }
    }
    clientSession.dispose();
    return null;
  }

  /**
   * Initializes this application session for a new client session: on the first client, the initial
   * VirtualSpace of the application is virtualized and focused; then the client is synchronized with the
   * VirtualSpace focus.
   *
   * @param env The environment properties of the client.
   * @param clientSession The client session.
   * @return False if the client device is not supported or the application cannot start.
   */
  public boolean initialize(EnvProps env, ClientSessionGyro clientSession) {
    if (isDisposed() || clientSession.isDisposed()) {
      return false;
    }

    ModuleProjectSettings settings = appFactory.getModuleSettings();
    ModuleApp moduleApp = settings != null ? settings.getModuleApp() : null;
    if (moduleApp == null) {
      ILog.SEVERE(getClass(), "Application " + getAppID() + " has no module application definition");
      return false;
    }
    if (!moduleApp.isSelectorSelected(env)) {
      ILog.WARNING(getClass(), "Client device is not supported by application " + getAppID(), env.getClientEnv());
      return false;
    }

    // The application's code runs in the application worker: it may wait for a reply of the client, which the
    // client worker processes meanwhile
    getAppWorker().post(() -> {
      if (!startClientSession(moduleApp, clientSession)) {
        clientSession.getClientEndPoint().getTransactionProcessor().closeClient(Messages.ClientUnsupportedDevice.asString(clientSession));
      }
    });
    return true;
  }

  /**
   * Starts a client session in the application worker: on the first client, virtualizes and focuses the initial
   * VirtualSpace, then synchronizes the client with the VirtualSpace focus.
   *
   * @return False if the application cannot start.
   */
  private boolean startClientSession(ModuleApp moduleApp, ClientSessionGyro clientSession) {
    if (isDisposed() || clientSession.isDisposed()) {
      return true;
    }
    List<PreloadClientCacheResource> resources = appFactory.getPreloadClientCacheResources(clientSession);
    if (!resources.isEmpty()) {
      clientSession.sendPreloadedResources(resources);
    }

    boolean first;
    synchronized (this) {
      first = !initialized;
      initialized = true;
    }

    if (first) {
      focusProvider = moduleApp.getAppSessionFocusProvider();

      VSComponent initialComponent = moduleApp.getInitialVSComponent();
      if (initialComponent == null) {
        ILog.SEVERE(getClass(), "Application " + getAppID() + " has no initial VirtualSpace component");
        return false;
      }
      VirtualSpace virtualSpace = initialComponent.getVirtualSpace();
      if (virtualSpace == null || getVirtualizedVirtualSpace(virtualSpace, false) == null) {
        ILog.SEVERE(getClass(), "Failed virtualizing the initial VirtualSpace of application " + getAppID(), initialComponent);
        return false;
      }
      String error = requestVSFocus(initialComponent, null, true);
      if (error != null) {
        ILog.WARNING(getClass(), "Failed setting the initial VirtualSpace focus: " + error, initialComponent);
      }
    }

    AppMessageBox[] pending;
    synchronized (appMessageBoxes) {
      pending = appMessageBoxes.toArray(new AppMessageBox[appMessageBoxes.size()]);
    }
    for (AppMessageBox messageBox : pending) {
      messageBox.show(clientSession);
    }

    GenericListener<IClientSessionConnectionListener> listeners = connectionListeners;
    if (listeners != null) {
      listeners.forEach(listener -> {
        try {
          listener.onClientConnection(this, clientSession);
        } catch (Throwable t) {
          ILog.SEVERE(getClass(), "Failed invoking client connection listener", t);
        }
      });
    }

    clientSession.markFocusFromVS(false, true);

    KString message;
    int delay, progress;
    synchronized (uiLock) {
      message = lockMessage;
      delay = lockDelay;
      progress = lockProgress;
      if (uiLockCount == 0) {
        delay = Integer.MIN_VALUE;
      }
    }
    if (delay == Integer.MIN_VALUE) {
      clientSession.setReady();
    }
    else {
      clientSession.setBusy(message, delay, progress);
    }
    return true;
  }

  /**
   * Removes a disposed client session. The application session is disposed of after the application
   * time-out when no client session is left.
   *
   * @param clientSession The disposed client session.
   */
  public void removeClientSession(ClientSessionGyro clientSession) {
    boolean removed, last;
    synchronized (this) {
      removed = clientSessions.remove(clientSession);
      if (removed) {
        clientSessionsCache = null;
        if (environment == clientSession.getEnvironment()) {
          environment = clientSessions.isEmpty() ? environment : clientSessions.get(0).getEnvironment();
        }
      }
      last = removed && !disposed && clientSessions.isEmpty();
    }
    if (!removed) {
      return;
    }

    appHistory.clearClientSession(clientSession);

    AppMessageBox[] pending;
    synchronized (appMessageBoxes) {
      pending = appMessageBoxes.toArray(new AppMessageBox[appMessageBoxes.size()]);
    }
    for (AppMessageBox messageBox : pending) {
      messageBox.forget(clientSession);
    }

    GenericListener<IClientSessionConnectionListener> listeners = connectionListeners;
    if (listeners != null) {
      listeners.forEach(listener -> {
        try {
          listener.onClientDisposed(this, clientSession);
        } catch (Throwable t) {
          ILog.SEVERE(getClass(), "Failed invoking client connection listener", t);
        }
      });
    }

    if (last) {
      scheduleTimeout();
    }
  }

  /**
   * Disposes of this session after the application time-out, unless a client session connects meanwhile.
   */
  private void scheduleTimeout() {
    ServerConfigEnvProps configEnv = appFactory.getServerConfigEnvProps();
    long timeout = configEnv != null ? configEnv.getAppTimeout() : 0L;
    if (timeout < 0L) {
      return; // No time-out
    }
    if (timeout == 0L) {
      dispose();
      return;
    }
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        synchronized (AppSessionGyro.this) {
          if (timeoutTask != this || !clientSessions.isEmpty()) {
            return;
          }
          timeoutTask = null;
        }
        ILog.INFO(AppSessionGyro.class, "Application session time-out reached", "App ID = " + getAppID(), "User = " + sessionUserIdentifier);
        dispose();
      }
    };
    synchronized (this) {
      if (disposed || !clientSessions.isEmpty()) {
        return;
      }
      if (timeoutTask != null) {
        timeoutTask.cancel();
      }
      timeoutTask = task;
    }
    timeoutTimer.schedule(task, timeout);
  }

  @Override
  public ClientSessionGyro[] getClientSessionGyros() {
    synchronized (this) {
      ClientSessionGyro[] cache = clientSessionsCache;
      if (cache == null) {
        clientSessionsCache = cache = clientSessions.toArray(new ClientSessionGyro[clientSessions.size()]);
      }
      return cache;
    }
  }

  /**
   * Returns the number of client sessions connected to this session.
   */
  public synchronized int getClientSessionsCount() {
    return clientSessions.size();
  }

  @Override
  public synchronized EnvProps getEnvironment() {
    return environment;
  }

  /**
   * Called when a window opened in a client by the remote session control was closed in the client:
   * pending authentications whose window was closed are cancelled.
   */
  public void onRemoteBrowserWindowClosed() {
    OAuthCallbackDisplay[] displays;
    synchronized (authenticationDisplays) {
      displays = authenticationDisplays.toArray(new OAuthCallbackDisplay[authenticationDisplays.size()]);
    }
    for (OAuthCallbackDisplay display : displays) {
      display.onWindowClosed();
    }
  }

  //##########################
  //# Locale
  //##########################

  @Override
  public LocaleInfo getLocale() {
    LocaleInfo info = locale;
    if (info != null) {
      return info;
    }
    EnvProps env = getEnvironment();
    info = env != null ? env.getLocale() : null;
    return info != null ? info : LocaleInfo.DEFAULT_LOCALEINFO;
  }

  public void setLocale(LocaleInfo locale) {
    if (locale == null) {
      throw new NullPointerException("locale is null");
    }
    this.locale = locale;
    for (ClientSessionGyro clientSession : getClientSessionGyros()) {
      clientSession.setLocale(locale);
    }
  }

  /**
   * Returns the language code of this session.
   */
  public String getLanguageCode() {
    return getLocale().getLanguageCode();
  }

  private final IKStringInfoProvider kstringInfoProvider = new IKStringInfoProvider() {
    @Override
    public String getHTTPServer() {
      return appFactory.getHTTPServer();
    }

    @Override
    public String getResourcePrefix() {
      return appFactory.getResourcePrefix();
    }

    @Override
    public String getTargetLanguageCode() {
      return getLanguageCode();
    }
  };

  @Override
  public IKStringInfoProvider getKStringInfoProvider() {
    return kstringInfoProvider;
  }

  @Override
  public IKStringInfoProvider getAppKStringInfoProvider() {
    return appFactory;
  }

  @Override
  public KString getLocaleKString(String id, boolean failOnEmptyTranslation) {
    return getLocaleKStringForLanguage(id, failOnEmptyTranslation, getLanguageCode());
  }

  /**
   * Gets the translation of a locale text of the application (its default text table) into a language.
   *
   * @param id The ID of the text.
   * @param failOnEmptyTranslation True to get <code>null</code> (instead of an empty KString) when the
   *        translation is empty.
   * @param languageCode The language code, or <code>null</code> for the default language.
   * @return The translated text, <code>null</code> if there is no translation.
   */
  public KString getLocaleKStringForLanguage(String id, boolean failOnEmptyTranslation, String languageCode) {
    ModuleProjectSettings settings = appFactory.getModuleSettings();
    TextTable textTable = settings != null ? settings.getModuleApp().getTextTable() : null;
    if (textTable == null) {
      return null;
    }
    KStringProp prop = languageCode != null ? textTable.getKStringProp(id, languageCode) : textTable.getKStringProp(id);
    KString text = prop != null ? prop.getKString() : null;
    if (text == null || (failOnEmptyTranslation && text.isEmpty())) {
      return null;
    }
    return text;
  }

  //##########################
  //# VirtualSpaces and focus
  //##########################

  /**
   * Returns the container of the VirtualSpaces virtualized for this session.
   */
  public IVirtualsContainer<VirtualSpace> getVirtualSpaceVirtualsContainer() {
    return virtualSpaces;
  }

  /**
   * Returns the VirtualSpace focus engine.
   */
  ServerVirtualSpaceFocusEngine getVSFocusEngine() {
    return vsFocusEngine;
  }

  /**
   * Returns the custom provider of the UI focus configured by the application, or <code>null</code>.
   */
  public IAppSessionFocusProvider getFocusProvider() {
    return focusProvider;
  }

  @Override
  public IFocusEngine getFocusEngine(IFocusComp component) {
    return component instanceof IVSComponent ? vsFocusEngine : null;
  }

  @Override
  public GProp<?> getVirtualizedPropFromReference(String reference) {
    return virtualSpaces.getVirtualizedPropFromReference(reference);
  }

  /**
   * Returns the focused VS component, or the last focused VirtualSpace if no component has the focus.
   *
   * @return The component, or <code>null</code> if nothing has been focused yet.
   */
  public IVSComponent getCurrentFocus() {
    return vsFocusEngine.getCurrentFocusFallback();
  }

  @Override
  public VirtualSpace getVirtualizedVirtualSpace(VirtualSpace virtualSpace, boolean deferredRendering) {
    if (virtualSpace.isPropVirtualized()) {
      if (virtualSpace.getAppSessionGyro() == this) {
        return virtualSpace;
      }
      virtualSpace = virtualSpace.getNonVirtualized();
    }
    VirtualSpace virtualized = findVirtualizedVirtualSpace(virtualSpace);
    if (virtualized != null || isDisposed()) {
      return virtualized;
    }
    if (deferredRendering) {
      VirtualSpace original = virtualSpace;
      getAppWorker().post(() -> virtualizeVirtualSpace(original));
      return null;
    }
    return virtualizeVirtualSpace(virtualSpace);
  }

  private VirtualSpace findVirtualizedVirtualSpace(VirtualSpace original) {
    for (VirtualizedItem<VirtualSpace> item : virtualSpaces.getVirtualizedItems()) {
      if (item.originalProperty == original && !item.virtualizedProperty.isDisposed()) {
        return item.virtualizedProperty;
      }
    }
    return null;
  }

  /**
   * Virtualizes a VirtualSpace for this session, invoking its creation methods.
   */
  private VirtualSpace virtualizeVirtualSpace(VirtualSpace original) {
    synchronized (virtualSpaces.getLockObject()) {
      VirtualSpace virtualized = findVirtualizedVirtualSpace(original);
      if (virtualized != null || isDisposed()) {
        return virtualized;
      }
      virtualized = original.virtualize(this);
      virtualSpaces.addVirtualInstance(this, null, virtualized, virtualized, original);
      return virtualized;
    }
  }

  /**
   * Returns the VS component virtualized for this session matching a VS component.
   *
   * @param component The VS component, virtualized or not.
   * @return The virtualized component, or <code>null</code> if its VirtualSpace is not virtualized or it is
   *         not found.
   */
  public IVSComponent getVirtualizedVSComponent(IVSComponent component) {
    if (component == null) {
      return null;
    }
    PropCnr prop = (PropCnr) component;
    if (prop.isPropVirtualized()) {
      VirtualSpace virtualSpace = component.getVirtualSpace();
      return !prop.isDisposed() && virtualSpace != null && virtualSpace.getAppSessionGyro() == this ? component : null;
    }
    VirtualizedItem<VirtualSpace> item = virtualSpaces.getVirtualContainerFromProp(prop);
    if (item == null || item.virtualizedProperty.isDisposed()) {
      return null;
    }
    if (item.originalProperty == prop) {
      return item.virtualizedProperty;
    }
    PropCnr virtualChild = item.getVirtualChild(prop);
    return virtualChild instanceof IVSComponent ? (IVSComponent) virtualChild : null;
  }

  /**
   * Requests the VirtualSpace focus for a VS component of this session.
   *
   * @param component The VS component, virtualized or not.
   * @param requester The property requesting it, or <code>null</code>.
   * @param systemEvent True if the request is induced by the system.
   * @return <code>null</code> on success, otherwise the reason of the failure.
   */
  public String requestVSFocus(IVSComponent component, IGProp<?> requester, boolean systemEvent) {
    if (isDisposed()) {
      return "Application session is disposed of";
    }
    IVSComponent virtualized = getVirtualizedVSComponent(component);
    if (virtualized == null) {
      return "VS component is not virtualized in the application session: " + (component != null ? component.getReferencePropName() : null);
    }
    return vsFocusEngine.requestFocus(virtualized, requester, systemEvent, null);
  }

  @Override
  public String setVirtualizeSupportFocus(IVSComponent component, IGProp<?> requester) {
    if (isDisposed()) {
      return "Application session is disposed of";
    }
    VirtualSpace virtualSpace = component.getVirtualSpace();
    if (virtualSpace == null) {
      return "VirtualSpace of the VS component is not found: " + component.getReferencePropName();
    }
    if (getVirtualizedVirtualSpace(virtualSpace, false) == null) {
      return "VirtualSpace could not be virtualized: " + virtualSpace.getReferencePropName();
    }
    return requestVSFocus(component, requester, false);
  }

  @Override
  public void onFocusVetoChange(FocusEvent event) throws FocusVetoException {
    if (isDisposed()) {
      throw new FocusVetoException((PropCnr) event.getFocus(), "Application session is disposed of");
    }
  }

  /**
   * Called when the VirtualSpace focus changed: the client sessions synchronize their panels with it.
   */
  @Override
  public void onFocusChanged(IFocusComp newFocus, IFocusComp oldFocus, IGProp<?> trigger, boolean systemEvent, boolean ownResponsibility) {
    IVSComponent component = newFocus instanceof IVSComponent ? (IVSComponent) newFocus : null;
    for (ClientSessionGyro clientSession : getClientSessionGyros()) {
      try {
        clientSession.onVSFocusChanged(component, false, trigger, false);
      } catch (Throwable t) {
        ILog.SEVERE(getClass(), "Failed notifying client session of VirtualSpace focus change", t);
      }
    }
  }

  //##########################
  //# UI locks
  //##########################

  public ILockState requestUILock() {
    if (isDisposed()) {
      throw new IllegalStateException("Application session is disposed of");
    }
    incrementUILock();
    return new ServerLockState(this);
  }

  @Override
  public boolean isUILocked() {
    synchronized (uiLock) {
      return uiLockCount > 0;
    }
  }

  /**
   * Increments the UI lock count: the client sessions are set busy when the first lock is taken.
   */
  public void incrementUILock() {
    KString message;
    int delay, progress;
    synchronized (uiLock) {
      if (uiLockCount++ > 0) {
        return;
      }
      message = lockMessage;
      delay = lockDelay;
      progress = lockProgress;
    }
    for (ClientSessionGyro clientSession : getClientSessionGyros()) {
      clientSession.setBusy(message, delay, progress);
    }
  }

  /**
   * Decrements the UI lock count: the client sessions are set ready when the last lock is released.
   */
  public void decrementUILock() {
    synchronized (uiLock) {
      if (uiLockCount == 0) {
        ILog.SEVERE(getClass(), "UI lock released more times than it was taken", new Exception("Stack trace"));
        return;
      }
      if (--uiLockCount > 0) {
        return;
      }
      lockMessage = null;
      lockDelay = -2;
      lockProgress = -1;
    }
    for (ClientSessionGyro clientSession : getClientSessionGyros()) {
      clientSession.setReady();
    }
  }

  @Override
  public void lockUI(KString message, int delay) {
    synchronized (uiLock) {
      uiLockCount++;
      lockMessage = message;
      lockDelay = delay;
      lockProgress = -1;
    }
    for (ClientSessionGyro clientSession : getClientSessionGyros()) {
      clientSession.setBusy(message, delay, -1);
    }
  }

  @Override
  public void unlockUI() {
    decrementUILock();
  }

  /**
   * Sets the message shown while the UI is locked.
   *
   * @return True if changed, false if not locked or unchanged.
   */
  public boolean setLockMessage(KString text) {
    int delay, progress;
    synchronized (uiLock) {
      delay = lockDelay;
      progress = lockProgress;
    }
    return setLockMessage(text, delay, progress);
  }

  /**
   * Sets the message shown while the UI is locked and its delay.
   *
   * @return True if changed, false if not locked or unchanged.
   */
  public boolean setLockMessage(KString text, int delay) {
    int progress;
    synchronized (uiLock) {
      progress = lockProgress;
    }
    return setLockMessage(text, delay, progress);
  }

  /**
   * Sets the message shown while the UI is locked, its delay and the progress.
   *
   * @return True if changed, false if not locked or unchanged.
   */
  public boolean setLockMessage(KString text, int delay, int progress) {
    if (delay < -2 || delay > 20000) {
      throw new IllegalArgumentException("Illegal delay (-2 to 20000): " + delay);
    }
    if (progress < -1 || progress > 100) {
      throw new IllegalArgumentException("Progress value must be -1 or 0-100");
    }
    synchronized (uiLock) {
      if (uiLockCount == 0) {
        return false;
      }
      if (delay == lockDelay && progress == lockProgress && (text != null ? text.equals(lockMessage) : lockMessage == null)) {
        return false;
      }
      lockMessage = text;
      lockDelay = delay;
      lockProgress = progress;
    }
    for (ClientSessionGyro clientSession : getClientSessionGyros()) {
      clientSession.setBusy(text, delay, progress);
    }
    return true;
  }

  /**
   * Sets the progress shown while the UI is locked.
   *
   * @return True if changed, false if not locked or unchanged.
   */
  public boolean setLockProgress(int progress) {
    KString text;
    int delay;
    synchronized (uiLock) {
      text = lockMessage;
      delay = lockDelay;
    }
    return setLockMessage(text, delay, progress);
  }

  //##########################
  //# Message boxes and toasts
  //##########################

  @Override
  public void messageBox(IMessageBoxReply reply, IMessageBox.Icon icon, KString title, KString message, KString... buttons) {
    AppMessageBox messageBox = new AppMessageBox(reply, icon, title, message, buttons);
    synchronized (appMessageBoxes) {
      appMessageBoxes.add(messageBox);
    }
    for (ClientSessionGyro clientSession : getClientSessionGyros()) {
      messageBox.show(clientSession);
    }
  }

  @Override
  public void messageBox(IMessageBoxReply reply, int icon, String title, String message, String... buttons) {
    KString[] buttonTexts = new KString[buttons.length];
    for (int i = buttons.length; --i >= 0;) {
      buttonTexts[i] = new PlainKString(buttons[i], false);
    }
    messageBox(reply, toIcon(icon), title != null ? new PlainKString(title, false) : null,
        new PlainKString(message, false), buttonTexts);
  }

  /**
   * Maps an icon number to the message box icon: 1 information, 2 question, 3 warning, 4 error, otherwise none.
   */
  private static IMessageBox.Icon toIcon(int icon) {
    switch (icon) {
      case 1:
        return IMessageBox.Icon.INFORMATION;
      case 2:
        return IMessageBox.Icon.QUESTION;
      case 3:
        return IMessageBox.Icon.WARNING;
      case 4:
        return IMessageBox.Icon.ERROR;
      default:
        return IMessageBox.Icon.NONE;
    }
  }

  @Override
  public void toast(KString text, IToaster.Position position, IToaster.Direction direction, IToaster.Type type, int duration) {
    for (ClientSessionGyro clientSession : getClientSessionGyros()) {
      clientSession.toast(text, position, direction, type, duration);
    }
  }

  /**
   * A message box shown in all client sessions of the application session: the first reply closes it in
   * the others and is passed on to the reply listener.
   */
  private final class AppMessageBox {
    private final IMessageBoxReply reply;
    private final IMessageBox.Icon icon;
    private final KString title, message;
    private final KString[] buttons;
    private final IdentityHashMap<ClientSessionGyro, MessageBox> shown = new IdentityHashMap<>();
    private boolean replied;

    AppMessageBox(IMessageBoxReply reply, IMessageBox.Icon icon, KString title, KString message, KString[] buttons) {
      this.reply = reply;
      this.icon = icon;
      this.title = title;
      this.message = message;
      this.buttons = buttons;
    }

    /**
     * Shows the message box in a client session.
     */
    void show(ClientSessionGyro clientSession) {
      MessageBox messageBox = new MessageBox();
      messageBox.messageBox(buttonIndex -> onReply(clientSession, buttonIndex), icon, title, message, buttons);
      synchronized (this) {
        if (replied || shown.containsKey(clientSession)) {
          return;
        }
        shown.put(clientSession, messageBox);
      }
      clientSession.enqueueMessageBox(messageBox);
    }

    /**
     * Forgets a disposed client session: when no other client session is left to answer, the reply is
     * <code>-2</code>.
     */
    void forget(ClientSessionGyro clientSession) {
      synchronized (this) {
        if (shown.remove(clientSession) == null || replied || !shown.isEmpty()) {
          return;
        }
      }
      for (ClientSessionGyro other : getClientSessionGyros()) {
        if (other != clientSession && !other.isDisposed()) {
          return; // The message box will be shown when the other client session is initialized
        }
      }
      onReply(null, -2);
    }

    private void onReply(ClientSessionGyro replier, int buttonIndex) {
      if (buttonIndex == -2 && replier != null) {
        forget(replier); // Client session disposed of: the others keep showing the message box
        return;
      }
      ArrayList<Map.Entry<ClientSessionGyro, MessageBox>> others = new ArrayList<>();
      synchronized (this) {
        if (replied) {
          return;
        }
        replied = true;
        for (Map.Entry<ClientSessionGyro, MessageBox> entry : shown.entrySet()) {
          if (entry.getKey() != replier) {
            others.add(new AbstractMap.SimpleImmutableEntry<>(entry));
          }
        }
        shown.clear();
      }
      synchronized (appMessageBoxes) {
        appMessageBoxes.remove(this);
      }
      for (Map.Entry<ClientSessionGyro, MessageBox> entry : others) {
        entry.getKey().removeAppMessageBox(entry.getValue());
      }
      if (reply != null) {
        try {
          reply.onMessageBoxReply(buttonIndex);
        } catch (Throwable t) {
          ILog.SEVERE(AppSessionGyro.class, "Failed invoking onMessageBoxReply", t);
        }
      }
    }
  }

  //##########################
  //# OAuth authentication
  //##########################

  /**
   * Requests a display for an OAuth authentication: the authorization page is shown in a window of the
   * main client session of this application session.
   *
   * @param service The OAuth service authenticating.
   * @return The display, or <code>null</code> if no client session is connected.
   */
  public IOAuthCallbackProvider requestOAuthCallbackDisplay(AbstractOAuthService service) {
    ClientSessionGyro[] clients = getClientSessionGyros();
    if (clients.length == 0) {
      ILog.WARNING(getClass(), "No client session to display the authentication of " + service.getServiceName());
      return null;
    }
    OAuthCallbackDisplay display = new OAuthCallbackDisplay(clients[0], service);
    synchronized (authenticationDisplays) {
      authenticationDisplays.add(display);
    }
    return display;
  }

  /**
   * Closes the authentication windows opened in the client sessions.
   */
  public void closeAuthenticationWindows() {
    OAuthCallbackDisplay[] displays;
    synchronized (authenticationDisplays) {
      displays = authenticationDisplays.toArray(new OAuthCallbackDisplay[authenticationDisplays.size()]);
      authenticationDisplays.clear();
    }
    for (OAuthCallbackDisplay display : displays) {
      display.close();
    }
  }

  /**
   * Display of an OAuth authentication in a window of a client session.
   */
  public static final class OAuthCallbackDisplay implements IOAuthCallbackProvider {
    private final ClientSessionGyro clientSession;
    private final AbstractOAuthService service;
    private boolean opened, closing;

    OAuthCallbackDisplay(ClientSessionGyro clientSession, AbstractOAuthService service) {
      this.clientSession = clientSession;
      this.service = service;
    }

    /**
     * Opens the authorization page of the service in a window of the client.
     *
     * @param authorizationURL the authorization URL of the service
     */
    @Override
    public void open(String authorizationURL) {
      synchronized (this) {
        opened = true;
        closing = false;
      }
      if (!clientSession.triggerRemoteOpenWindow(authorizationURL, "_blank", null, null)) {
        synchronized (this) {
          opened = false;
        }
      }
    }

    /**
     * The window was closed in the client: unless closed by the application, the user cancelled the
     * authentication.
     */
    void onWindowClosed() {
      synchronized (this) {
        if (!opened || closing) {
          return;
        }
        opened = false;
      }
      service.disposeUserCancel();
    }

    /**
     * Closes the window once the authentication has completed.
     */
    void close() {
      synchronized (this) {
        if (!opened) {
          return;
        }
        opened = false;
        closing = true;
      }
      if (!clientSession.isDisposed()) {
        clientSession.triggerRemoteCloseWindow(false);
      }
    }

    @Override
    public String toString() {
      return "OAuthCallbackDisplay[service=" + service.getServiceName() + ", opened=" + opened + "]";
    }
  }

  //################################
  //# Runtime image cache
  //################################

  @Override
  public RuntimeImageDefinition getImage(String name) {
    synchronized (imageCache) {
      return imageCache.get(name);
    }
  }

  @Override
  public boolean setImage(RuntimeImageDefinition image) {
    RuntimeImageDefinition old;
    synchronized (imageCache) {
      old = imageCache.put(image.name, image);
    }
    return old != image;
  }

  @Override
  public boolean removeImage(String name) {
    synchronized (imageCache) {
      return imageCache.remove(name) != null;
    }
  }

  @Override
  public void clearImageCache() {
    synchronized (imageCache) {
      imageCache.clear();
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[app=" + getAppID() + ", user=" + sessionUserIdentifier + ", clients=" + getClientSessionsCount() + "]";
  }
}
