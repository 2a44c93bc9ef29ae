/*
 * Launches, probes and stops a local Derby network server process, and turns one set of connection
 * parameters into pool properties. Each instance builds a Derby client URL and settings; its
 * constructor may call startServer, which reuses a live server found through a process ID file or
 * an open port before spawning derbyrun.jar, then polls the port until it answers. The server
 * bookkeeping (process, port, PID file, state) lives in static fields shared by every instance.
 * Every state change goes through setServerState, which notifies registered listeners. stopServer
 * runs the Derby shutdown command for a process this class launched and removes the PID file.
 */
package com.galvedor.jdbc;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.IWebServiceEngine;
import com.galvedor.LogStreamRedirector;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class DerbyImpl
{
    /**
     * Default JDBC connection port for Derby Network Server.
     */
    public static final int DERBY_DEFAULT_PORT = 1527;
    
    /**
     * Stored as the driverClassName setting, so the pool loads the Derby network client rather
     * than the embedded driver.
     */
    public static final String DERBY_CLIENT_DRIVER_CLASS = "org.apache.derby.jdbc.ClientDriver";

    /**
     * Canonical form of the constructor argument; it is passed to startServer and captured by the
     * shutdown hook.
     */
    private final File jdbcDriversDir;

    /**
     * Flat array of alternating keys and values, read pairwise by toProperties.
     */
    private final String[] connectionSettings;
    
    /**
     * Hook registered by this instance when a server process exists after its start attempt, or
     * null; shutdownServer removes it so the stop does not run a second time at JVM exit.
     */
    private final Thread shutdownHook;
    
    /**
     * Static, so listeners hear state changes caused by any instance or by direct static calls.
     */
    private static final GenericListener<Runnable> serverStateListeners = new GenericListener<>(Runnable.class);
    
    /**
     * JVM-wide last known state; written only through setServerState so listeners never miss a
     * change.
     */
    private static DBServerState serverState = DBServerState.UNKNOWN;
    
    /**
     * Path of the PID file written for a launched server; kept so a later startServer reuses the
     * same path and stopServer can delete it.
     */
    private static File pidFile;
    
    /**
     * Process launched by startServer, or null when none was launched or it was stopped.
     */
    private static Process serverProcess;
    
    /**
     * Port of the launched server, 0 when none; stopServer and canStopServer read it.
     */
    private static int serverPort;
    
    /**
     * Computed on first buildCommand call and reused afterwards.
     */
    private static String javaExecutable;
    
    /**
     * Cached on first use, so a later change of JDBCHelper.activeDriversDir does not change the
     * class path, only the derbyrun.jar path.
     */
    private static String derbyClassPath;

    /**
     * Constructor.
     * @param jdbcDriversDir directory of the JDBC drivers
     * @param databaseDir directory of the Derby database
     * @param startServer whether to start a local server when the host is localhost
     * @param host host to connect
     * @param port port to connect, or 0 or less for the default port
     * @param databaseName name of the database.
     * @param create Whether or not to connect to the database with the create=true attribute
     * @param user user name for the connection
     * @param password password for the connection
     */
    public DerbyImpl(
            final File jdbcDriversDir,
            final File databaseDir,
            final boolean startServer,
            String host,
            int port,
            String databaseName,
            final boolean create,
            final String user,
            final String password)
    {
        // Canonicalised before the directory check so the hook and startServer get a resolved
        // path.
        this.jdbcDriversDir = Utilities.getCanonicalFile(jdbcDriversDir);
        if (!this.jdbcDriversDir.isDirectory())
            throw new IllegalArgumentException("jdbcDriversDir is not a directory: " + this.jdbcDriversDir);
        if (host == null || host.equalsIgnoreCase("localhost") || host.startsWith("127.0.0.1"))
        {
            host = "localhost";
        }
        if (port <= 0)
            port = DERBY_DEFAULT_PORT;
        String url = "jdbc:derby://" + host + ":" + port + "/" + databaseName;
        if (create) url += ";create=true";
        
        // user and password go into a Properties object in toProperties, which rejects null
        // values, so both must be non-null there.
        this.connectionSettings = new String[] {
            "description",      "IIZI Derby Network database server on \"" + host + ":" + port + "\" using database directory \"" + databaseDir.getPath() + "\"",
            "url",              url,
            "username",         user,
            "password",         password,
            "classpath",        "derby/derbyclient.jar,derby/derbyshared.jar,derby/derbytools.jar",
            "driverClassName",  DERBY_CLIENT_DRIVER_CLASS
        };
        String message;
        Process process = serverProcess;
        Thread hook = null;
        // Skips the start when a live process from an earlier instance is already held; the check
        // reads a local copy of the static field.
        if (startServer && host.equals("localhost") && (process == null || !process.isAlive()))
        {
            // startServer throws IllegalArgumentException for a missing drivers, derby or database
            // directory or a bad port, which then escapes this constructor.
            DBServerState state = startServer(this.jdbcDriversDir, Utilities.getCanonicalFile(databaseDir), port);
            switch (state)
            {
                case STOPPED:
                    message = "stopped";
                    break;
                    
                case STOPPING:
                    message = "stopping";
                    break;
                    
                case STARTING:
                    message = "starting";
                    break;
                    
                case STARTED:
                    message = "started";
                    break;
                    
                case START_FAILED:
                    message = "failed to start";
                    break;
                    
                case INVALID_HOST:
                    message = "not running, configured for invalid host";
                    break;
                    
                case CONNECTABLE:
                    message = "connectable";
                    break;
                    
                case CONNECTION_FAILED:
                    message = "connection failed";
                    break;
                
                default:
                    message = "unknown operational state";
                    break;
            }
            ILog.INFO(getClass(), "Derby Server: " + message);
            // Reads the static field after the start attempt; it is null when an external server
            // was found on the port, so no hook is added for a server this JVM does not own.
            if (serverProcess != null)
            {
                hook = new Thread(() -> stopServer(this.jdbcDriversDir), "DerbyAutoShutdown");
                Runtime.getRuntime().addShutdownHook(hook);
            }
        }
        this.shutdownHook = hook;
    }
    
    /**
     * Builds the connection properties from the key/value pairs of the connection settings.
     * @return the connection properties
     */
    Properties toProperties()
    {
        Properties p = new Properties();
        for (int i = 0; i < connectionSettings.length; i++)
        {
            // The loop header and this i++ together advance by two, so each pass stores key at i
            // and the value at i+1; an odd-length array would fail on the last key.
            p.put(connectionSettings[i++], connectionSettings[i]);
        }
        return p;
    }
    
    /**
     * Only stop is acted on; when false nothing happens and any hook stays registered.
     */
    void shutdownServer(boolean stop)
    {
        // Shut down started Derby server if required
        if (stop)
        {
            stopServer(jdbcDriversDir);
            if (this.shutdownHook != null)
            {
                Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
            }
        }
    }
    
    public static DBServerState getServerState() {
        return serverState;
    }
    
    public static boolean addServerStateListener(Runnable listener) {
        return serverStateListeners.addListener(listener);
    }
    
    public static boolean removeServerStateListener(Runnable listener) {
        return serverStateListeners.removeListener(listener);
    }
    
    public static boolean canStopServer() {
        // Fields are copied to locals so the three checks use one consistent snapshot.
        Process process = serverProcess;
        int port = serverPort;
        return process != null && port > 0 && process.isAlive();
    }
    
    /**
     * Listeners run synchronously on the caller's thread and only when the state actually changes;
     * the new state is returned so callers can return it directly.
     */
    private static DBServerState setServerState(DBServerState newState) {
        if (newState != serverState)
        {
            serverState = newState;
            serverStateListeners.forEach(listener -> listener.run());
        }
        return newState;
    }

    public static int getServerPort() {
        return serverPort;
    }

    /**
     * Determines if a socket is connectable at the specified host and port,
     * with the specified timeout in milliseconds. When an engine is given,
     * the default proxy selector is consulted.
     * @param host
     * @param port
     * @param millisec
     * @param engine when not <tt>null</tt>, the first proxy of the default proxy selector is used
     * @return connectable status
     */
    public static DBServerState isSocketConnectable(String host, int port, int millisec, IWebServiceEngine engine) {
        // Prepare a proxy instance when an engine is given
        Proxy proxy = Proxy.NO_PROXY;
        if (engine != null)
        {
            URI uri = URI.create("socket://" + host + ":" + port);
            List<Proxy> list = ProxySelector.getDefault().select(uri);
            if (list.size() > 0) // Always use the first option
            {
                proxy = list.get(0);
            }
        }
        // Every call records its result through setServerState, so probing also changes the shared
        // server state and may notify listeners.
        try (Socket socket = new Socket(proxy))
        {
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), millisec);
            // Closing the input stream also closes the socket; a successful connect is all that is
            // needed.
            socket.getInputStream().close();
            return setServerState(DBServerState.CONNECTABLE);
        }
        catch (UnknownHostException e)
        {
            // UnknownHostException is a subclass of IOException, so it must be caught first to be
            // reported as INVALID_HOST.
            return setServerState(DBServerState.INVALID_HOST);
        }
        catch (IOException e)
        {
            // A refused connection or a timeout after millisec milliseconds both end here.
            return setServerState(DBServerState.CONNECTION_FAILED);
        }
    }

    /**
     * Creates a new command argument list.
     * @param jdbcDriversDir
     * @param calls
     * @return the command running derbyrun.jar with the given arguments
     */
    private static ArrayList<String> buildCommand(File jdbcDriversDir, String... calls)
    {
        ArrayList<String> command = new ArrayList<>();
        char separator = File.separatorChar;
        if (javaExecutable == null)
        {
            javaExecutable = System.getProperty("java.home") + separator + "bin" + separator + "java" + SystemConfig.EXE_EXT;
        }
        // The derby directory comes from JDBCHelper.activeDriversDir, not from the jdbcDriversDir
        // argument, so JDBCHelper.initialize must have run first.
        String derbyDirPath = JDBCHelper.activeDriversDir.getPath() + separator + "derby" + separator;
        if (derbyClassPath == null)
        {
            derbyClassPath = derbyDirPath + "*";
        }
        command.add(javaExecutable);
        command.add("-cp");
        command.add(derbyClassPath);
        command.add("-jar");
        command.add(derbyDirPath + "derbyrun.jar");
        for (String call : calls)
        {
            command.add(call);
        }
        return command;
    }
    
    /**
     * Starts the Derby server with the database directory as working directory, with a
     * process ID file created in the database directory.
     * @param jdbcDriversDir
     * @param databaseDir
     * @param port
     * @return Derby active server state
     */
    public static DBServerState startServer(File jdbcDriversDir, File databaseDir, int port)
    {
        if (!jdbcDriversDir.isDirectory())
            throw new IllegalArgumentException("Directory does not exist: " + jdbcDriversDir);
        File tdir = Utilities.getCanonicalFile(new File(jdbcDriversDir, "derby"));
        if (!tdir.isDirectory())
            throw new IllegalArgumentException("Derby directory does not exist: " + tdir);
        databaseDir = Utilities.getCanonicalFile(databaseDir);
        if (!databaseDir.isDirectory())
            throw new IllegalArgumentException("Derby directory does not exist: " + databaseDir);
        // Example: port 0 or 70000 throws here; the constructor already maps 0 or less to 1527.
        if (port < 1 || port > 65535)
            throw new IllegalArgumentException("Port range not 1-65535: " + port);
        Process process = serverProcess;
        // A process launched earlier in this JVM that is still alive counts as started without
        // probing the port.
        if (process != null && process.isAlive())
        {
            // Already running
            return setServerState(DBServerState.STARTED);
        }
        // Set back to true only on the two paths that find an already listening server, not after
        // this method launches one.
        UpdateJDBCDriversDirectory.derbyRunning = false;
        
        // Find the process ID file
        File pf = pidFile;
        if (pf == null)
        {
            pf = new File(databaseDir, "derbyserver.pid");
        }
        // A stale or unreadable PID file is deleted in finally; it is kept only when its process
        // is alive and the port answers within 5 seconds.
        if (pf.canRead())
        {
            boolean deleteFile = true;
            try (BufferedReader input = new BufferedReader(new FileReader(pf, StandardCharsets.US_ASCII)))
            {
                // Check the process ID
                String processId = input.readLine();
                if (processId != null)
                {
                    // If no process has that ID, get() throws; that, a non-numeric line or an
                    // empty file all fall into the catch and the file is deleted.
                    Optional<ProcessHandle> ph = ProcessHandle.of(Long.parseLong(processId));
                    if (ph.get().isAlive())
                    {
                        // Found an instance, check if it is connectable
                        if (isSocketConnectable("localhost", port, 5000, null)
                                == DBServerState.CONNECTABLE)
                        {
                            deleteFile = false;
                            UpdateJDBCDriversDirectory.derbyRunning = true;
                            // The finally block still runs on this return, but deleteFile is false
                            // so the file survives.
                            return setServerState(DBServerState.STARTED);
                        }
                    }
                }
            }
            catch (Throwable ignore) {}
            finally
            {
                // Delete the process ID file
                if (deleteFile)
                {
                    pf.delete();
                }
            }
        }
        // No known running server process
        serverProcess = null;
        // Some other process already listens on the port; it is reported as CONNECTABLE, and since
        // serverProcess stays null, stopServer will not try to stop it.
        if (isSocketConnectable("localhost", port, 5000, null)
                == DBServerState.CONNECTABLE)
        {
            UpdateJDBCDriversDirectory.derbyRunning = true;
            return setServerState(DBServerState.CONNECTABLE);
        }
        // Start the Derby server
        setServerState(DBServerState.STARTING);
        long startTimestamp = System.currentTimeMillis(), elapsed;
        ILog.log(3, "DerbyServer", "Starting Derby network database server in directory " + jdbcDriversDir.getPath() + " on port " + port);
        try
        {
            ArrayList<String> command = buildCommand(jdbcDriversDir, "server", "start", "-p", Integer.toString(port));
            ILog.log((SystemConfig.isDevelopmentMode) ? 3 : 5,
                    "DerbyServer", "Executing " + command + " in directory " + databaseDir);
            ProcessBuilder pb = new ProcessBuilder(command)
                .directory(databaseDir);
            // The child process starts with an empty environment rather than inheriting this JVM's
            // variables.
            pb.environment().clear();
            // The working directory is the database directory, so Derby resolves the database
            // relative to it.
            process = serverProcess = pb.start();
            LogStreamRedirector.createStreamReadirectors("DerbyServer", process);
        }
        catch (Throwable e)
        {
            ILog.log(1, "DerbyServer",
                    "Failed starting the Derby network database server", e);
            serverProcess = null;
            return setServerState(DBServerState.START_FAILED);
        }   // Finished: start the Derby server
        serverPort = port; // Save for stopServer()
            
        // Write the process ID to file; closing stream and file in the process
        try (FileWriter out = new FileWriter(pf))
        {
            out.write(Long.toString(process.pid()));
        }
        catch (IOException e)
        {
            // Stop the Derby server
            process.destroy();
            
            // Log to file
            ILog.log(1, "DerbyServer", "Failed creating Process ID file " + pf + ": " + e.getMessage());
            pf = null;
            return setServerState(DBServerState.START_FAILED);
        }
        pidFile = pf;
        // Polls every 50 ms until the process dies, the port answers, or 30 seconds pass; each
        // probe sets CONNECTION_FAILED or CONNECTABLE, so listeners may see the state switch away
        // from STARTING while waiting.
        for (;;)
        {
            try
            {
                // The sleep also keeps elapsed above zero, since a zero connect timeout would wait
                // without limit.
                Thread.sleep(50L); // 50 ms of sleep
            } catch (InterruptedException ignore) {}
            if (!process.isAlive())
            {
                ILog.log(1, "DerbyServer", "Failed starting the Derby network database server: the process has been stopped");
                
                serverProcess = null;
                
                // Remove obsolete process ID file    
                pf.delete();
                return setServerState(DBServerState.START_FAILED);
            }
            elapsed = System.currentTimeMillis() - startTimestamp;
            // Example: on the first pass elapsed is about 50 ms, so the probe waits about 50 ms;
            // later probes wait longer, capped at 30,000 ms.
            if (isSocketConnectable("localhost", port, (int) Math.min(elapsed, 30_000), null)
                    == DBServerState.CONNECTABLE)
            {
                break;
            }
            // Checked after the probe, so one last probe with the full 30-second timeout is made
            // before giving up.
            if (elapsed >= 30_000)
            {
                ILog.log(1, "DerbyServer", "Failed starting the Derby network database server: timeout after " 
                        + Utilities.formatEnglishDuration(elapsed));
                
                serverProcess = null;
                
                // Remove obsolete process ID file    
                pf.delete();
                return setServerState(DBServerState.START_FAILED);
            }
        }
        ILog.log(3, "DerbyServer", "Derby network database server started in "
                + Utilities.formatEnglishDuration(System.currentTimeMillis() - startTimestamp));
        return setServerState(DBServerState.STARTED);
    }
    
    /**
     * Stops the Derby server started by this class.
     * @param jdbcDriversDir The root path of the Derby server
     * @return the server state after the stop attempt
     */
    public static DBServerState stopServer(File jdbcDriversDir) {
        // Captured before anything changes so the early return reports the state unaltered.
        DBServerState state = serverState;
        Process process = serverProcess;
        int port = serverPort;
        // Static fields are cleared first, so a second call, for example from the shutdown hook
        // after shutdownServer, finds nothing to stop and returns the current state.
        serverProcess = null;
        serverPort = 0;
        // A server found through the PID file or an open port has no process here and is left
        // running.
        if (process == null || port == 0 || jdbcDriversDir == null || !jdbcDriversDir.isDirectory())
        {
            return state;
        }
        // The server already exited, so only the PID file needs removing before reporting STOPPED.
        if (!process.isAlive())
        {
            File pf = pidFile;
            if (pf != null)
            {
                pidFile = null;
                pf.delete();
            }
            return setServerState(DBServerState.STOPPED);
        }
        boolean interrupted = false;
        try
        {
            // The shutdown command targets the saved port; jdbcDriversDir serves only as its
            // working directory, while derbyrun.jar itself comes from JDBCHelper.activeDriversDir.
            ArrayList<String> command = buildCommand(jdbcDriversDir, "server", "shutdown", "-p", Integer.toString(port));
            ILog.log((SystemConfig.isDevelopmentMode) ? 3 : 5,
                        "DerbyServer", "Executing " + command);
            ProcessBuilder pb = new ProcessBuilder(command)
                .directory(jdbcDriversDir);
            pb.environment().clear();
            Process shutdownProcess = pb.start();
            state = setServerState(DBServerState.STOPPING);
            // Waits for the shutdown command itself to finish, not for the server process.
            shutdownProcess.waitFor();
        }
        catch (InterruptedException e)
        {
            // Interrupted: the 10-second wait below is skipped and the interrupt flag is restored
            // at the end.
            interrupted = true;
            ILog.log(2, "DerbyServer",
                    "Thread interrupted while waiting for Derby Network Server to shutdown");
        }
        catch (IOException e)
        {
            // Log to file
            ILog.log(1, "DerbyServer",
                    "Failed stopping the Derby network database server (" + e.getMessage() + "), killing the process instead");
            try
            {
                if (process.isAlive())
                {
                    ILog.log(2, "DerbyServer",
                            "Killing Derby Network Server process ID " + process.pid());
                    // Used when the shutdown command could not even be launched; the server
                    // process is killed instead.
                    process = process.destroyForcibly();
                }
            }
            catch (Throwable killError) {
                ILog.log(1, "DerbyServer",
                    "Failed killing the Derby network database server process: " + killError.getMessage());
            }
        }
        if (!interrupted)
        {
            try
            {
                // When the server has not exited within 10 seconds the state stays STOPPING and
                // the PID file is kept.
                if (process.waitFor(10_000L, TimeUnit.MILLISECONDS))
                {
                    state = setServerState(DBServerState.STOPPED);
                    File pf = pidFile;
                    if (pf != null)
                    {
                        pidFile = null;
                        pf.delete();
                    }
                }
            } catch (InterruptedException e) {
                interrupted = true;
                ILog.log(2, "DerbyServer", "Thread interrupted while waiting for Derby network database server to shutdown");
            }
            
            if (process.isAlive())
            {
                ILog.log(1, "DerbyServer", "Failed stopping the Derby network database server process within "
                        + Utilities.formatEnglishDuration(10_000L));
            }
        }
        if (interrupted)
        {
            // Re-asserts the interrupt swallowed by either waitFor so callers can still see it.
            Thread.currentThread().interrupt();
        }
        return state;
    }
}
