package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.IWebServerCompression;
import com.galvedor.NotFoundException;
import com.galvedor.SessionInfo;
import com.galvedor.TimeInterval;
import com.galvedor.Utilities;
import com.galvedor.XMLUtilities;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.session.SessionMgr;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.jetty.IWSUploaderService;
import com.galvedor.js.build.HTMLSourcesManager;
import com.galvedor.js.build.ISourceResolver;
import com.galvedor.license.IServerLicenseSystem;
import com.galvedor.license.LicenseSystem;
import com.galvedor.mail.MailSender;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.api.IWebServerRequestPrinter;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.server.security.ServerSecurityManager;
import com.galvedor.server.user.ActiveUserSessions;
import com.galvedor.server.wsfile.WSFileProviderEngine;
import com.galvedor.txp.ITXPCoordinator;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPPolicy;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.impl.ITXProcessLogger;
import com.galvedor.txp.impl.TXPCoordinatorImpl;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.internet.AddressException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import javax.xml.transform.TransformerException;

/**
 * The server singleton: holds the configuration (the {@link ServerProps} with the {@link ServerSettings} loaded from
 * the configuration file), the property factory and manager, the plug-ins, the registered applications and their
 * aliases, the server modules, the WebSocket end points and their constructors, the session manager settings, the
 * file provider and upload services of the web server, the mail senders and the dispose listeners.
 * <p>
 * {@link #startServer()} calls {@link #onStartServer()}, where the subclass checks the licence and starts its web
 * server, then {@link #loadApplications()}; the state goes from {@link IServer.State#NOT_STARTED} through
 * {@link IServer.State#STARTING} to {@link IServer.State#STARTED}.
 */
public abstract class ServerShell extends WebSocketAcceptor implements IServer {

	/**
	 * The server instance, set by the constructor.
	 */
	private static volatile ServerShell instance;

	/**
	 * Gets the server instance.
	 *
	 * @return the server, or null when no server has been created
	 */
	public static ServerShell getInstance() {
		return instance;
	}

	/**
	 * Updates the root directory of the web server files known to the licence system.
	 *
	 * @param webServerRoot the web server root directory, or null for the root directory of the server, if any
	 */
	public static void updateWebServerRoot(File webServerRoot) {
		File root = webServerRoot;
		if (root == null) {
			final ServerShell shell = instance;
			final String dir = shell != null ? shell.getRootDirectory() : null;
			if (dir == null) {
				return;
			}
			root = new File(dir);
		}
		LicenseSystem.assignWebServerRoot(Utilities.getCanonicalFile(root));
	}

	/**
	 * The file provider of the web server: the files the applications publish through the web server.
	 */
	protected IWSFileProviderServer webServerSettings;

	/**
	 * The upload service of the web server, see {@link #getWSUploaderService()}.
	 */
	protected IWSUploaderService portConfigs;

	/**
	 * The pages served to external browsers, set when the web server starts.
	 */
	protected ExternalBrowserPagesImpl externalBrowserPages;

	private final File configFile;
	private final File currentDirectory;
	private final VirtualThreadGroup serverThreadGroup;
	private final ExecutorService executorService;
	private final PropFactory propFactory;
	private final PropMgr propMgr;
	private final PluginLoader pluginLoader;
	private final ServerProps serverProps;
	private final ActiveUserSessions activeUserSessions = new ActiveUserSessions();

	private volatile State state = State.NOT_STARTED;
	private boolean licenseRequested;
	private IServerLicenseSystem licenseSystem;
	private ITXPCoordinator txpCoordinator;
	private final WSFileProviderEngine fileProviderEngine;

	private final CopyOnWriteArrayList<IServerDisposeListener> disposeListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<IServerModule<?>> modules = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<IEndPointConstructor<?>> endPointConstructors = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<IEndPointListener> endPointListeners = new CopyOnWriteArrayList<>();
	private final ConcurrentHashMap<Long, IEndPoint> endPoints = new ConcurrentHashMap<>();
	private volatile String[] handledContextPaths = new String[0];

	private final LinkedHashMap<String, AppDefinition> applications = new LinkedHashMap<>();
	private final ConcurrentHashMap<String, String> appAliases = new ConcurrentHashMap<>();

	private volatile boolean userLoginEnabled = true;
	private final ArrayList<TimeInterval> userLoginProhibitedIntervals = new ArrayList<>();

	/**
	 * Creates the server: loads the property definitions and the server configuration file, and creates the file
	 * provider and the upload service of the web server.
	 *
	 * @param configFile the server configuration file (a server settings property file), or null for the default
	 *            settings
	 * @throws IOException on I/O error
	 * @throws PropException on property error
	 */
	protected ServerShell(File configFile) throws IOException, PropException {
		synchronized (ServerShell.class) {
			// A server not started (e.g. the shell of JakartaEEServer, whose start class makes its server) gives way
			if (instance != null && instance.state != State.STOPPED && instance.state != State.NOT_STARTED) {
				throw new IllegalStateException("A server is already created: " + instance);
			}
			instance = this;
		}
		boolean created = false;
		try {
			this.configFile = configFile != null ? Utilities.getCanonicalFile(configFile) : null;
			this.currentDirectory = this.configFile != null ? this.configFile.getParentFile() : Utilities.getCanonicalFile(new File("."));

			serverThreadGroup = new VirtualThreadGroup(ThreadGroupType.SERVER_SESSION, "iiziServer");
			executorService = serverThreadGroup.newExecutorService();

			final ClassLoader classLoader = getClass().getClassLoader();
			propFactory = new PropFactory(PropFactory.SERVER, classLoader);
			propFactory.loadPropDefinitions();
			propMgr = propFactory.createPropertyManager(1, null);
			pluginLoader = new PluginLoader(propFactory, classLoader);

			serverProps = ServerProps.createServerProps(propMgr);
			if (this.configFile != null) {
				serverProps.loadServerSettings(this, this.configFile);
				ILog.INFO(getClass(), "Server configuration loaded from " + this.configFile.getPath());
			}

			fileProviderEngine = new WSFileProviderEngine(getServerSettings());
			webServerSettings = fileProviderEngine;
			portConfigs = new UploaderService();
			created = true;
		} finally {
			if (!created) {
				// A server that failed being created is not the server: another one may be created
				synchronized (ServerShell.class) {
					if (instance == this) {
						instance = null;
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Abstract members of the server flavours
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return the web server compression (file redirections) of the web server
	 */
	public abstract IWebServerCompression getWebServerCompression();

	/**
	 * @return true to serve the compressed versions of the normal HTML files
	 */
	public abstract boolean doCompressNormalHTML();

	/**
	 * Gets the proxy to use for an outgoing connection.
	 *
	 * @param url the URL to connect to
	 * @return the proxy, {@link Proxy#NO_PROXY} for a direct connection
	 */
	public abstract Proxy getProxy(URL url);

	/**
	 * Configures an outgoing HTTP connection for the proxy, e.g. with proxy authentication.
	 *
	 * @param connection the connection
	 */
	public abstract void configureProxy(HttpURLConnection connection);

	// ---------------------------------------------------------------------------------------------
	// Life cycle
	// ---------------------------------------------------------------------------------------------

	@Override
	public State getState() {
		return state;
	}

	/**
	 * Starts the server: calls {@link #onStartServer()}, then {@link #loadApplications()}, then notifies the server
	 * modules that the server is ready.
	 */
	@Override
	public void startServer() throws Throwable {
		synchronized (this) {
			if (state != State.NOT_STARTED) {
				throw new IllegalStateException("Server cannot start in state " + state);
			}
			state = State.STARTING;
		}
		ILog.INFO(getClass(), "Starting server");
		try {
			onStartServer();
			loadApplications();
		} catch (Throwable t) {
			synchronized (this) {
				if (state == State.STARTING) {
					state = State.NOT_STARTED;
				}
			}
			throw t;
		}
		synchronized (this) {
			if (state != State.STARTING) {
				throw new IllegalStateException("Server stopped while starting");
			}
			state = State.STARTED;
		}
		// Let's Encrypt certificates of the domains that the HTTPS ports name, renewed once the server is started
		for (final WebServerPortConfig portConfig : getServerSettings().getProps(WebServerPortConfig.class)) {
			for (final LetsEncryptDomain domain : portConfig.getLetsEncryptDomains()) {
				domain.startRenewal(this);
			}
		}
		for (final IServerModule<?> module : modules) {
			try {
				module.onServerReady(this);
			} catch (Throwable t) {
				ILog.SEVERE(getClass(), "Server module " + module.getModuleName() + " failed onServerReady", t);
			}
		}
		ILog.INFO(getClass(), "Server started");
	}

	/**
	 * Called when the configuration is completed: checks that the licence system is present and the database is
	 * available. A server with its own web server overrides this to also start it.
	 */
	@Override
	public void onStartServer() throws Throwable {
		if (getLicenseSystem() == null) {
			throw new Exception("License System is not found");
		}
		DBUtilities.getPooledConnection().close();
	}

	/**
	 * Gets the licence system of the server product, obtained once through {@link LicenseSystem}.
	 *
	 * @return the licence system, or null when the licence cannot be loaded
	 */
	public synchronized IServerLicenseSystem getLicenseSystem() {
		if (!licenseRequested) {
			licenseRequested = true;
			updateWebServerRoot(null);
			final LicenseSystem ls = LicenseSystem.getInstance();
			try {
				ls.prepare(this);
				licenseSystem = ls.getInstanceImplementation(ls, IServerLicenseSystem.class);
			} catch (ClassNotFoundException x) {
				ILog.SEVERE(getClass(), "Failed loading license system, the server cannot start: the license implementation \"" + x.getMessage()
					+ "\" is not found");
			} catch (Throwable t) {
				ILog.SEVERE(getClass(), "Failed loading license system, the server cannot start: " + t);
			}
		}
		return licenseSystem;
	}

	@Override
	public boolean dispose() {
		synchronized (this) {
			if (state == State.STOPPING || state == State.STOPPED) {
				return false;
			}
			state = State.STOPPING;
		}
		ILog.INFO(getClass(), "Disposing server");
		for (final IServerDisposeListener l : disposeListeners) {
			try {
				l.onDispose(this);
			} catch (Throwable t) {
				ILog.SEVERE(getClass(), "Dispose listener failed", t);
			}
		}

		for (final IServerModule<?> module : modules) {
			removeModule(module);
		}
		for (final IEndPoint ep : getEndPointsInstances()) {
			try {
				ep.dispose();
			} catch (Throwable t) {
				ILog.SEVERE(getClass(), "Failed disposing end point " + ep, t);
			}
		}

		final AppDefinition[] defs;
		synchronized (applications) {
			defs = new LinkedHashSet<>(applications.values()).toArray(new AppDefinition[0]);
			applications.clear();
		}
		final ServerSettings settings = getServerSettings();
		for (final AppDefinition def : defs) {
			final AppFactory f = def.getFactory();
			try {
				def.dispose();
				if (f != null) {
					f.dispose();
					settings.onApplicationUnload(f);
				}
			} catch (Throwable t) {
				ILog.SEVERE(getClass(), "Failed disposing application " + def.id, t);
			}
		}

		try {
			onDispose();
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Failed disposing the server", t);
		}

		SessionMgr.getInstance().dispose();
		for (final MailSender sender : MailSender.getInstances()) {
			sender.dispose();
		}
		synchronized (this) {
			fileProviderEngine.dispose();
			if (licenseSystem != null) {
				licenseSystem.dispose();
				licenseSystem = null;
			}
		}
		executorService.shutdown();
		state = State.STOPPED;

		for (final IServerDisposeListener l : disposeListeners) {
			try {
				l.onDisposed(this);
			} catch (Throwable t) {
				ILog.SEVERE(getClass(), "Dispose listener failed", t);
			}
		}
		disposeListeners.clear();
		ILog.INFO(getClass(), "Server disposed");
		return true;
	}

	/**
	 * Called by {@link #dispose()} after the applications and end points are disposed, for the subclass to stop its
	 * services (e.g. the web server).
	 */
	protected void onDispose() {
	}

	@Override
	public boolean addDisposeListener(IServerDisposeListener listener) {
		if (state == State.STOPPED) {
			return false;
		}
		return disposeListeners.addIfAbsent(listener);
	}

	@Override
	public boolean removeDisposeListener(IServerDisposeListener listener) {
		return disposeListeners.remove(listener);
	}

	// ---------------------------------------------------------------------------------------------
	// Configuration
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return the property factory of the server
	 */
	public PropFactory getPropertyFactory() {
		return propFactory;
	}

	@Override
	public PropMgr getPropertyManager() {
		return propMgr;
	}

	@Override
	public ServerProps getServerProperties() {
		return serverProps;
	}

	/**
	 * @return the server settings
	 */
	public ServerSettings getServerSettings() {
		return serverProps.getServerSettings();
	}

	/**
	 * @return the directory of the server: the directory of the configuration file, or the current directory
	 */
	public File getCurrentDirectory() {
		return currentDirectory;
	}

	@Override
	public ExecutorService getExecutorService() {
		return executorService;
	}

	/**
	 * @return the thread group of the server threads
	 */
	public VirtualThreadGroup getServerThreadGroup() {
		return serverThreadGroup;
	}

	@Override
	public List<IPluginDescriptor<?>> loadPlugins(String plugins) throws IOException {
		return pluginLoader.loadPlugins(plugins);
	}

	@Override
	public PropCnr loadFile(File file) throws IOException, PropException {
		return propFactory.loadPropTree(propMgr, file, true);
	}

	@Override
	public PropCnr loadFile(String fileName, InputStream in) throws IOException, PropException {
		return propFactory.loadPropTree(propMgr, fileName, in, true);
	}

	/**
	 * Saves a property tree to a file.
	 *
	 * @param file the file
	 * @param root the root of the tree
	 * @throws IOException on I/O error
	 * @throws PropException on property error
	 */
	public void saveFile(File file, PropCnr root) throws IOException, PropException {
		try {
			XMLUtilities.saveXMLDocument(propFactory.createDocument(root), file);
		} catch (TransformerException e) {
			throw new IOException("Failed saving " + file.getPath() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Saves the server settings to the configuration file.
	 *
	 * @return true when saved
	 */
	public boolean saveServerConfig() {
		if (configFile == null) {
			ILog.WARNING(getClass(), "Server configuration is not saved: the server has no configuration file");
			return false;
		}
		try {
			saveFile(configFile, getServerSettings());
			ILog.INFO(getClass(), "Server configuration saved to " + configFile.getPath());
			return true;
		} catch (IOException | PropException e) {
			ILog.SEVERE(getClass(), "Failed saving server configuration to " + configFile.getPath(), e);
			return false;
		}
	}

	/**
	 * Loads the plug-ins the server settings name, reloading the configuration when plug-ins were added so that
	 * their properties are read, then initializes the services configured by the settings: server keys and mail
	 * senders.
	 *
	 * @throws IOException on I/O error
	 * @throws PropException on property error
	 */
	public void loadPluginsAndConfig() throws IOException, PropException {
		final String plugins = getServerSettings().getPlugins();
		if (plugins != null && !plugins.isEmpty()) {
			final int before = propFactory.getLoadedPlugins().length;
			final List<IPluginDescriptor<?>> loaded = loadPlugins(plugins);
			ILog.INFO(getClass(), "Server plug-ins loaded: " + loaded.size());
			if (configFile != null && propFactory.getLoadedPlugins().length != before) {
				final String description = getServerSettings().getString(Atom.DESCR);
				serverProps.loadServerSettings(this, configFile);
				if (description != null) {
					getServerSettings().setDescription(description);
				}
			}
		}

		final ServerSettings settings = getServerSettings();
		ServerSecurityManager.getInstance().loadKeys(new File(currentDirectory, ServerSecurityManager.DEFAULT_SERVER_KEYS_FILENAME));

		for (final MailProps mailProps : settings.getProps(MailProps.class)) {
			if (MailSender.getInstance(mailProps.getPropName()) == null) {
				try {
					new MailSender(mailProps, executorService, new File(currentDirectory, "mailQueue" + File.separator + mailProps.getPropName()));
				} catch (AddressException | NoSuchProviderException e) {
					ILog.SEVERE(getClass(), "Mail sender " + mailProps.getPropName() + " is not configured properly", e);
				}
			}
		}
	}

	/**
	 * Configures the session manager with the session parameters of the server settings.
	 */
	public void configureSessionMgr() {
		final ServerSettings settings = getServerSettings();
		SessionMgr.getInstance().configure(settings.getMaxTransactionQueue(), settings.getHeartBeatTimeout(), settings.getDormantTimeout(),
			settings.getIdleTimeout());
	}

	/**
	 * Gets the accessible server configuration environments of a web request: those whose allowed domains and TLS
	 * requirement accept the request.
	 *
	 * @param request the request
	 * @param environments receives the accessible environments
	 * @return true when at least one environment is accessible
	 */
	public boolean getAccessibleEnvironments(HttpServletRequest request, List<ServerConfigEnvProps> environments) {
		final String host = request.getServerName();
		final boolean https = request.isSecure();
		for (final ServerConfigEnvProps env : getServerSettings().getServerConfigEnvironments()) {
			if (env.isDomainAccessAllowed(host, https)) {
				environments.add(env);
			}
		}
		return !environments.isEmpty();
	}

	// ---------------------------------------------------------------------------------------------
	// Applications
	// ---------------------------------------------------------------------------------------------

	/**
	 * Loads application ID aliases.
	 *
	 * @param aliases the application ID of each alias; an application ID may map to itself
	 */
	public void loadAliases(Map<String, String> aliases) {
		for (final Map.Entry<String, String> e : aliases.entrySet()) {
			if (!e.getKey().equals(e.getValue())) {
				appAliases.put(e.getKey(), e.getValue());
			}
		}
	}

	@Override
	public AppDefinition registerApplication(String serverID, AppDefinition appDefinition) throws ServerApplicationSetupException {
		final AppFactory factory = appDefinition.getFactory();
		if (factory != null) {
			getServerSettings().onApplicationLoad(factory);
		}
		final AppDefinition previous;
		synchronized (applications) {
			previous = applications.put(serverID, appDefinition);
		}
		ILog.INFO(getClass(), "Application ID " + serverID + " registered");
		return previous;
	}

	/**
	 * Gets a loaded application.
	 *
	 * @param appID the application ID or one of its aliases
	 * @return the application, or null when not loaded
	 */
	public AppFactory getApplication(String appID) {
		if (appID == null) {
			return null;
		}
		final String id = appAliases.getOrDefault(appID, appID);
		final AppDefinition def;
		synchronized (applications) {
			def = applications.get(id);
		}
		return def != null ? def.getFactory() : null;
	}

	/**
	 * @return the loaded applications
	 */
	public AppFactory[] getApplications() {
		final ArrayList<AppFactory> list = new ArrayList<>();
		synchronized (applications) {
			for (final AppDefinition def : applications.values()) {
				final AppFactory f = def.getFactory();
				if (f != null) {
					list.add(f);
				}
			}
		}
		return list.toArray(new AppFactory[list.size()]);
	}

	/**
	 * @return the active user sessions of the server
	 */
	public ActiveUserSessions getActiveUserSessions() {
		return activeUserSessions;
	}

	/**
	 * @return true when users may sign in to the server
	 */
	public boolean isUserLoginEnabled() {
		return userLoginEnabled;
	}

	/**
	 * @return true when the current time is outside all intervals during which sign-in is prohibited
	 */
	public boolean isUserLoginPermittedNow() {
		final TimeInterval[] intervals;
		synchronized (userLoginProhibitedIntervals) {
			if (userLoginProhibitedIntervals.isEmpty()) {
				return true;
			}
			intervals = userLoginProhibitedIntervals.toArray(new TimeInterval[userLoginProhibitedIntervals.size()]);
		}
		final long now = System.currentTimeMillis();
		for (final TimeInterval interval : intervals) {
			if (interval.isIncluded(now)) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// Server modules
	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean addModule(IServerModule<?> module) {
		if (modules.contains(module)) {
			return false;
		}
		final IEndPointConstructor<?> constructor;
		try {
			constructor = module.initialize(this);
		} catch (Exception e) {
			ILog.SEVERE(getClass(), "Server module " + module.getModuleName() + " failed initializing", e);
			return false;
		}
		modules.add(module);
		if (constructor != null) {
			registerEndPointConstructor(constructor);
		}
		ILog.INFO(getClass(), "Server module " + module.getModuleName() + " added: " + module.getModuleDescripion());
		if (state == State.STARTED) {
			module.onServerReady(this);
		}
		return true;
	}

	@Override
	public boolean removeModule(IServerModule<?> module) {
		if (!modules.remove(module)) {
			return false;
		}
		try {
			module.dispose();
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Server module " + module.getModuleName() + " failed disposing", t);
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// End points and WebSocket acceptance
	// ---------------------------------------------------------------------------------------------

	/**
	 * Registers the constructor of the end points of WebSocket context paths.
	 *
	 * @param constructor the constructor
	 */
	public void registerEndPointConstructor(IEndPointConstructor<?> constructor) {
		if (endPointConstructors.addIfAbsent(constructor)) {
			final LinkedHashSet<String> paths = new LinkedHashSet<>();
			for (final IEndPointConstructor<?> c : endPointConstructors) {
				for (final String p : c.getHandledContextPaths()) {
					paths.add(p);
				}
			}
			handledContextPaths = paths.toArray(new String[paths.size()]);
		}
	}

	@Override
	public String[] getHandledContextPaths() {
		return handledContextPaths.clone();
	}

	@Override
	public Object isRequestURIAccepted(IWebSocketComm comm, String requestURI, Map<String, List<String>> headers) {
		if (state != State.STARTED && state != State.STARTING) {
			return null;
		}
		final int q = requestURI.indexOf('?');
		final String path = q >= 0 ? requestURI.substring(0, q) : requestURI;
		for (final IEndPointConstructor<?> constructor : endPointConstructors) {
			for (final String p : constructor.getHandledContextPaths()) {
				if (p.equals(path)) {
					try {
						final Object accepted = accept(constructor, comm, requestURI, headers);
						if (accepted != null) {
							return accepted;
						}
					} catch (IOException e) {
						ILog.WARNING(getClass(), "WebSocket request " + requestURI + " from " + comm.getRemoteAddr() + " rejected: " + e.getMessage());
						return null;
					}
					break;
				}
			}
		}
		return null;
	}

	private <T> Object accept(IEndPointConstructor<T> constructor, IWebSocketComm comm, String requestURI, Map<String, List<String>> headers)
		throws IOException {
		final String protocol = comm.getSubProtocol();
		final T api = constructor.isHandled(this, comm, requestURI, protocol, headers);
		if (api == null || headers == null) {
			// Rejected, or only the URI is checked before the upgrade
			return api;
		}
		final long connectionID = SessionInfo.getNextID();
		final IEndPoint endPoint = constructor.createInstance(this, connectionID, comm, requestURI, protocol, headers, api);
		if (endPoint == null) {
			return null;
		}
		endPoints.put(connectionID, endPoint);
		for (final IEndPointListener l : endPointListeners) {
			try {
				l.onEndPointCreated(endPoint);
			} catch (Throwable t) {
				ILog.SEVERE(getClass(), "End point listener failed", t);
			}
		}
		return new EndPointCommListener(endPoint.getWebSocketCommListener(comm));
	}

	@Override
	public IEndPoint[] getEndPointsInstances() {
		final Collection<IEndPoint> list = endPoints.values();
		return list.toArray(new IEndPoint[0]);
	}

	@Override
	public void onEndPointDisposed(IEndPoint endPoint) {
		if (endPoints.remove(endPoint.getServerSessionID(), endPoint)) {
			for (final IEndPointListener l : endPointListeners) {
				try {
					l.onEndPointDisposed(endPoint);
				} catch (Throwable t) {
					ILog.SEVERE(getClass(), "End point listener failed", t);
				}
			}
		}
	}

	@Override
	public IEndPoint[] addEndPointListener(IEndPointListener listener) {
		endPointListeners.addIfAbsent(listener);
		return getEndPointsInstances();
	}

	@Override
	public boolean removeEndPointListener(IEndPointListener listener) {
		return endPointListeners.remove(listener);
	}

	/**
	 * Passes the events of a WebSocket communication to the listener of an end point.
	 */
	private static final class EndPointCommListener extends WebSocketCommListener {

		private final IServerWebSocketCommListener listener;

		EndPointCommListener(IServerWebSocketCommListener listener) {
			this.listener = listener;
		}

		@Override
		public void onCommOpen(IWebSocketComm comm) {
			listener.onCommOpen(comm);
		}

		@Override
		public void onCommConnected(IWebSocketComm comm) {
			listener.onCommConnected(comm);
		}

		@Override
		public void onCommData(IWebSocketComm comm, byte[] data, int offset, int length) {
			listener.onCommData(comm, data, offset, length);
		}

		@Override
		public void onCommData(IWebSocketComm comm, String text) {
			listener.onCommData(comm, text);
		}

		@Override
		public void onCommHeartBeat(IWebSocketComm comm, long duration) {
			listener.onCommHeartBeat(comm, duration);
		}

		@Override
		public void onCommTimeout(IWebSocketComm comm, boolean readTimeout) {
			listener.onCommTimeout(comm, readTimeout);
		}

		@Override
		public void onCommError(IWebSocketComm comm, Throwable error) {
			listener.onCommError(comm, error);
		}

		@Override
		public void onCommClosing(IWebSocketComm comm) {
			listener.onCommClosing(comm);
		}

		@Override
		public void onCommClosed(IWebSocketComm comm, int closeCode, String closeReason) {
			listener.onCommClosed(comm, closeCode, closeReason);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Web server
	// ---------------------------------------------------------------------------------------------

	/**
	 * Gets the file a web server resource path is mapped to.
	 *
	 * @param resourcePath the resource path relative to the web server root
	 * @return the file, or null when it does not exist
	 */
	public File getWebServerMapping(String resourcePath) {
		final String root = getRootDirectory();
		if (root == null) {
			return null;
		}
		final File f = new File(root, resourcePath);
		return f.exists() ? f : null;
	}

	/**
	 * Gets the directory of a web server directory alias of the server settings.
	 *
	 * @param alias the alias
	 * @return the directory, or null when the alias is not configured
	 */
	public File getWebServerDirectoryAlias(String alias) {
		final String dir = getServerSettings().getWebServerDirectoryAliases().get(alias);
		if (dir == null) {
			return null;
		}
		final File f = new File(dir);
		return Utilities.getCanonicalFile(f.isAbsolute() ? f : new File(currentDirectory, dir));
	}

	/**
	 * @return the resolver of the paths of the web client source files, relative to the web server root
	 */
	public ISourceResolver getSourceResolver() {
		return path -> {
			final String root = getRootDirectory();
			return root != null ? new File(root, path) : Utilities.getCanonicalFile(path);
		};
	}

	/**
	 * Initializes the web server files when the web server starts: registers the compressed HTML files and the
	 * directory aliases of the server settings with the web server.
	 *
	 * @throws IOException when an HTML file is missing
	 */
	public void initializeCompressedFiles() throws IOException {
		final IWebServerCompression compression = getWebServerCompression();
		final String root = getRootDirectory();
		if (compression == null || root == null) {
			return;
		}
		final File rootDir = Utilities.getCanonicalFile(root);
		HTMLSourcesManager.getInstance(compression, getSourceResolver()).compressHTMLFiles(rootDir, compression, doCompressNormalHTML());
		for (final String alias : getServerSettings().getWebServerDirectoryAliases().keySet()) {
			final File dir = getWebServerDirectoryAlias(alias);
			if (dir != null && dir.isDirectory()) {
				compression.addFileRedirection(new File(rootDir, alias), dir);
				compression.addFileRedirection(alias, dir);
			}
		}
	}

	/**
	 * @return the external base URL of the web server, e.g. <code>https://host/</code>, or null before the web server
	 *         is started
	 */
	public String getExternalWebServerBaseURL() {
		final OAuthEngine engine = OAuthEngine.getCurrentInstance();
		return engine != null ? engine.getExternalBaseURL() : null;
	}

	/**
	 * @return the file provider engine of the server
	 */
	public WSFileProviderEngine getFileProviderEngine() {
		return fileProviderEngine;
	}

	/**
	 * @return the upload service of the web server
	 */
	public IWSUploaderService getWSUploaderService() {
		return portConfigs;
	}

	/**
	 * Creates the URL of the link a user follows to verify an email address.
	 *
	 * @param user the user
	 * @param email the email address to verify
	 * @param externalURL the external base URL of the web server
	 * @return the URL
	 * @throws IOException on failure encoding the code of the link with the server's key
	 */
	public String getEmailVerificationURL(BasicUserInfo user, String email, String externalURL) throws IOException {
		final String code;
		try {
			code = ServerSecurityManager.getInstance().encodeParameter(user.id + "," + email);
		} catch (GeneralSecurityException e) {
			throw new IOException("Failed encoding the email verification code", e);
		}
		final StringBuilder sb = new StringBuilder(externalURL);
		if (sb.length() == 0 || sb.charAt(sb.length() - 1) != '/') {
			sb.append('/');
		}
		return sb.append("iiziVerifyEmail?uid=").append(user.id).append("&email=").append(URLEncoder.encode(email, StandardCharsets.UTF_8))
			.append("&code=").append(URLEncoder.encode(code, StandardCharsets.UTF_8)).toString();
	}

	@Override
	public boolean registerRequestPrinter(String printerName, IWebServerRequestPrinter printer) {
		final ExternalBrowserPagesImpl pages = externalBrowserPages;
		return pages != null && pages.registerRequestPrinter(printerName, printer);
	}

	@Override
	public boolean unregisterRequestPrinter(String printerName, IWebServerRequestPrinter printer) {
		final ExternalBrowserPagesImpl pages = externalBrowserPages;
		return pages != null && pages.unregisterRequestPrinter(printerName, printer);
	}

	/**
	 * The upload service of the web server: uploads are accepted by the end points implementing
	 * {@link IWSUploaderAcceptor} that accept the request.
	 */
	private final class UploaderService implements IWSUploaderService {

		@Override
		public boolean isFileUploadEnabled() {
			return getServerSettings().isFileUploadEnabled();
		}

		@Override
		public int getMaximumUploadFileSize() {
			return getServerSettings().getMaximumUploadFileSize();
		}

		@Override
		public String getFileUploadStagingDirectory() {
			final File dir = new File(currentDirectory, "uploads");
			if (!dir.isDirectory() && !dir.mkdirs()) {
				ILog.WARNING(ServerShell.class, "Failed creating upload staging directory " + dir.getPath());
			}
			return dir.getPath();
		}

		@Override
		public IWSUploaderAcceptor getAcceptor(HttpServletRequest request, HttpServletResponse response) throws IOException {
			for (final IEndPoint ep : getEndPointsInstances()) {
				if (ep instanceof IWSUploaderAcceptor acceptor && acceptor.isAccepted(request)) {
					return acceptor;
				}
			}
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Mail and transactions
	// ---------------------------------------------------------------------------------------------

	@Override
	public MailSender getDefaultMailSender() throws NotFoundException, AddressException, NoSuchProviderException, IOException {
		return getMailSender(null);
	}

	@Override
	public MailSender getMailSender(String senderName) throws NotFoundException, AddressException, NoSuchProviderException, IOException {
		MailSender sender = MailSender.getInstance(senderName);
		if (sender != null) {
			return sender;
		}
		for (final MailProps props : getServerSettings().getProps(MailProps.class)) {
			if (senderName == null ? props.getBool(Atom.DEFAULT, true) : props.getPropName().equals(senderName)) {
				return new MailSender(props, executorService, new File(currentDirectory, "mailQueue" + File.separator + props.getPropName()));
			}
		}
		throw new NotFoundException(senderName == null ? "No default mail sender is configured" : "Mail sender \"" + senderName + "\" is not configured");
	}

	@Override
	public synchronized ITXPCoordinator getTXPCoordinator() {
		if (txpCoordinator == null) {
			final ITXPPolicy atomic = () -> true;
			txpCoordinator = new TXPCoordinatorImpl(atomic, TXProcessLog::new);
		}
		return txpCoordinator;
	}

	/**
	 * Logs the steps of a transaction process at the FINE level, and its errors at the SEVERE level.
	 */
	private static final class TXProcessLog implements ITXProcessLogger {

		private final ITXProcess process;

		TXProcessLog(ITXProcess process) {
			this.process = process;
		}

		private void log(String step) {
			ILog.FINE(ServerShell.class, "Transaction process " + process + ": " + step);
		}

		@Override
		public void created() {
			log("created");
		}

		@Override
		public void usingLocalPolicy(ITXPPolicy policy) {
			log("using local policy " + policy);
		}

		@Override
		public void nodeAssociated(ITXPNode node, ITXPNode.State nodeState) {
			log("node associated " + node + " in state " + nodeState);
		}

		@Override
		public void nodeDisassociated(ITXPNode node) {
			log("node disassociated " + node);
		}

		@Override
		public void nodeTimedOut(ITXPNode node) {
			log("node timed out " + node);
		}

		@Override
		public void timedOut() {
			log("timed out");
		}

		@Override
		public void commitRequested() {
			log("commit requested");
		}

		@Override
		public void commitCompleted() {
			log("commit completed");
		}

		@Override
		public void rollbackRequested() {
			log("rollback requested");
		}

		@Override
		public void rollbackCompleted() {
			log("rollback completed");
		}

		@Override
		public ITXProcess.State setState(ITXProcess.State newState) {
			log("state " + newState);
			return newState;
		}

		@Override
		public void completed() {
			log("completed");
		}

		@Override
		public <T extends Throwable> T error(String message, T error) {
			ILog.SEVERE(ServerShell.class, "Transaction process " + process + ": " + message, error);
			return error;
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + "[state=" + state + ", config=" + configFile + "]";
	}
}
