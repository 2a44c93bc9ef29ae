package com.galvedor.server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.jetty.RunConfigurationWebServer;
import com.galvedor.jetty.WSHelper;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.monitor.VirtualizedMonitorEndPointConstructor;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.server.push.PushNotificationInterceptor;
import com.galvedor.server.run.remote.RemoteBuilderEndPointConstructor;
import com.galvedor.server.run.remote.RuntimeBuilderServer;
import com.galvedor.server.vsviewer.VSViewerEndPointConstructor;
import com.galvedor.web.ICommonServletInterface;

/**
 * The development server started behind the licence gate, for the tests and for runs by hand. It takes the arguments
 * of the README's start command ({@code -config}, {@code -app}, {@code -project}, {@code -appjar}) and does what
 * {@link JettyRunConfiguration#main} does up to the gate, then what {@link JettyRunConfiguration#onStartServer} does
 * after its licence check, then {@link JettyRunConfiguration#loadApplications()} and the rest of
 * {@link ServerShell#startServer()}, with the same objects in the same order. The licence is never asked for: the gate
 * stays where it is, and this class starts at the step after it.
 * <p>
 * The web server listens on a free loopback port, and the Derby network server, started on another free loopback
 * port, keeps its files in a temporary folder. With {@code -module}, or as a RuntimeBuilderServer, it is the
 * production flavour, and the server modules are added once the database runs.
 */
public final class StartBehindTheGate {

	/** The running server */
	public final JettyRunConfiguration server;

	/** The port of the web server on the loopback address */
	public final int port;

	private final Path directory;

	private StartBehindTheGate(JettyRunConfiguration server, int port, Path directory) {
		this.server = server;
		this.port = port;
		this.directory = directory;
	}

	/**
	 * Starts the server behind the licence gate.
	 *
	 * @param args the arguments of the README's start command
	 * @return the started server
	 * @throws Exception when the server cannot start, after disposing what was started
	 */
	public static StartBehindTheGate start(String... args) throws Exception {
		return start(JettyRunConfiguration.class, args);
	}

	/**
	 * Starts a server of the given class behind the licence gate, as its main starts it: the RuntimeBuilderServer in
	 * the production flavour, with its remote builder end point registered before the steps after the gate.
	 *
	 * @param serverClass the class of the server
	 * @param args the arguments of the README's start command
	 * @return the started server
	 * @throws Exception when the server cannot start, after disposing what was started
	 */
	public static StartBehindTheGate start(Class<? extends JettyRunConfiguration> serverClass, String... args) throws Exception {
		return start(0, serverClass, args);
	}

	/**
	 * Starts a server of the given class behind the licence gate, its web server on a given port of the loopback
	 * address, e.g. 80, the port of the domain's web server that Let's Encrypt reaches.
	 *
	 * @param webPort the port of the web server, 0 for a free port
	 * @param serverClass the class of the server
	 * @param args the arguments of the README's start command
	 * @return the started server
	 * @throws Exception when the server cannot start, after disposing what was started
	 */
	public static StartBehindTheGate start(int webPort, Class<? extends JettyRunConfiguration> serverClass, String... args) throws Exception {
		// JettyRunConfiguration.main up to the gate: the production flavour takes server modules
		final boolean production = List.of(args).contains("-module") || serverClass == RuntimeBuilderServer.class;
		RunMode.setRunMode(production ? RunMode.SERVER : RunMode.SERVER_DEVELOPMENT);
		final List<IServerModule<?>> modules = new ArrayList<>();
		ILog.setLogLevel(ILog.INFO);
		File configFile = new File("config.iiziServer").getAbsoluteFile();
		final Map<String, String> aliases = new HashMap<>();
		final LinkedHashMap<String, AppDefinition> appDefinitions = new LinkedHashMap<>();
		String appId = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			final String arg = args[i + 1];
			switch (args[i].toLowerCase()) {
			case "-config" -> configFile = new File(arg).getCanonicalFile();
			case "-app" -> {
				appId = arg;
				if (IServer.validateAppID(appId) != null || aliases.putIfAbsent(appId, appId) != null) {
					throw new IllegalArgumentException("Invalid or repeated app ID " + appId);
				}
			}
			case "-project" -> appDefinitions.computeIfAbsent(appId, id -> new AppDefinition(id, "default", null, true))
				.addModuleDirectory(new File(arg).getCanonicalFile());
			case "-appjar" -> appDefinitions.put(appId, new AppDefinition(appId, "default", new File(arg).getCanonicalFile(), true));
			case "-module" -> modules.add(IServerModule.class.cast(Class.forName(arg).getDeclaredConstructor().newInstance()));
			default -> throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		final JettyRunConfiguration server = serverClass.getConstructor(File.class, String.class, String.class, boolean.class,
			AppDefinition[].class, Map.class).newInstance(configFile, null, null, true, appDefinitions.values().toArray(new AppDefinition[0]), aliases);
		final Path directory = Files.createTempDirectory("iiziServer");
		try {
			SystemApp.loadApp(server.getPropertyFactory(), server.getPropertyManager());
			final ServerSettings settings = server.getServerSettings();
			server.loadPluginsAndConfig();
			server.configureSessionMgr();

			// This machine only: the web server on a free loopback port, the database in the temporary folder
			final int port = webPort > 0 ? webPort : freePort();
			for (final WebServerPortConfig portConfig : settings.getProps(WebServerPortConfig.class)) {
				((IntProp)portConfig.getProp("port")).setPropValue(port);
			}
			TestDatabase.start(directory);
			// The modules, once their database is there
			for (final IServerModule<?> module : modules) {
				server.addModule(module);
			}

			// ServerShell.startServer: onStartServer after the licence check, then the applications
			setField(ServerShell.class, server, "state", IServer.State.STARTING);
			ILog.INFO(server.getClass(), "Starting server behind the licence gate");
			if (server instanceof RuntimeBuilderServer) {
				// RuntimeBuilderServer.onStartServer, before JettyRunConfiguration's
				server.registerEndPointConstructor(new RemoteBuilderEndPointConstructor(true));
			}
			onStartServerAfterTheGate(server);
			server.loadApplications();
			setField(ServerShell.class, server, "state", IServer.State.STARTED);
			// ServerShell.startServer, once the server is started: the Let's Encrypt renewals
			for (final WebServerPortConfig portConfig : server.getServerSettings().getProps(WebServerPortConfig.class)) {
				for (final LetsEncryptDomain domain : portConfig.getLetsEncryptDomains()) {
					domain.startRenewal(server);
				}
			}
			ILog.INFO(server.getClass(), "Server started");
			return new StartBehindTheGate(server, port, directory);
		} catch (Throwable t) {
			new StartBehindTheGate(server, 0, directory).stop();
			throw t instanceof Exception e ? e : new Exception(t);
		}
	}

	/** What JettyRunConfiguration.onStartServer does after its licence check */
	private static void onStartServerAfterTheGate(JettyRunConfiguration server) throws Exception {
		final ServerSettings cp = server.getServerProperties().getServerSettings();
		final String externalHostName = cp.getExternalHostName();
		final String rootDirectory = cp.getString(Atom.ROOT) != null ? cp.getRootDirectory() : new File(".").getAbsolutePath();
		setField(JettyRunConfiguration.class, server, "rootDirectory", rootDirectory);
		DBUtilities.getPooledConnection().close();
		server.registerEndPointConstructor(new ClientEndPointConstructor());
		if (RunMode.isServerRunDevelopmentMode()) {
			server.registerEndPointConstructor(new VirtualizedMonitorEndPointConstructor());
			server.registerEndPointConstructor(new VSViewerEndPointConstructor());
		}
		final RunConfigurationWebServer webServer = new RunConfigurationWebServer(rootDirectory, server.webServerSettings, server.getWSUploaderService());
		setField(JettyRunConfiguration.class, server, "webServer", webServer);
		server.externalBrowserPages = new ExternalBrowserPagesImpl(server);
		final ICommonServletInterface[] cservices = { PushNotificationInterceptor.register(server), };
		final PortConfig[] pcfgs = webServer.startWebServer(server.externalBrowserPages, server, cp, () -> {
			server.initializeCompressedFiles();
			return null;
		}, cservices);
		for (final WebServerPortConfig portConfig : cp.getProps(WebServerPortConfig.class)) {
			for (final LetsEncryptDomain domain : portConfig.getLetsEncryptDomains()) {
				domain.addConnectorReference(portConfig.getController().getConfiguration());
			}
		}
		final PortConfig last = pcfgs[pcfgs.length - 1];
		final String extUrl = WSHelper.getExternalBaseServerURL(externalHostName, last.bind, last.port, 0, false);
		OAuthEngine.initializeNewInstance(extUrl);
		ILog.INFO(server.getClass(), "Web server external server URL is " + extUrl);
	}

	/**
	 * Stops the server (its applications, end points and web server) and the database, and deletes the temporary
	 * folder.
	 *
	 * @throws IOException on failure stopping the database
	 */
	public void stop() throws IOException {
		server.dispose();
		if (DBUtilities.getDatabaseDirectory().startsWith(directory.toString())) {
			TestDatabase.stop();
		}
		Utilities.deleteDirectoryRecursive(directory, null);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Sets a private field of the server, as the code of the class that declares it does */
	private static void setField(Class<?> declaringClass, JettyRunConfiguration server, String name, Object value) throws ReflectiveOperationException {
		final Field field = declaringClass.getDeclaredField(name);
		field.setAccessible(true);
		field.set(server, value);
	}
}
