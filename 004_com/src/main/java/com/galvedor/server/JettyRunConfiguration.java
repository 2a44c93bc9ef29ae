/*
 * Parses the command line into server, database and application settings, builds the run
 * configuration reflectively and starts the server; as an instance, it supplies the web root,
 * hot-deploy flag, applications and web server to the ServerShell base class. main turns options
 * into AppDefinitions and an alias map. Command-line database values override the server settings,
 * and the rest fall back to them. onStartServer picks the web root, checks the database, starts
 * the web server and derives the external URL from the first suitable port. Every startup failure
 * logs the last recorded reason, disposes the instance, prints the syntax and exits with code 9.
 */
package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.IWebServerCompression;
import com.galvedor.Loggers;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.jdbc.JDBCHelper;
import com.galvedor.jetty.RunConfigurationWebServer;
import com.galvedor.jetty.WSHelper;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.security.CertificateHelper;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.DBApp;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.db.DBFunctions;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.monitor.VirtualizedMonitorEndPointConstructor;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.server.push.PushNotificationInterceptor;
import com.galvedor.server.vsviewer.VSViewerEndPointConstructor;
import com.galvedor.web.ICommonServletInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helps running the IIZI Server with servlet and web server configured from
 * command line, or with an integrated web server
 *
 */
public class JettyRunConfiguration extends ServerShell {

    /**
     * Main method for the Jetty Development Configuration
     *
     * @param args for the application
     */
    public static void main(final String[] args) {
        // Passing true selects development mode, which enables -compressHTML and the Eclipse
        // certificate option and rejects -module.
        main(args, true, JettyRunConfiguration.class);
    }

    /**
     * The class argument lets a subclass reuse this parser; it needs a public constructor with the
     * same six parameter types as this class, or getConstructor fails and startup ends with
     * "Failed server creation".
     */
    protected static void main(final String[] args, final boolean development, final Class<? extends JettyRunConfiguration> clsJettyConfiguration) {
        // The run mode is set before anything else so later checks such as
        // RunMode.isServerRunDevelopmentMode see the right mode.
        RunMode.setRunMode(development ? RunMode.SERVER_DEVELOPMENT : RunMode.SERVER);

        final StringBuilder logo = new StringBuilder()
            .append("\nIIZI ")
            .append(development ? "Development " : "Production ")
            .append("Server, Version ")
            .append(SystemConfig.VERSION_BUILD)
            .append('\n');
        // The length includes the leading and trailing newlines, so length minus 2 dashes
        // underline exactly the visible title text.
        final int lenLogo = logo.length();
        logo.append("-".repeat(lenLogo - 2))
            .append("\n\n")
            // format:off
            .append("(C) Copyright Example Software, 2025.\n"
                + "All rights reserved.")
            // format:on
            .append('\n');

        // Without unlimited cryptography the server exits with code 9 before parsing any argument.
        if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {
            // format:off
            System.err.println(logo + "\nJava Unlimited Cryptography is missing or cannot be configured!\n"
                + "iiziServer does not function if the Java Unlimited JCE Policy is not installed\n"
                + "in JRE/JDK lib/security directory.\n\n"
                + "Please download it from the Oracle Java site\n"
                + "and install it before continuing.\n\n"
                + "iiziServer cannot start.\n\n");
            // format:on
            System.exit(9);
        }

        // With no arguments, only the logo followed by the syntax help is printed, and the process
        // exits.
        if (args.length == 0) {
            System.out.println(addSyntax(development, logo));
            System.exit(9);
        }

        System.out.println(logo);
        // Log level 3 is set here, before the first log call.
        ILog.setLogLevel(3);

        // Modules loaded by -module are kept here so that later unknown options can be offered to
        // them in turn.
        final ArrayList<IServerModule> serverModules = new ArrayList<>();
        // The default is config.iiziServer in the current working directory, replaced by -config.
        File configFile = new File("config.iiziServer").getAbsoluteFile();
        boolean compressHTML = false;
        // Each risky step first records a description here, and the catch block logs whichever
        // description was set last alongside the exception.
        String reason = null;

        JettyRunConfiguration jettyRunConfiguration = null;
        try {
            final int len = args.length;
            String rootDirectory = null;
            String externalServerURL = null;

            String defaultEnvironment = "default";
            String description = null;

            final HashMap<String, String> aliases = new HashMap<>();
            final LinkedHashMap<String, AppDefinition> appDefinitions = new LinkedHashMap<>();
            String appId = null;
            AppDefinition appdef = null;
            // globalHotDeploy applies to every later -app, while hotDeploy is the value used when
            // the current application's definition is created and may be overridden after -app.
            boolean globalHotDeploy = true;
            boolean hotDeploy = globalHotDeploy;

            // Server parameters, collected and bulk set, in order for:
            String databaseDirectory = null; // database directory
            String databaseHost = null; // Derby Network Server host name or IP address
            Integer port = null; // Derby Network Server port (1527)
            Boolean isAutoCreate = null; // true to create an empty database
            Boolean isDisabledAutoServerStart = null; // true to start the database server automatically

            // After -appjar it is 1 so that neither a second jar nor a -project is accepted for
            // the same application; each -app resets it to 0.
            int argMode = 0; // 0 = folder, 1 = jar
            for (int argno = 0; argno < len; ++argno) {
                // Options are matched case-insensitively, so -serverDescr and -compressHTML match
                // their lowercase case labels.
                final String option = args[argno].toLowerCase();
                // An option starting with "##" is skipped together with its parameter; if it is
                // the last argument, nothing else is consumed.
                final boolean isDiscarded = option.startsWith("##");
                // Each pass advances argno to the option's parameter; "break zone" ends the
                // option, and the outer loop's increment moves to the next option. Example:
                // "-dbport 1600" at index 0 reads index 1 as the parameter and continues at index
                // 2.
                zone: while (true) {
                    ++argno;
                    if (argno >= len) {
                        if (isDiscarded) {
                            break;
                        }
                        throw new Exception("Illegal option " + option + ": missing parameter");
                    }
                    if (isDiscarded) {
                        break;
                    }
                    // A parameter that itself starts with "##" is skipped and the following
                    // argument is taken as the parameter instead.
                    if (args[argno].startsWith("##")) {
                        continue;
                    }
                    // Surrounding quotes are removed from the parameter before it is used.
                    final String arg = Utilities.unquotedStringWithSpaces(args[argno]);
                    switch (option) {
                    case "-config":
                        // The path is made canonical, and a missing file stops startup immediately
                        // rather than when the server is built.
                        configFile = new File(arg).getCanonicalFile();
                        if (!configFile.isFile()) {
                            throw new FileNotFoundException("Configuration file '" + configFile.getPath() + "' does not exist");
                        }
                        break zone;
                    case "-defaultenv":
                        if (arg.isEmpty()) {
                            throw new Exception("Empty default server environment name");
                        }
                        defaultEnvironment = arg;
                        break zone;
                    case "-serverdescr":
                        if (arg.isEmpty()) {
                            throw new Exception("Empty server description, often a (double-)quoted string");
                        }
                        if (description != null) {
                            throw new Exception("Server description is set twice, first time = \"" + description + "\"");
                        }
                        description = arg;
                        break zone;
                    case "-compresshtml":
                        if (!development) {
                            throw new Exception(reason = "Unknown option " + option);
                        }
                        // Only "true" or "false" in any letter case is accepted; anything else
                        // aborts with the recorded reason.
                        final boolean isCompress = arg.equalsIgnoreCase(Boolean.TRUE.toString());
                        if (isCompress || arg.equalsIgnoreCase(Boolean.FALSE.toString())) {
                            compressHTML = isCompress;
                        } else {
                            reason = "Set compressHTML flag \"" + arg + "\" error: must be '" + Boolean.TRUE.toString() + "' or '" + Boolean.FALSE.toString() + "'";
                            throw new Exception(reason);
                        }
                        break zone;
                    case "-jdbcdrivers":
                        // "privatecopy" and "private" both select the private JDBC driver
                        // directory; the reason holds the setter's return value.
                        final boolean isJDBCPrivateCopy = arg.equalsIgnoreCase("privatecopy");
                        if (!isJDBCPrivateCopy && !arg.equalsIgnoreCase("private")) {
                            reason = "Set jdbcdrivers flag must be \"" + arg + "\" error: must be 'private' or 'privatecopy'";
                        } else {
                            reason = JDBCHelper.setUsePrivateDirectory(isJDBCPrivateCopy);
                        }
                        break zone;
                    case "-dbconf":
                        reason = "Database configuration directory \"" + Utilities.getCanonicalFile(arg).getPath() + "\" error";
                        DBUtilities.setDBConfDir(arg);
                        break zone;
                    case "-dbdir":
                        reason = "Set database directory \"" + arg + "\" error";
                        databaseDirectory = arg;
                        DBUtilities.setDirectory(arg);
                        break zone;
                    case "-dbhost":
                        reason = "Set database host \"" + arg + "\" error";
                        databaseHost = arg;
                        DBUtilities.setServerHost(arg);
                        break zone;

                    case "-dbport":
                        reason = "Set database port \"" + arg + "\" error";
                        // A non-numeric port throws NumberFormatException, which is logged with
                        // the database port reason set just above.
                        port = Integer.parseInt(arg);
                        DBUtilities.setServerPort(port);
                        break zone;

                    case "-dbautocreate":
                        final boolean isDBAutoCreate = arg.equalsIgnoreCase(Boolean.TRUE.toString());
                        if (!isDBAutoCreate && !arg.equalsIgnoreCase(Boolean.FALSE.toString())) {
                            reason = "Set database auto-creation flag \"" + arg + "\" error: must be '" + Boolean.TRUE.toString() + "' or '" + Boolean.FALSE.toString() + "'";
                            throw new Exception(reason);
                        }
                        isAutoCreate = Boolean.valueOf(isDBAutoCreate);
                        break zone;
                    case "-dbautostart":
                        final boolean isDBAutoStart = arg.equalsIgnoreCase(Boolean.TRUE.toString());
                        if (!isDBAutoStart && !arg.equalsIgnoreCase(Boolean.FALSE.toString())) {
                            reason = "Set database server auto-start flag \"" + arg + "\" error: must be '" + Boolean.TRUE.toString() + "' or '" + Boolean.FALSE.toString() + "'";
                            throw new Exception(reason);
                        }
                        isDisabledAutoServerStart = Boolean.valueOf(isDBAutoStart);
                        break zone;
                    case "-extserverurl":
                        if (arg.isEmpty()) {
                            reason = "External server URL is empty";
                            throw new Exception(reason);
                        }
                        reason = WSHelper.validateExternalHostName(arg);
                        if (reason != null) {
                            throw new Exception(reason);
                        }
                        externalServerURL = arg;
                        break zone;
                    case "-root":
                        reason = "Invalid root: " + arg;
                        File dir = new File(arg).getCanonicalFile();
                        if (dir.isDirectory()) {
                            rootDirectory = dir.getPath();
                            break zone;
                        }
                        throw new FileNotFoundException("Directory '" + dir.getPath() + "' does not exist");
                    case "-hotdeploy":
                        // Boolean.parseBoolean treats any text other than "true" in any case as
                        // false.
                        final boolean yesDeploy = Boolean.parseBoolean(arg);
                        if (appId == null) {
                            // Global tag
                            hotDeploy = globalHotDeploy = yesDeploy;
                        } else {
                            // Override tag
                            hotDeploy = yesDeploy;
                        }
                        break zone;
                    case "-app":
                        // The first colon-separated name is the application ID and the others are
                        // aliases. For example, "demo:d2" gives aliases {demo→demo, d2→demo}, so
                        // the ID also maps to itself.
                        final String[] list = arg.split(":");
                        if ((list.length == 0) || (appId = list[0]).isEmpty()) {
                            throw new Exception("App ID is not specified: " + arg);
                        }
                        // This look-up uses the new ID, so a repeated -app for an ID that already
                        // has a definition is rejected.
                        appdef = appDefinitions.get(list[0]);
                        // Multiple directories translates to module projects
                        argMode = 0;
                        if (appdef != null) {
                            throw new Exception("App ID already specified: " + list[0]);
                        }
                        for (final String aid : list) {
                            // Check valid
                            IServer.InvalidAppID iaid = IServer.validateAppID(aid);
                            if (iaid != null) {
                                throw new Exception(iaid.englishText + ": " + aid);
                            }

                            // Check for duplicate alias
                            if (aliases.putIfAbsent(aid, appId) != null) {
                                // putIfAbsent keeps the first mapping, so an ID or alias used by
                                // any earlier -app, or twice in the same list, stops startup.
                                throw new Exception("App (alias) ID '" + aid + "' already specified: " + arg);
                            }
                            // A new application starts from the global hot-deploy value, so an
                            // earlier per-application override does not carry over.
                            hotDeploy = globalHotDeploy;
                        }
                        break zone;

                    case "-env":
                        if (arg.isEmpty()) {
                            throw new Exception("Empty server environment name");
                        }
                        // Changing the environment only affects definitions created after this
                        // point, because an AppDefinition captures the environment when its first
                        // -project or -appjar is read.
                        defaultEnvironment = arg;
                        break zone;

                    case "-project":
                        if (appId == null) {
                            throw new Exception("Application ID not specified (-app AppID) prior to project (-project NAME=path)");
                        }
                        // argMode is 1 only after an -appjar for the current application, so a
                        // project cannot be added to an application already defined by a jar.
                        if (argMode == 1) {
                            throw new Exception("Projects cannot be mixed with a single Application Jar file in Application ID " + appId);
                        }

                        // Check validity (exists)
                        reason = "Invalid project: " + arg;
                        // The directory is resolved canonically and must exist before it is
                        // attached to the application.
                        dir = new File(arg).getCanonicalFile();
                        if (!dir.isDirectory()) {
                            throw new FileNotFoundException("Directory does not exist");
                        }

                        // Get or if not create new
                        appdef = appDefinitions.get(appId);
                        // The first -project of an application creates its definition with the
                        // current environment and hot-deploy values; later ones only add
                        // directories.
                        if (appdef == null) {
                            appdef = new AppDefinition(appId, defaultEnvironment, null, hotDeploy);
                            appDefinitions.put(appId, appdef);
                        }

                        // Add project
                        appdef.addModuleDirectory(dir);
                        break zone;

                    case "-appjar":
                        if (appId == null) {
                            throw new Exception("Application ID not specified (-app AppID) prior to project (-appjar NAME=path)");
                        }
                        // After this application's -appjar, argMode is 1 and a second jar is
                        // refused.
                        if (argMode != 0) {
                            throw new Exception("A single Application Jar file per Application ID (" + appId + ") is allowed");
                        }

                        // Check validity (exists)
                        reason = "Invalid application jar: " + arg;
                        final File jarfile = new File(arg).getCanonicalFile();
                        if (!jarfile.isFile()) {
                            throw new FileNotFoundException("Application jar file does not exist: " + arg);
                        }
                        if (!jarfile.getName().toLowerCase().endsWith(".jar")) {
                            throw new FileNotFoundException("Application jar file name must end with \".jar\": " + arg);
                        }
                        // The jar definition is stored under the current ID and replaces any
                        // definition already held for it.
                        appDefinitions.put(appId, new AppDefinition(appId, defaultEnvironment, jarfile, hotDeploy));
                        // Marks the current application as jar-based so later -project or -appjar
                        // options for it are refused.
                        argMode = 1;
                        break zone;

                    case "-module":
                        if (development) {
                            throw new Exception("Server Modules is only available in Standard iiziServer");
                        }
                        try {
                            // The module class is loaded by name and created through its public
                            // no-argument constructor; any failure, including a failed cast, is
                            // wrapped with the class name.
                            serverModules.add(IServerModule.class.cast(Class.forName(arg).getDeclaredConstructor().newInstance()));
                        } catch (final Throwable t) {
                            throw new Exception("Server Module " + arg + " failed loading", t);
                        }
                        break zone;

                    case "-#eclipsecertsdir#":
                        if (!development) {
                            break;
                        }
                        // Outside development this option leaves the switch unhandled and goes on
                        // to module processing.
                        File certdir = Utilities.getCanonicalFile(new File(arg));
                        try {
                            // Loading failures are rethrown with the certificate directory
                            // recorded as the reason.
                            installCodeSigningCertificates(certdir);
                        } catch (final Exception e) {
                            throw new Exception(reason = "Failed loading code signing certificate from \"" + certdir + "\"", e);
                        }
                        break zone;
                    }

                    // Check modules
                    for (final IServerModule module : serverModules) {
                        // Each module sees the whole argument array, the current parameter and the
                        // index after it, and returns how many arguments it consumed. Subtracting
                        // one leaves room for the outer loop's increment.
                        final int nskip = module.processServerArg(args, arg, argno + 1);
                        if (nskip > 0) {
                            argno += nskip - 1;
                            // Skip loop
                            break zone;
                        }
                    }
                    // An option matched by neither the switch nor any module stops startup.
                    throw new Exception(reason = "Unknown option " + option);
                }
            }

            // The logo builder is reused and cleared to format the effective settings summary.
            StringBuilder sb = logo;
            sb.setLength(0);
            sb.append("Config file         = ").append(configFile.getAbsolutePath()).append('\n');
            sb.append("Environment         = ").append(defaultEnvironment).append('\n');
            if (externalServerURL != null) {
                sb.append("External server URL = ").append(externalServerURL).append('\n');
            }
            if (description != null) {
                sb.append("Server description  = ").append(description).append('\n');
            }
            sb.append("Web server root     = ").append(rootDirectory).append('\n');
            sb.append("Hot deploy          = ").append(globalHotDeploy).append('\n');
            sb.append("Database directory  = ").append(DBUtilities.getDatabaseDirectory());
            System.out.println(sb);

            // Check project specified
            if (appDefinitions.isEmpty()) {
                // At least one -project or -appjar is required; otherwise the process exits with
                // code 9.
                System.out.println("No IIZI Module projects are specified!");
                System.exit(9);
            }

            // Check configuration file
            if (!configFile.isFile()) {
                System.out.println("Server configuration file '" + configFile.getAbsolutePath() + "' is not found");
                System.exit(9);
            }

            reason = "Failed server creation";
            // The LinkedHashMap keeps command-line order, so applications are later loaded in the
            // order they were given.
            final AppDefinition[] appDefs = appDefinitions.values().toArray(new AppDefinition[appDefinitions.size()]);
            // The constructor is looked up by exact parameter types, so a subclass must declare
            // the same six-argument public constructor.
            jettyRunConfiguration = clsJettyConfiguration.getConstructor(File.class, String.class, String.class, boolean.class, AppDefinition[].class, Map.class).newInstance(configFile,
                externalServerURL, rootDirectory, globalHotDeploy, appDefs, aliases);

            // Load System app
            try {
                // The System application is loaded before the settings are read and overridden,
                // and before any plugin or module is added.
                SystemApp.loadApp(jettyRunConfiguration.getPropertyFactory(), jettyRunConfiguration.getPropertyManager());
            } catch (IOException | PropException e) {
                throw new IOException("Failed loading System application", e);
            }

            // get server properties object
            ServerSettings sprop = jettyRunConfiguration.getServerSettings();

            // Apply overrides
            if (description != null) {
                sprop.setDescription(description);
            }

            // Compress HTML flag
            jettyRunConfiguration.compressHtml = compressHTML;

            // Load plugins and configuration
            jettyRunConfiguration.loadPluginsAndConfig();

            // Configure the session manager
            jettyRunConfiguration.configureSessionMgr();

            // Add server modules
            for (final IServerModule sm : serverModules) {
                // Modules are added only after plugins, configuration and the session manager are
                // set up.
                jettyRunConfiguration.addModule(sm);
            }

            // Database parameters
            if (databaseDirectory == null) {
                // Each database value not given on the command line falls back to the matching
                // server setting, which may itself be null and then leaves the current value
                // unchanged.
                databaseDirectory = sprop.getPropValue("$dbDirectory", String.class);
            }
            if (databaseHost == null) {
                databaseHost = sprop.getPropValue("$dbHost", String.class);
            }
            if (port == null) {
                port = sprop.getPropValue("$dbPort", Integer.class);
            }
            if (isAutoCreate == null) {
                isAutoCreate = sprop.getPropValue("$dbAutoCreate", Boolean.class);
            }
            if (isDisabledAutoServerStart == null) {
                isDisabledAutoServerStart = sprop.getPropValue("$dbAutoStart", Boolean.class);
            }

            // The final values are applied only when non-null, so -dbdir, -dbhost and -dbport are
            // set again here with the same values.
            if (databaseDirectory != null) {
                reason = "Database directory \"" + databaseDirectory + "\" configuration parameter error";
                DBUtilities.setDirectory(databaseDirectory);
            }
            if (databaseHost != null) {
                reason = "Database host \"" + databaseHost + "\" configuration parameter error";
                DBUtilities.setServerHost(databaseHost);
            }
            if (port != null) {
                reason = "Database server port number configuration parameter error";
                DBUtilities.setServerPort(port);
            }
            if (isAutoCreate != null) {
                DBUtilities.setAutoCreate(isAutoCreate);
            }
            if (isDisabledAutoServerStart != null) {
                DBUtilities.setServerAutoStart(isDisabledAutoServerStart);
            }

            reason = "Failed starting server";
            // The reason is updated first so that a failure while starting is logged as "Failed
            // starting server".
            jettyRunConfiguration.startServer();
        } catch (final Throwable t) {
            // reason may be null if the first failing step did not set one, for example an empty
            // -defaultenv.
            ILog.SEVERE(clsJettyConfiguration, reason, t);
            ILog.SEVERE(clsJettyConfiguration, "iiziServer failed to start, exiting with RC = 9");

            // Restore redirectors and dispose
            Loggers.setRedirector(null);
            // The instance exists only if construction succeeded; disposing it stops a started web
            // server.
            if (jettyRunConfiguration != null) {
                jettyRunConfiguration.dispose();
            }
            // The syntax goes to the saved standard output obtained after the redirector is
            // cleared, and try-with-resources closes that stream afterwards.
            try (final PrintStream ps = Loggers.get_stdout()) {

                // Print help from scratch
                ps.println(addSyntax(development, new StringBuilder()));
            }
            System.exit(9);
        }
    }

    /**
     * The help is appended to the given builder, so a caller can prefix it, as main does with the
     * logo.
     */
    protected static String addSyntax(final boolean development, final StringBuilder sb) {
        sb.append("\nSyntax:\n  ##[anytext]   Any option or parameter prefixed with '##' will automatically discard the option followed by its parameter.\n\nGeneral:\n  -config       {path/config"
            + ".iiziServer"
            + "}  Specifies the server configuration file\n  -defaultenv   {envName} config          Sets the default environment name\n  -extserverurl {URL}                     Sets the external URL of the server as e.g. http[s]://hostName[:port]/[path/]\n  -serverDescr  {String}                  Sets the description of the server, overriding the server settings\n");
        // The -compressHTML line appears only in development help, matching the parser, which
        // rejects it elsewhere.
        if (development) {
            sb.append("  -compressHTML {true|false}              Enables compression of e.g. " + "iiziApp.html"
                + ", " + "iiziVSViewer.html"
                + " (default true)\n");
        }
        sb.append("\nDatabase:\n  -dbconf       {driverspec-URL}          Database configuration directory with JDBC driver Jar, settings, etc\n  -dbdir        {directory}               Sets the database directory for the "
            + "iiziServer"
            + " (default '"
            + "db"
            + "')\n  -dbhost       {nameOrIPaddress}         Sets the host name or IP address to the Derby server (default localhost)\n  -dbport       {port}                    Sets the port number to the Derby server (default "
            + "1527"
            + ")\n  -dbautostart  {true|false}              Turns on (default) or off automatic database server start\n  -dbautocreate {true|false}              Turns on (default) or off database creation at start\n\nApplication:\n  -hotdeploy    {true|false}              Turns on (default) or off for the application defintions that follows\n  -app          {appID:...:appIDnn}       Begins the definition of the application 'appID' with additional colon-separated aliases\n  -env          {name}                    Defines the name for the application environment (specify "
            + "-env"
            + " after "
            + "-app"
            + ")\n  -project      {directory}               A module project directory 'dir' (as defined in Eclipse) to the current application\n  -appjar       {"
            + "iiziApp.jar"
            + "}             Adds an IIZI Distribution Application 'iiziApp.jar' by Jar file path and name\n\n");
        // The -module section appears only in production help, because development rejects that
        // option.
        if (!development) {
            sb.append("Modules:\n  -module       fullyQualifiedclassName   Adds a server module to load and initialize\n\n");
        }
        return sb.toString();
    }

    /**
     * Certificates are read once from the given file and shared by every matching bundle.
     */
    private static void installCodeSigningCertificates(final File certfile) throws CertificateException, FileNotFoundException, IOException {
        final X509Certificate[] certs = CertificateHelper.loadCertificates(certfile);
        CertificateHelper.assignCertificateFromEclipseBundle((f) -> {
            final String nm = f.getName();
            // Bundles whose names start with com.galvedor. or com.iizigo. receive the loaded
            // certificates; all others get the empty array.
            return nm.startsWith("com.galvedor.") || nm.startsWith("com.iizigo.") ? certs : CertificateHelper.EMPTY_ARRAY;
        });
    }

    /**
     * The application definitions
     */
    private final AppDefinition[] appDefinitions;
    /**
     * The external host name if set else null
     */
    private String externalHostName;
    /**
     * The web server root directory
     */
    private String rootDirectory;
    /**
     * True to enable hot deploy
     */
    private final boolean hotDeploy;
    /**
     * The web server, non-null once started
     */
    private RunConfigurationWebServer webServer;
    /**
     * Compress normal HTML files
     */
    private boolean compressHtml;

    /**
     * Creates the run configuration.
     *
     * @param configFile      the iiziServerConfig file
     * @param externalHostNam the external host name
     * @param rootDirectory   the web root directory if specified, else to the settings or default
     * @param hotDeploy       true to enable hot deploy
     * @param defs            the Application definitions
     * @param aliases         the application ID aliases
     * @throws IOException    on I/O error
     * @throws PropException  on property error
     */
    public JettyRunConfiguration(final File configFile, final String externalHostNam, final String rootDirectory, final boolean hotDeploy, final AppDefinition[] defs,
        final Map<String, String> aliases)
        throws IOException, PropException {
        // The base class is built from the configuration file before the command-line overrides
        // are stored, and the aliases are loaded last.
        super(configFile);
        this.externalHostName = externalHostNam;
        this.rootDirectory = rootDirectory;
        this.hotDeploy = hotDeploy;
        this.appDefinitions = defs;

        // Load aliases
        loadAliases(aliases);
    }

    /**
     * Without a license system the server refuses to start. Command-line values for the external
     * host and the web root override the settings; otherwise the configured values are copied back
     * into the fields.
     */
    @Override
    public void onStartServer() throws Throwable {
        // Check
        if (getLicenseSystem() == null) {
            throw new Exception("License System is not found");
        }

        ServerSettings cp = getServerProperties().getServerSettings();

        // Overrides if specified
        if (externalHostName != null) {
            // The command-line URL is written into the server settings, so the settings and the
            // field match from here on.
            cp.setExternalHostName(externalHostName);
        } else {
            // Keep the configured external host name
            externalHostName = cp.getExternalHostName();
        }
        // The root comes from the command line, else a fixed default path when the settings hold
        // none, else the settings. If making the default canonical throws, the absolute path of
        // the current directory is used.
        if (rootDirectory != null) {
            cp.setRootDirectory(rootDirectory);
        } else if (cp.getString(Atom.ROOT) == null) {
            try {
                rootDirectory = new File("/iizi/com.galvedor.js/js/root").getCanonicalPath();
            } catch (IOException e) {
                // Fall back to the current directory
                rootDirectory = new File(".").getAbsolutePath();
            }
            cp.setRootDirectory(rootDirectory);
        } else {
            // The settings already hold a root, so the field is filled from them and
            // getRootDirectory reports it.
            rootDirectory = cp.getRootDirectory();
        }

        // Check the database is available
        DBUtilities.getPooledConnection().close();

        // Endpoint clients
        this.registerEndPointConstructor(new ClientEndPointConstructor());

        // Monitoring and VS viewer endpoints in development mode
        if (RunMode.isServerRunDevelopmentMode()) {
            // Monitor and VS viewer endpoints are registered only in development mode; client
            // endpoints are always registered.
            this.registerEndPointConstructor(new VirtualizedMonitorEndPointConstructor());
            this.registerEndPointConstructor(new VSViewerEndPointConstructor());
        }

        // web server
        webServer = new RunConfigurationWebServer(rootDirectory, this.webServerSettings, getWSUploaderService());

        // initialize external browser pages
        this.externalBrowserPages = new ExternalBrowserPagesImpl(this);

        // Services
        ICommonServletInterface[] cservices = { PushNotificationInterceptor.register(this), };

        // Start the web server with external browser pages, endpoint listeners and ports
        PortConfig[] pcfgs = webServer.startWebServer(this.externalBrowserPages, this, cp, () -> {
            // Pre-compressed files
            this.initializeCompressedFiles();
            // The callback passed to the web server prepares pre-compressed files; it returns null
            // because it produces no value.
            return null;
        }, cservices);

        // Let's Encrypt certificates of the domains that the HTTPS ports name
        for (final WebServerPortConfig portConfig : cp.getProps(WebServerPortConfig.class)) {
            // Each Let's Encrypt domain of a configured port is given its connector configuration,
            // which exists only after startWebServer.
            for (final LetsEncryptDomain domain : portConfig.getLetsEncryptDomains()) {
                domain.addConnectorReference(portConfig.getController().getConfiguration());
            }
        }

        // Use the first HTTPS or front-end secured port, else the last plain HTTP port
        String exthost = null;
        // exthttp is set when a plain port is marked as secured by a front end, so the external
        // URL is built as secured without an HTTPS port number.
        boolean exthttp = false;
        int httpserv = 0;
        int httpsserv = 0;
        // The ports are scanned in order. With [HTTP 8080, HTTPS 8443], httpserv is 8080,
        // httpsserv is 8443 and exthost is the HTTPS bind. With [HTTP 80, HTTP 8080], the scan
        // ends with httpserv 8080 and the bind of that last port.
        for (final PortConfig pcfg : pcfgs) {
            if (pcfg.isHTTPS) {
                httpsserv = pcfg.port;
                exthost = pcfg.bind;
                break;
            }
            // A front-end secured port stops the scan like HTTPS but sets no port; httpserv keeps
            // the last plain port seen before it, or 0.
            if (pcfg.isFrontEndSecured) {
                exthttp = true;
                exthost = pcfg.bind;
                break;
            }

            // Every plain port overwrites the previous one, so the last plain port before any
            // secured one wins.
            httpserv = pcfg.port;
            exthost = pcfg.bind;
        }

        // Build the external base server URL
        final String extUrl = WSHelper.getExternalBaseServerURL(externalHostName, exthost, httpserv, httpsserv, exthttp);

        // Initialize the OAuth engine with the external URL
        OAuthEngine.initializeNewInstance(extUrl);

        // The OAuth engine is initialized with the same external URL that is logged here.
        ILog.INFO(getClass(), "Web server external server URL is " + extUrl);
    }

    /**
     * This is the root resolved in onStartServer, or the command-line value before the server
     * starts.
     */
    @Override
    public String getRootDirectory() {
        return rootDirectory;
    }

    /**
     * The global hot-deploy flag, also used for applications loaded from the database.
     */
    public final boolean useHotDeploy() {
        return hotDeploy;
    }

    /**
     * Command-line applications load first, in command-line order, and their IDs are collected.
     * The set of loaded IDs is then passed to the query for enabled database applications.
     */
    @Override
    public final void loadApplications() throws Throwable {
        // Load all defined Applications
        final HashSet<String> appIDs = new HashSet<>();
        for (final AppDefinition def : appDefinitions) {
            def.loadApplication(this);

            // Remember the loaded IDs
            appIDs.add(def.id);
        }

        // Load Applications defined in the Database
        for (final DBApp dbapp : DBFunctions.getEnabledApps(appIDs)) {
            // Database applications use the global hot-deploy flag, since they have no
            // per-application override.
            new AppDefinition(dbapp, hotDeploy).loadApplication(this);
        }
    }

    @Override
    protected void onDispose() {
        if (webServer != null) {
            // The web server exists only after onStartServer, and stopping it is given 5000 ms.
            webServer.stopWebServer(5000L);
        }
    }

    @Override
    public File getWebServerMapping(final String resourcePath) {
        // Before the web server is created no mapping exists, so null is returned.
        return webServer != null ? webServer.getWebServerMapping(resourcePath) : null;
    }

    /**
     * The web server provides the compression support; it is null until onStartServer runs.
     */
    @Override
    public IWebServerCompression getWebServerCompression() {
        return webServer;
    }

    /**
     * Compression is on if the global system flag or the development -compressHTML option enables
     * it.
     */
    @Override
    public boolean doCompressNormalHTML() {
        return SystemConfig.WEB_COMPRESS || compressHtml;
    }

    /**
     * Connections are always made directly, whatever the URL.
     */
    @Override
    public Proxy getProxy(URL url) {
        return Proxy.NO_PROXY;
    }

    /**
     * Connections are left unchanged, which fits getProxy always returning NO_PROXY.
     */
    @Override
    public void configureProxy(HttpURLConnection conn) {
    }

}
