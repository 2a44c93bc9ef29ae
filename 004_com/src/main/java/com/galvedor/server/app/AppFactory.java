package com.galvedor.server.app;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.TimeInterval;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.jetty.WSJarResourceFile;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.AssetReferences;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IClientCachePreload;
import com.galvedor.prop.IPropMgrInfoProvider;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PWAProps;
import com.galvedor.prop.PreloadClientCacheResource;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.pwa.PWACustomHTML;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.services.Facebook;
import com.galvedor.server.oauth.services.Google;
import com.galvedor.server.oauth.services.IServiceCreator;
import com.galvedor.server.oauth.services.LinkedIn;
import com.galvedor.server.oauth.services.Microsoft;
import com.galvedor.server.oauth.services.Twitter;
import com.galvedor.server.prop.IServerApplicationSetupPropCnr;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.util.IJarFile;
import com.galvedor.util.XJarFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

/**
 * Holds one application: its root property container, the Jar resources it preloads, its class
 * loader, font lists, a count of active sessions, and its login restrictions. It resolves
 * references for the property manager it creates.
 */
public final class AppFactory implements IAppOwner, IPropMgrInfoProvider, IRuntimeReferenceLookup
{
	/**
	 * Ignores the reference and resolves to the AppSessionGyro bound to the calling thread, which
	 * may be null.
	 */
	private static final IVirtualizedReferenceLookupRetriever vsRetriever = reference -> {
		return AppSessionGyro.getSessionInstance();
	};

	/**
	 * Ignores the reference and resolves to the ClientSessionGyro bound to the calling thread,
	 * which may be null.
	 */
	private static final IVirtualizedReferenceLookupRetriever panelRetriever = reference -> {
		return ClientSessionGyro.getSessionInstance();
	};

	private final long startTimeMillis = System.currentTimeMillis();
	private final String appId;
	private ModuleProjectPropCnr[] moduleProjects;
	/**
	 * Null until isUserAuthenticationAlwaysRequired() first computes it from the module projects.
	 */
	private Boolean userAuthenticationAlwaysRequired;
	private final String serverEnvironmentName;
	private final IJarFile jarFile;
	private final AppPropCnr appRoot;
	private final HashMap<String, IVirtualizedReferenceLookupRetriever> virtualizedReferenceRetrievers = new HashMap<>();
	private Map<String, String> clientClassNameMap;
	private final String resourcePrefix;
	private AppModuleClassLoader commonClassLoader;
	private List<String> possibleLanguages;
	private final HashMap<String, List<FontFiles>> fontFilesByFamily = new HashMap<>();
	private boolean projectsLoaded;
	private boolean projectsLoadedForReferences;
	private final AppDefinition appDefinition;
	private boolean disposed;
	private int activeSessionCount;
	/**
	 * Keyed by the reference as written, such as "mod:/a.png". Null when the app was not built
	 * from a Jar, which makes getFileOrResource() look in module props instead.
	 */
	private final HashMap<String, WSJarResourceFile> fileResources;
	private Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> externalAuthenticationProviderMap;
	private IUserAuthenticationUI userAuthenticationUI;
	private boolean customizedAppHtmlInitialized;
	private PWAProps pwaProps;
	private File pwaFilesDirectory;
	private PWACustomHTML pwaHtmlCustomizer;

	/**
	 * Whether normal users may log in.
	 */
	private boolean userLoginEnabled = true;

	/**
	 * Time intervals during which users may not log in.
	 */
	private final ArrayList<TimeInterval> userLoginProhibitedIntervals = new ArrayList<>();

	/**
	 * Tri-state cache for usesExternalLogin(): -1 means not computed yet, 0 means no, and 1 means
	 * yes.
	 */
	private int externalLoginUsedCache = -1;

	/**
	 * Used to get the {@link AppFactory com.galvedor.server.app.AppFactory}
	 * @param gprop An instanceof {@link GProp com.galvedor.prop.GProp}
	 * @return the {@link AppFactory com.galvedor.server.app.AppFactory} that owns the
	 * 		passed {@link GProp com.galvedor.prop.GProp}
	 */
	public static AppFactory getAppFactory(GProp<?> gprop) {
		// Walks up the parent chain until it reaches an app root or a virtuals container. Returns
		// null for a null argument or a detached prop.
		while (gprop != null) {
			if (gprop instanceof AppPropCnr) {
				return ((AppPropCnr) gprop).getAppFactory();
			}
			if (gprop instanceof VirtualsContainer.VContainer) {
				return ((VirtualsContainer.VContainer) gprop).appFactory();
			}
			gprop =gprop.getParent();
		}
		return null;
	}

	public AppFactory(String id, String environmentName, IAppLoader appLoader, File serverAppFile, AppDefinition appDefinition) throws IOException, PropException {
		// A null file means no Jar, which gives an empty root named after the id.
		this(id, environmentName, appLoader, serverAppFile != null ? XJarFile.getJarFile(serverAppFile) : null, appDefinition);
	}

	public AppFactory(String id, String environmentName, IAppLoader appLoader, IJarFile jarFile, AppDefinition appDefinition) throws IOException, PropException {

		// Used internally for uniquely identifying an application
		appId = id;

		serverEnvironmentName = environmentName;

		// For example, id "demo" gives the prefix "/$demo/".
		resourcePrefix = "/$" + id + '/';

		this.appDefinition = appDefinition;

		AppPropCnr appPropCnr;
		HashMap<String, WSJarResourceFile> resources = null;
		if (jarFile != null) {
			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				throw new IOException("Missing MANIFEST.MF file in application Jar file " + jarFile.getName());
			}
			Attributes atts = manifest.getMainAttributes();
			// The manifest must carry exactly Application-Name: iiziApp. Any other value, or none,
			// rejects the Jar.
			if (!"iiziApp".equals(atts.getValue("Application-Name"))) {
				throw new IOException("Application-Name is invalid in the main attributes of the MANIFEST.MF file in application Jar file " + jarFile.getName());
			}

			// Plug-ins are loaded before the root file is parsed. An absent or empty attribute
			// skips this step.
			String pluginsNames = atts.getValue("iizi-Plugins");
			if (pluginsNames != null && !pluginsNames.isEmpty()) {
				// Load and initialize any plug-ins specified
				appLoader.loadPlugins(pluginsNames);
			}

			// Get the root entry in the Jar
			String iiziAppFile = atts.getValue("iiziApp-File");
			if (iiziAppFile == null) {
				throw new IOException("iiziApp-File is missing in the main attributes of the MANIFEST.MF file in application Jar file " + jarFile.getName());
			}

			// Load the application root
			JarEntry jarEntry = jarFile.getJarEntry(iiziAppFile);
			if (jarEntry == null) {
				throw new IOException("iiziApp-File Jar entry '" + iiziAppFile + "' is not found in application Jar file " + jarFile.getName());
			}

			try (InputStream in = jarFile.getInputStream(jarEntry)) {
				PropCnr propCnr = appLoader.loadFile(iiziAppFile, in);
				if (!(propCnr instanceof AppPropCnr)) {
					throw new PropException(propCnr, "iiziApp-File Jar entry '" + iiziAppFile + "' is not an instance of AppPropCnr in application Jar file " + jarFile.getName());
				}
				appPropCnr = (AppPropCnr) propCnr;
			}

			// Fallback modification time for entries whose own time is zero or negative.
			long lmtime = jarFile.lastModified();

			resources = new HashMap<>();

			// Iterate the moduleProjects and preset any file references found
			for (ModuleProjectPropCnr moduleProject : appPropCnr.getModuleProjects()) {
				// Every asset file of every module is located and its data loaded now, so a
				// missing entry makes the whole construction fail rather than a later request.
				PropCnr assetFiles = moduleProject.getProp(BaseModules.ASSETS.getModuleDirectory(), PropCnr.class);
				for (FileURIPropCnr fileURI : assetFiles.getAllProps(FileURIPropCnr.class)) {
					String reference = fileURI.getReferencePropName();
					// A reference "mod:/dir/a.png" maps to the Jar entry "mod/dir/a.png".
					jarEntry = jarFile.getJarEntry(reference.replace(":/", "/"));
					if (jarEntry == null) {
						throw new IOException("Failed resolving the FileURIPropCnr \"" + reference + "\" to in Jar file " + jarFile.getName());
					}
					if (jarFile.getEntryData(jarEntry) == null) {
						throw new IOException("Failed loading data of the FileURIPropCnr \"" + reference + "\" to in Jar file " + jarFile.getName());
					}
					URL url = jarFile.getURL(jarEntry);
					long lm = jarEntry.getTime();
					if (lm <= 0) {
						lm = lmtime;
					}
					resources.put(reference, new WSJarResourceFile(jarFile, jarEntry, lm, url));

					// The resolved file will be this Jar file.
					fileURI.setResolvedURL(url, lm, jarEntry.getSize(), reference.replace(':', '$'));
				}
			}

			// Iterate the assets and preset any file references found
			for (AssetReference assetRef : appPropCnr.getAllProps(AssetReference.class)) {
				String reference = assetRef.getReference();
				jarEntry = jarFile.getJarEntry(reference.replace(":/", "/"));
				if (jarEntry == null) {
					throw new IOException("Failed resolving the asset reference \"" + reference + "\" to in Jar file " + jarFile.getName());
				}
				if (jarFile.getEntryData(jarEntry) == null) {
					throw new IOException("Failed loading data of the asset reference \"" + reference + "\" to in Jar file " + jarFile.getName());
				}
				URL url = jarFile.getURL(jarEntry);
				long lm = jarEntry.getTime();
				if (lm <= 0) {
					lm = lmtime;
				}
				resources.put(reference, new WSJarResourceFile(jarFile, jarEntry, lm, url));
			}

			// Iterate the asset references and preset any file references found
			for (AssetReferences assetRefs : appPropCnr.getAllProps(AssetReferences.class)) {
				String reference = assetRefs.getReferencePropName();
				String currentPath;
				// The prefix keeps the colon, so "mod:/x" gives "mod:". A reference with no colon,
				// or one that starts with a colon, gives "".
				int idx = reference.indexOf(':');
				if (idx > 0) {
					currentPath = reference.substring(0, idx + 1);
				}
				else {
					currentPath = "";
				}

				String[] referencedResources = assetRefs.getResourceReferences();
				FileURIPropCnr[] assetFiles = new FileURIPropCnr[referencedResources.length];
				String[] propNames = new String[referencedResources.length];
				// Walks the list backwards, but each result is stored at its own index, so the
				// arrays keep the order of getResourceReferences().
				for (idx = referencedResources.length; --idx >= 0; ) {
					reference = referencedResources[idx];
					// A reference without a colon is relative and takes the prefix of the owning
					// AssetReferences.
					if (reference.indexOf(':') < 0) {
						reference = currentPath + reference;
					}
					jarEntry = jarFile.getJarEntry(reference.replace(":/", "/"));
					if (jarEntry == null) {
						throw new IOException("Failed resolving the asset(s) reference \"" + reference + "\" to in Jar file " + jarFile.getName());
					}
					if (jarFile.getEntryData(jarEntry) == null) {
						throw new IOException("Failed loading data of the asset(s) reference \"" + reference + "\" to in Jar file " + jarFile.getName());
					}
					URL url = jarFile.getURL(jarEntry);
					long lm = jarEntry.getTime();
					if (lm <= 0) {
						lm = lmtime;
					}
					resources.put(reference, new WSJarResourceFile(jarFile, jarEntry, lm, url));

					// The resolved file will be this Jar file.
					assetFiles[idx] = new FileURIPropCnr(Atom.FILENAME, url, lm, jarEntry.getSize());
					propNames[idx] = reference.replace(':', '$');
				}
				assetRefs.assignServerAppFiles(assetFiles, propNames);
			}
		}
		else {
			// Without a Jar the root starts empty, and module projects are added through
			// addModuleProject().
			appPropCnr = new AppPropCnr(Atom.get(id));
		}

		this.appRoot = appPropCnr;
		this.jarFile = jarFile;
		fileResources = resources;
	}

	public AppDefinition getAppDefinition() {
		return appDefinition;
	}

	/**
	 * Returns the canonical Jar path, or else the comma-separated canonical development
	 * directories of the modules. Without a Jar this reads moduleProjects, which only prepare()
	 * assigns.
	 */
	public String getAppFileSystemLocation() {
		if (jarFile != null) {
			return Utilities.getCanonicalFile(jarFile.getJarFile()).getPath();
		}

		StringBuilder location = new StringBuilder();
		ModuleProjectPropCnr[] modules = getModuleProjects().clone();
		for(ModuleProjectPropCnr module : modules) {
			File moduleDir = module.getDevelopmentDirectory();
			if (moduleDir != null) {
				if (location.length() > 0) {
					location.append(", ");
				}
				location.append(Utilities.getCanonicalFile(moduleDir).getPath());
			}
		}

		// Reached when no module has a development directory.
		return location.length() > 0 ? location.toString() : "ERROR: Module projects directories not found";
	}

	public boolean areProjectsLoaded() {
		return projectsLoaded;
	}

	public boolean areProjectsLoadedForReferences() {
		return projectsLoadedForReferences;
	}

	/**
	 * Marks this factory as disposed and releases its resources once no application sessions remain.
	 * This method must be syncronized with AppFactory.onApplicationSessionStopped().
	 */
	public void dispose() {
		// Make sure we don't dispose twice if two sessions are disconnected conincidentally
		synchronized(this) {
			// A second call is a no-op once disposed is set.
			if (disposed) {
				return;
			}

			// The appFactory is disposed after last iiziApp sessions is disconnected
			disposed = true;

			// Fast return in case there are still sessions active
			if (activeSessionCount > 0) {
				// With sessions still open, the last onApplicationSessionStopped() clears the
				// resources instead.
				return;
			}
		}

		// Runs outside the lock, after disposed is set and no session was counted.
		clearResources();
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Releases the root, the reference retrievers, the font lists and the class loader. A failure
	 * to close the loader is only logged.
	 */
	private void clearResources() {
		appRoot.dispose();
		virtualizedReferenceRetrievers.clear();
		fontFilesByFamily.clear();

		// Close any resources used for class loading of Java classes
		AppModuleClassLoader ccl = commonClassLoader;
		if (ccl != null) {
			try {
				ccl.close();
			}
			catch (IOException e) {
				ILog.WARNING(getClass(), "Failed closing class loader for app ID '" + appId + "'");
			}
		}
	}

	/**
	 * Called when a client session for a session gyro with a completed handshake has been
	 * connected belonging to the application.
	 * This method must be syncronized with AppFactory.onApplicationSessionStopped().
	 */
	public synchronized void onApplicationSessionStarted(AppSessionGyro appGyro) {
		// The count is only kept under this object's lock, the same lock dispose() and
		// onApplicationSessionStopped() use.
		assert appGyro != null : "No appGyro instance";

		// Increment number of sessions currently relating to this application
		++activeSessionCount;
	}

	/**
	 * Called when client session belonging to the application has been disconnected.
	 */
	public void onApplicationSessionStopped(AppSessionGyro appGyro) {
		// Make sure we don't dispose twice if two sessions are disconnected conincidentally
		synchronized(this) {
			// The appFactory is disposed after last iiziApp sessions is disconnected
			if (activeSessionCount == 0) {
				// The count never goes below zero. An extra call is logged with a stack trace and
				// otherwise ignored.
				ILog.SEVERE(getClass(), "onApplicationSessionStopped called too many times", new Exception("STACK TRACE"));
				return;
			}

			// Has application already been disposed, or are there still more sessions active
			if (--activeSessionCount > 0 || !disposed) {
				return;
			}
		}

		clearResources();
	}

	@Override
	public AppFactory getAppFactory() {
		return this;
	}

	@Override
	protected void finalize() throws Throwable {
		// Last-resort cleanup for a factory that was never disposed.
		if (!disposed) {
			ILog.WARNING(getClass(), "Application '" + appId + "' factory instance not disposed: disposing of it now");
			dispose();
		}
		if (!appRoot.isDisposed()) {
			ILog.WARNING(getClass(), "Application '" + appId + "' container not disposed: disposing of it now, remaining application sessions = " + activeSessionCount);
			appRoot.dispose();
		}
		super.finalize();
	}

	public String getServerEnvironmentName() {
		// A null environment name falls back to the server's default configuration environment.
		return serverEnvironmentName != null ? serverEnvironmentName : ServerShell.getInstance().getServerProperties().getServerSettings().getDefaultServerConfigurationEnvironmentName();
	}

	public ServerConfigEnvProps getServerConfigEnvProps() {
		ServerSettings serverSettings = ServerShell.getInstance().getServerProperties().getServerSettings();
		String environmentName = serverEnvironmentName != null ? serverEnvironmentName : serverSettings.getDefaultServerConfigurationEnvironmentName();
		ServerConfigEnvProps configEnvProps = serverSettings.getServerConfigEnvironment(environmentName);
		// A missing environment is logged and null is still returned, so callers must handle null.
		if (configEnvProps == null) {
			// Consider this to be a fatal problem
			ILog.SEVERE(getClass(), "Failed getting the server configuration environment \"" + environmentName + "\"");
		}
		return configEnvProps;
	}

	public IServerApplicationSetupPropCnr[] getServerApplicationSetup(String setupName) {
		IServerApplicationSetupPropCnr[] setups = null;
		ServerConfigEnvProps configEnvProps = getServerConfigEnvProps();
		if (configEnvProps != null) {
			setups = configEnvProps.getServerApplicationSetup(setupName);
			// A missing setup is logged and null is returned. The log message names the setup as
			// an environment.
			if (setups == null) {
				// Consider this to be a fatal problem
				ILog.SEVERE(getClass(), "Failed getting the server configuration environment \"" + setupName + "\"");
			}
		}
		return setups;
	}

	public void initialize(IServer server) {

		// Initialize the environment of the iizi page
		appRoot.initialize(this, server.getServerProperties().getEnvironment());

		// Register default virtualized reference lookup retriever
		virtualizedReferenceRetrievers.put("vs", vsRetriever);
		virtualizedReferenceRetrievers.put("panel", panelRetriever);
	}

	public IJarFile getJarFile() {
		return jarFile;
	}

	public void registerVirtualizedReferenceLookupRetriever(String scheme, IVirtualizedReferenceLookupRetriever retriever) {
		virtualizedReferenceRetrievers.put(scheme, retriever);
	}

	public IVirtualizedReferenceLookup getVirtualizedReferenceLookupRetriever(String reference) {
		// The scheme is the segment between ":/" and the next '/', so "mod:/vs/x" gives "vs".
		// Without either marker, or with an unknown scheme, this returns null.
		int idx = reference.indexOf(":/");
		if (idx > 0) {
			idx += 2;
			int idx2 = reference.indexOf('/', idx);
			if (idx2 > 0) {
				String scheme = reference.substring(idx, idx2);
				IVirtualizedReferenceLookupRetriever retriever = virtualizedReferenceRetrievers.get(scheme);
				if (retriever != null) {
					return retriever.getIVirtualizedReferenceLookup(reference);
				}
			}
		}
		return null;
	}

	@Override
	public ClassLoader getCommonClassLoader() {
		return commonClassLoader;
	}

	public PropMgr createPropMgr(ServerShell shell) {
		// The class name map is created once
		if (clientClassNameMap == null) {
			// Built on the first call and reused by every later property manager.
			clientClassNameMap = ServerShell.getInstance().getPropertyFactory().createClientClassNameMap(true);

			// Make sure the VContainer is handled correctly
			clientClassNameMap.put("com.galvedor.server.app.VirtualsContainer$VContainer", "PropCnr");
		}

		// The propertyFactory is obtained from the server shell
		PropMgr propMgr = shell.getPropertyFactory().createPropertyManager(1, clientClassNameMap);
		propMgr.setProvider(this);
		return propMgr;
	}

	public void addModuleProject(ModuleProjectPropCnr moduleProject) throws PropException {
		appRoot.addProp(moduleProject);
	}

	public ModuleProjectPropCnr getModuleProject(String name) {
		return appRoot.getProp(name, ModuleProjectPropCnr.class);
	}

	public ModuleProjectPropCnr[] getModuleProjects() {
		// Returns a copy so callers cannot change the stored array. moduleProjects is null until
		// prepare() runs.
		return moduleProjects.clone();
	}

	public ModuleProjectSettings getModuleSettings() {
		// Only the settings of the first module project found in the root are used.
		for (GProp<?> prop : appRoot.getProps()) {
			if (prop instanceof ModuleProjectPropCnr) {
				return ((ModuleProjectPropCnr) prop).getSettings();
			}
		}
		return null;
	}

	public Map<String, String> getCustomAppMap() {
		ModuleProjectSettings moduleSettings = getModuleSettings();
		return moduleSettings != null ? moduleSettings.getCustomAppMap() : null;
	}

	public Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> getExternalAuthenticationProviderMap() {
		// Double check locking pattern
		Map<AuthenticationProvider, IServiceCreator<? extends AbstractOAuthService>> map = this.externalAuthenticationProviderMap;
		if (map == null) {
			synchronized(this) {
				map = this.externalAuthenticationProviderMap;
				if (map == null) {
					Map<String, String> settingsMap = getCustomAppMap();
					if (settingsMap != null) {
						map = new LinkedHashMap<>();
						for (AuthenticationProvider provider : AuthenticationProvider.values()) {
							String clientID = settingsMap.get(provider.providerName + ".clientID");
							String clientSecret = settingsMap.get(provider.providerName + ".clientSecret");
							if (clientID != null && !clientID.isEmpty() && clientSecret != null && !clientSecret.isEmpty()) {

								IServiceCreator<? extends AbstractOAuthService> initializer = null;
								String[] scopes = null;
								String scopesList = settingsMap.get(provider.providerName + ".scopes");
								if (scopesList != null) {
									scopesList = scopesList.trim();
									if (!scopesList.isEmpty()) {
										// Scopes are split on spaces, so "email profile" gives
										// {"email", "profile"}. A blank or absent value leaves
										// scopes null.
										StringTokenizer st = new StringTokenizer(scopesList, " ");
										int n = st.countTokens();
										if (n > 0) {
											scopes = new String[n];
											for (int i = 0; i < n; i++) {
												scopes[i] = st.nextToken();
											}
										}
									}
								}

								switch (provider) {
								case Facebook:
									initializer = Facebook.initialize(clientID, clientSecret, scopes);
									break;
								case Google:
									initializer = Google.initialize(clientID, clientSecret, scopes);
									break;
								case LinkedIn:
									initializer = LinkedIn.initialize(clientID, clientSecret, scopes);
									break;
								case Microsoft:
									// Microsoft also reads "<providerName>.tenant", which may be
									// null. Twitter takes no scopes.
									String tenantID = settingsMap.get(provider.providerName + ".tenant");
									initializer = Microsoft.initialize(tenantID, clientID, clientSecret, scopes);
									break;
								case Twitter:
									initializer = Twitter.initialize(clientID, clientSecret);
									break;
								}
								if (initializer != null) {
									map.put(provider, initializer);
								}
							}
						}
					}
				}
			}
			// The result is always unmodifiable. With no settings map or no configured provider it
			// is an empty map.
			map = map != null && !map.isEmpty() ? Collections.unmodifiableMap(map) : Collections.emptyMap();
		}
		return map;
	}

	public List<String> getPossibleLanguages() {
		// Cached after the first computation
		List<String> languages = possibleLanguages;
		if (languages != null) {
			return languages;
		}

		// The union of all module languages, without duplicates and sorted with
		// Utilities.COLLATOR.
		HashSet<String> bag = new HashSet<>();
		for (ModuleProjectPropCnr moduleProject : getModuleProjects()) {
			bag.addAll(moduleProject.getPossibleLanguages());
		}

		languages = new ArrayList<>(bag);
		languages.sort(Utilities.COLLATOR);
		return possibleLanguages = Collections.unmodifiableList(languages);
	}

	/**
	 * Must be called once, before anything that reads moduleProjects. Returns the number of
	 * class/method errors plus property errors, and 0 means a clean load.
	 */
	public int prepare(ClassLoader classLoader, Set<File> appClassPathFiles) throws PropException, IOException {
		// This method can only be called once
		if (commonClassLoader != null) {
			// The class loader doubles as the "already prepared" marker.
			throw new IllegalStateException("Already prepared");
		}

		if (classLoader == null) {
			// A null loader falls back to the loader of this class.
			classLoader = getClass().getClassLoader();
		}

		moduleProjects = appRoot.getProps(ModuleProjectPropCnr.class);

		commonClassLoader = new AppModuleClassLoader(this, classLoader, appClassPathFiles);

		// Collect all the font-files available for fonts families
		HashMap<String, List<FontFiles>> temp = new HashMap<>();
		for (ModuleProjectPropCnr moduleProject : getModuleProjects()) {
			PropCnr styleDir = moduleProject.getProp(BaseModules.STYLE.getModuleDirectory(), PropCnr.class);
			if (styleDir != null) {
				for (FontFiles fontFiles : styleDir.getAllProps(FontFiles.class)) {
					String fontFamily = fontFiles.getFontFamily();
					List<FontFiles> listFontfiles = temp.get(fontFamily);
					if (listFontfiles == null) {
						listFontfiles = new ArrayList<>();
						temp.put(fontFamily, listFontfiles);
					}
					listFontfiles.add(fontFiles);
				}
			}
		}
		// Each family keeps its files in module order, and every list is exposed read-only.
		for (Map.Entry<String, List<FontFiles>> entry : temp.entrySet()) {
			fontFilesByFamily.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
		}

		// Set before resolveReferences(), so both flags already read true while references are
		// resolved.
		projectsLoadedForReferences = true;
		projectsLoaded = true;

		// Resolve the references
		appRoot.resolveReferences(false);

		// Check that all URI references resolve to something
		ArrayList<PropErrorItemOrigin> propErrors = new ArrayList<>();
		appRoot.getErroredPropItems(propErrors, true);

		// Check that all classes and methods can be resolved in the class path
		List<Throwable> errors = appRoot.prepare(this);

		// Get a sring for the application/module loading information
		StringBuilder sb = new StringBuilder("iiziApp '").append(appId).append("' loaded @").append(System.currentTimeMillis() - startTimeMillis).append("ms");
		int nErrors = errors.size();
		int nPropErrors = propErrors.size();
		if (nErrors > 0 || nPropErrors > 0) {
			if (nErrors > 0) {
				sb.append(" with ").append(nErrors).append(" class/method error");
				if (nErrors > 1) {
					sb.append('s');
				}
			}
			if (nPropErrors > 0) {
				sb.append(nErrors > 0 ? " and " : " with ");
				sb.append(nPropErrors).append(" property error");
				if (nPropErrors > 1) {
					sb.append('s');
				}
			}
			for (Throwable t : errors) {
				sb.append("\n - ").append(t.getMessage());
			}
			for (PropErrorItemOrigin puecf : propErrors) {
				sb.append("\n - [").append(puecf.reference).append("]  ").append(puecf.errorItem.getMessage());
			}
			ILog.WARNING(AppFactory.class, sb.toString());
		}
		else {
			ILog.INFO(AppFactory.class, sb.toString());
		}
		return nErrors + nPropErrors;
	}

	@Override
	public String getAppID() {
		return appId;
	}

	public boolean isUserAuthenticationAlwaysRequired() {
		Boolean authReq = userAuthenticationAlwaysRequired;
		// True as soon as any module requires authentication, and the answer is kept once
		// computed.
		if (authReq == null) {
			authReq = false;
			for (ModuleProjectPropCnr moduleProject : getModuleProjects()) {
				if (moduleProject.isUserAuthenticationAlwaysRequired()) {
					authReq = true;
					break;
				}
			}
			userAuthenticationAlwaysRequired = authReq;
		}
		return authReq;
	}

	public AppPropCnr getAppRoot() {
		return appRoot;
	}

	/**
	 * Gets the file or Jar resource for a reference.
	 * @return an instance of File or WSJarResourceFile, or null if not found
	 */
	@Override
	public Object getFileOrResource(String context) {
		// In Jar mode only the preloaded map is consulted, and an unknown reference gives null
		// without falling back to module props.
		if (fileResources != null) {
			return fileResources.get(context);
		}

		GProp<?> propResource = appRoot.getModulePropFromReference(appRoot, context);
		if (propResource instanceof FileURIPropCnr) {
			FileURIPropCnr fileURI = (FileURIPropCnr) propResource;
			// Only asset files that have a local File are returned.
			if (fileURI.isAssetFile()) {
				File file = ((FileURIPropCnr) propResource).getFile();
				if (file != null) {
					return file;
				}
			}
		}

		return null;
	}

	/**
	 * Gets the {@link FontFiles}es for the specified family in this app
	 * @param family the FontFile's family name.
	 * @return the FontFiles list for the specfied family.
	 */
	public List<FontFiles> getFontFiles(String family) {
		return fontFilesByFamily.get(family);
	}

	@Override
	public GProp<?> getRuntimePropFromReference(String reference, boolean soft) {
		// A virtual scheme is tried first. The module lookup is used when no retriever or lookup
		// exists, or when a soft lookup finds nothing. A non-soft lookup returns the virtual
		// result even when it is null.
		int idx = reference.indexOf(":/");
		if (idx > 0) {
			idx += 2;
			int idx2 = reference.indexOf('/', idx);
			if (idx2 > 0) {
				String scheme = reference.substring(idx, idx2);
				IVirtualizedReferenceLookupRetriever ref = virtualizedReferenceRetrievers.get(scheme);
				if (ref != null) {
					IVirtualizedReferenceLookup lookup = ref.getIVirtualizedReferenceLookup(reference);
					if (lookup != null) {
						GProp<?> result = lookup.getVirtualizedPropFromReference(reference);
						if (result != null || !soft) {
							return result;
						}
					}
				}
				return appRoot.getModulePropFromReference(appRoot, reference);
			}
		}
		return null;
	}

	/**
	 * Preference order: the client session on this thread, then the app session, then the root
	 * default.
	 */
	@Override
	public EnvProps getEnvironment() {

		// Try to see if we have a client gyro environment available for the current thread
		EnvProps env = null;
		ClientSessionGyro gyro = ClientSessionGyro.getSessionInstance();
		if (gyro != null) {
			env = gyro.getEnvironment();
		}

		// If a client gyro is not available then try to see if a default application gyro environment is available
		if (env == null) {
			AppSessionGyro appGyro = AppSessionGyro.getSessionInstance();
			if (appGyro != null) {
				env = appGyro.getEnvironment();
			}
		}

		// If not available then used the default environment held by the root
		if (env == null) {
			env = appRoot.getEnvironment();
		}

		return env;
	}

	@Override
	public PropCnr getRootFromName(GProp<?> gprop, String name) {
		// The name will now always be the name of a module-project
		return getModuleProject(name);
	}

	@Override
	public String getHTTPServer() {
		// Referencing will be absolute
		return "";
	}

	@Override
	public IImageTarget getImageTarget(String reference) {
		// Anything that is not an IImageTarget, including a missing prop, gives null.
		GProp<?> gprop = appRoot.getPropFromReference(reference);
		return gprop instanceof IImageTarget ? ((IImageTarget) gprop) : null;
	}

	@Override
	public boolean doAddReference() {
		// References should not be added to the AppRoot
		return false;
	}

	@Override
	public boolean shouldResolve() {
		return true;
	}

	@Override
	public GProp<?> getResolveReferenceProperty() {
		return appRoot;
	}

	@Override
	public String getResourcePrefix() {
		return resourcePrefix;
	}

	@Override
	public double getDPR() {
		// getDPR() and getTargetLanguageCode() follow the same thread-bound environment chosen by
		// getEnvironment().
		return getEnvironment().getDPR();
	}

	@Override
	public String getTargetLanguageCode() {
		return getEnvironment().getLanguageCode();
	}

	@Override
	public boolean installFont(String family) {
		ClientSessionGyro gyro = ClientSessionGyro.getSessionInstance();
		// Without a client session on this thread no font is installed and false is returned.
		return gyro != null ? gyro.installFont(family) : false;
	}

	@Override
	public boolean installFonts(List<FontFiles> fontFiles) {
		ClientSessionGyro gyro = ClientSessionGyro.getSessionInstance();
		return gyro != null ? gyro.installFonts(fontFiles) : false;
	}

	@Override
	public int cacheSVG(String svg) {
		ClientSessionGyro gyro = ClientSessionGyro.getSessionInstance();
		if (gyro != null) {
			return gyro.getKStringInfoProvider().cacheSVG(svg);
		}
		// Only meaningful on a thread with a client session. Otherwise the call is logged with a
		// stack dump and 0 is returned.
		ILog.SEVERE(getClass(), "This method should not have been called", new Exception("Stack dump"));
		return 0;
	}

	@Override
	public boolean cacheCustomCSS(String mediaQuery) {
		ClientSessionGyro gyro = ClientSessionGyro.getSessionInstance();
		if (gyro != null) {
			return gyro.getKStringInfoProvider().cacheCustomCSS(mediaQuery);
		}
		// Without a client session the call is logged and false is returned.
		ILog.SEVERE(getClass(), "This method should not have been called", new Exception("Stack dump"));
		return false;
	}

	/**
	 * Depth-first over nested containers, keeping only resources that report themselves relevant
	 * to the gyro.
	 */
	private void collectPreloadClientCacheResources(PropCnr container, ClientSessionGyro gyro, ArrayList<PreloadClientCacheResource> result) {
		if (container instanceof IClientCachePreload) {
			IClientCachePreload preload = (IClientCachePreload) container;
			for (PreloadClientCacheResource resource : preload.getPreloadClientCacheResources(gyro)) {
				if (resource.isRelevant(gyro)) {
					result.add(resource);
				}
			}
		}

		for (GProp<?> prop : container.getProps()) {
			if (prop instanceof PropCnr) {
				collectPreloadClientCacheResources((PropCnr) prop, gyro, result);
			}
		}
	}

	public List<PreloadClientCacheResource> getPreloadClientCacheResources(ClientSessionGyro gyro) {
		ArrayList<PreloadClientCacheResource> result = new ArrayList<>();
		for (ModuleProjectPropCnr mp : getModuleProjects()) {
			collectPreloadClientCacheResources(mp, gyro, result);
		}
		return result;
	}

	public IUserAuthenticationUI getUserAuthenticationUI() {
		// Double check locking pattern
		IUserAuthenticationUI ui = this.userAuthenticationUI;
		if (ui == null) {
			synchronized(this) {
				ui = this.userAuthenticationUI;
				if (ui == null) {
					this.userAuthenticationUI = ui = new AppAuthenticationUI(this);
				}
			}
		}
		return ui;
	}

	/**
	 * Gets the HTML file customized as a Progressive Web App for the given language, or null if none was generated.
	 * A copy of the HTML that is used is also saved to a temporary file.
	 */
	public File getCustomizedAppHTML(ServerShell shell, File sourceFile, String language) {
		// The setup runs once. The flag is set before the work, so a failed setup is not retried
		// and every later call returns null.
		if (!customizedAppHtmlInitialized) {
			synchronized(this) {
				if (!customizedAppHtmlInitialized) {
					customizedAppHtmlInitialized = true;
					// The PWA settings come from the first module project only.
					pwaProps = moduleProjects[0].getPWAProps();
					if (pwaProps != null) {
						String serverBaseURL = shell.getExternalWebServerBaseURL();
						try {
							pwaFilesDirectory = new File(shell.getCurrentDirectory(), "pwa-files").getCanonicalFile();
							Files.createDirectories(pwaFilesDirectory.toPath());
							pwaHtmlCustomizer = new PWACustomHTML(pwaFilesDirectory, sourceFile, appId, pwaProps, this, serverBaseURL);
						}
						catch(IOException | InvalidPathException e ) {
							ILog.SEVERE(getClass(), "Failed initializing Progressive Web App HTML customizer for app ID \"" + appId + "\": ", e);
						}
					}
				}
			}
		}

		File customHTMLFile = null;
		if (pwaHtmlCustomizer != null) {
			try {
				System.err.println("Customize file " + sourceFile + " for appID = " + appId + " and language " + language);
				customHTMLFile = pwaHtmlCustomizer.getGenerateHTML(language);
			}
			catch (IOException e) {
				ILog.SEVERE(getClass(), "Failed generating customized HTML from file \"" + sourceFile + "\" for app ID \"" + appId + "\" and language code \"" + language + "\"", e);
			}
		}

		// Save a copy of the HTML that is used
		boolean pwaCustomized = customHTMLFile != null;
		if (pwaCustomized) {
			sourceFile = customHTMLFile;
		}
		// A copy is saved on every call: of the customized HTML when one was generated, and of the
		// source file otherwise.
		saveCopyToTempFile(sourceFile, language, pwaCustomized);

		return customHTMLFile;
	}

	private void saveCopyToTempFile(File sourceFile, String language, boolean pwaCustomized) {
		if (language == null) {
			language = "-nolang-";
		}
		// Spaces and colons are replaced so the date text fits in a file name. For example,
		// "12:30:05" becomes "12.30.05".
		String dateText = Utilities.formatCurrentDate().replace(' ', '_').replace(':', '.');
		File tempFile = null;

		try {
			String filePrefix = sourceFile.getName();
			if (pwaCustomized) {
				filePrefix += ".PWA";
			}
			filePrefix += ".appID=" + appId + ".lang=" + language + '.' + dateText;
			// The null suffix gives the default ".tmp". The prefix always holds ".appID=", which
			// keeps it above the three-character minimum of createTempFile.
			tempFile = File.createTempFile(filePrefix, null);

			try (BufferedReader reader = new BufferedReader(new FileReader(sourceFile, StandardCharsets.UTF_8))) {
				try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile, StandardCharsets.UTF_8)))) {
					// Copies line by line, so the original line endings are replaced by the
					// platform line separator.
					for (;;) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						writer.println(line);
					}
				}
			}
		}
		catch (IOException ioe) {
			// Failures are only logged, and never stop the HTML from being served.
			String fileDescription = pwaCustomized ? "PWA-customized" : "non-PWA-file";
			String tempFileName = tempFile != null ? tempFile.toString() : "failed creating temp-file";
			ILog.WARNING(getClass(), "Failed creating temporary file for '" + sourceFile + "' for generated " + fileDescription + " as " + tempFileName, ioe);
		}
	}

	/**
	 * Returns whether or not the user of this server is currently authorised to log in.
	 * @see #setUserLoginEnabled(boolean)
	 * @return {@code true} if and only if the user of this server has been authorised to log in.
	 */
	public final boolean isUserLoginEnabled() {
		return userLoginEnabled;
	}

	/**
	 * Sets the permission for the user to log in.
	 * @param userLoginEnabled {@code true} if user authorisation is to be set or {@code false} if revoked.
	 */
	public final void setUserLoginEnabled(boolean userLoginEnabled) throws SecurityException {
		this.userLoginEnabled = userLoginEnabled;
	}

	/**
	 * Checks whether the current time is a point in time where authorised users can log into any session
	 * on this server.
	 * @return {@code true} if and only if the current time is a point in time where authorised users can log in.
	 */
	public final boolean isUserLoginPermittedNow() {
		// Test flags and specific times
		TimeInterval[] intervals;
		// The intervals are copied under the lock and checked outside it, so additions during the
		// check do not affect it.
		synchronized(userLoginProhibitedIntervals) {
			int n = userLoginProhibitedIntervals.size();
			if (n == 0) {
				return true;
			}

			intervals = userLoginProhibitedIntervals.toArray(new TimeInterval[n]);
		}

		long timeMillis = System.currentTimeMillis();
		for(TimeInterval interval : intervals) {
			if (interval.isIncluded(timeMillis)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Gets the time intervals during which users are not permitted to log in to this app.
	 * @return a potentially empty array of time interval instances during which users are not permitted to log in.
	 */
	public final TimeInterval[] getUserLoginProhibitedIntervals() {
		synchronized(userLoginProhibitedIntervals) {
			int n = userLoginProhibitedIntervals.size();
			// An empty list gives the shared NO_INTERVALS array instead of a new one.
			return n == 0 ? TimeInterval.NO_INTERVALS : userLoginProhibitedIntervals.toArray(new TimeInterval[n]);
		}
	}

	/**
	 * Adds an interval of time during which users are prohibited from logging into this server.
	 * @param interval the time interval withing which users are prohibited from logging in.
	 * @return {@code true} if the the interval was added or {@code false} if the interval was already added.
	 */
	public final boolean addUserLoginProhibitedInterval(TimeInterval interval) throws SecurityException {
		synchronized(userLoginProhibitedIntervals) {
			// An interval already present according to equals() is not added again, and false is
			// returned.
			return !userLoginProhibitedIntervals.contains(interval) ? userLoginProhibitedIntervals.add(interval) : false;
		}
	}

	public boolean usesExternalLogin() {
		int usesExternalLogin = externalLoginUsedCache;
		if (usesExternalLogin < 0) {
			usesExternalLogin = 0;
			// Reads moduleProjects directly, so prepare() must have run first.
			for (ModuleProjectPropCnr module : moduleProjects) {
				if (module.getSettings().isExternalLoginUsed()) {
					usesExternalLogin = 1;
					break;
				}
			}
			// The answer is only cached once the projects are loaded, so an earlier result is
			// computed again next time.
			if (projectsLoaded) {
				externalLoginUsedCache = usesExternalLogin;
			}
		}
		return usesExternalLogin > 0;
	}
}
