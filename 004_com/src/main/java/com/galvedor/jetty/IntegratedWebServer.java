/*
 * Builds and runs an embedded Jetty server for one web root. startWebServer has WSHelper create
 * the server and its connectors from the port configurations, and it records the first HTTP port
 * and the first HTTPS port. It then assembles a handler chain: a resource handler, a servlet
 * context holding the default servlet and the WebSocket acceptor, and a DefaultHandler, wrapped in
 * a gzip handler when compression is on. The two file redirection maps are handed to the resource
 * handler at each start. startAgainWebServer reuses the collaborators stored by the previous
 * startWebServer call, so it only makes sense after one.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.IWebServerCompression;
import com.galvedor.comm.PortConfig;
import com.galvedor.nio.WebSocketAcceptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;

/**
 * Embedded Jetty web server for a specific root.
 *
 */
public class IntegratedWebServer implements IWebServerCompression {
    /**
     * Index file names given to the servlet context, with the IDE development page listed before
     * the plain index page.
     */
    private final static String[] indexFiles = { "index-devel-IDE.html", "index.html" };

    private Server server;
    private Thread serverThread;
    private String externalUrl;
    private int webServerPort;
    private int secureWebServerPort;

    /**
     * Holds the caller's map itself, not a copy, so addFileRedirection(String, File) changes the
     * caller's map as well.
     */
    private final Map<String, File> fileRedirections;
    /**
     * Concurrent map, so redirections can be added while request threads read it.
     */
    private final Map<File, File> fileRedirectionsByFile = new ConcurrentHashMap<>();

    private final String webRoot;
    private IExternalBrowserPages browserPages;
    private IWSFileProviderServer fileProvider;
    private WebSocketAcceptor webSocketAcceptor;

    private final File baseDir;

    /**
     * @param baseDir base server root
     * @param fileRedirectionsByExtension configurable set of file redirections
     * @param webRoot web root of the server
     */
    public IntegratedWebServer(final File baseDir, final Map<String, File> fileRedirectionsByExtension, final String webRoot) {
        this.baseDir = baseDir;
        this.fileRedirections = fileRedirectionsByExtension;
        this.webRoot = webRoot;
    }

    /**
     * @return primary HTTP port used, if any
     */
    public synchronized int startWebServer(final IExternalBrowserPages browserPages, final IWSFileProviderServer fileProvider,
                                           final WebSocketAcceptor webSocketAcceptor,
                                           final String halURL, final PortConfig[] ports, final KeyStore keyStore, final String keyManagerPassword, final boolean compressionSupported) {
        this.browserPages = browserPages;
        this.fileProvider = fileProvider;
        this.webSocketAcceptor = webSocketAcceptor;
        this.externalUrl = halURL;
        // Both ports are reset first, so every early return below leaves the getters reporting 0.
        secureWebServerPort = webServerPort = 0;

        // Only the previous server thread is interrupted here; the server field is replaced only
        // when the new start succeeds.
        if (serverThread != null) {
            serverThread.interrupt();
        }

        // Validate and prepare network connection parameters
        final int numPorts = ports.length;
        // With no port configurations, nothing is built and 0 is returned.
        if (numPorts == 0) {
            ILog.WARNING(getClass(), "Missing port configurations for web server using root \"" + webRoot + '\"');
            return 0;
        }

        /*
         * create HTTP and HTTPS connectors -> specifies the communication port(s) like 80 or 443.
         */
        final Server nuOne = WSHelper.createServer(ports, baseDir, keyStore, keyManagerPassword);
        // A null server means WSHelper could not create it; 0 tells the caller no HTTP port is in
        // use.
        if (nuOne == null) {
            return 0;
        }

        // Builds the log text. For an HTTP 8080 entry followed by an HTTPS 8443 entry, it reads
        // "ports HTTP 8080, HTTPS 8443".
        String infoMsg = numPorts == 1 ? "port " : "ports ";
        int httpPort = 0;
        boolean first = true;
        for (final PortConfig cfg : ports) {
            if (first) {
                first = false;
            } else {
                infoMsg += ", ";
            }
            final int nuPort = cfg.port;
            if (cfg.isHTTPS) {
                infoMsg += "HTTPS " + nuPort;
                // Only the first HTTPS entry is kept; later HTTPS ports are logged but not
                // recorded.
                if (secureWebServerPort == 0) {
                    secureWebServerPort = nuPort;
                }
            } else {
                infoMsg += "HTTP " + nuPort;
                if (httpPort == 0) {
                    // The first HTTP port is stored in the field and also returned, so a server
                    // with only HTTPS ports returns 0.
                    webServerPort = httpPort = cfg.port;
                }
            }
        }

        /*
         * Initialize servlets Dynamic/Static Content
         */
        LoggingContextHandler indexServletContext = new LoggingContextHandler(indexFiles, new File(webRoot));
        try {
            indexServletContext.addServlet(WSHelper.createDefaultServlet(webRoot, true, compressionSupported, browserPages), "/");
        } catch (FileNotFoundException ex) {
            ILog.SEVERE(getClass(), "Index file not found for web server", ex);
            return 0;
        }

        // Attaches the WebSocket acceptor to the same context as the default servlet, so upgrade
        // requests to this root reach it.
        WebSocketAcceptorServlet.register(indexServletContext, webSocketAcceptor);

        // Jetty's Handler.Sequence tries its handlers in the order they are added. The resource
        // handler therefore gets each request first, then the servlet context, then
        // DefaultHandler.
        Handler.Sequence handlerList = new Handler.Sequence(false, List.of());

        try {
            handlerList.addHandler(new WSResourceHandler(webRoot, true, fileRedirections, fileRedirectionsByFile,  fileProvider, browserPages));
        } catch (FileNotFoundException ex) {
            ILog.SEVERE(getClass(), "Index file not found for web server", ex);
            return 0;
        }

        handlerList.addHandler(indexServletContext);

        handlerList.addHandler(new DefaultHandler()); // Create a handler for favicon.ico
        // When compressionSupported is set, responses from the whole sequence go through a gzip
        // handler.
        final Handler root = compressionSupported ? WSHelper.createGzipHandler(handlerList) : handlerList;

        nuOne.setHandler(root);

        // The callback passed here clears the server field, so stopWebServer then gets a null
        // server.
        serverThread = WSHelper.startServer(nuOne, () -> server = null);
        if (serverThread == null) {
            ILog.WARNING(getClass(), "Failed starting web server using root \"" + webRoot + '\"');
            return 0;
        }

        ILog.INFO(getClass(), "Web server started: " + infoMsg + ", for root \"" + webRoot + '\"');

        // Set only after a successful start; a failed start keeps whatever server was stored
        // before.
        server = nuOne;
        return httpPort;
    }

    /**
     * @return server external URL
     */
    public String getExternalServerURL() {
        return externalUrl;
    }

    /**
     * @return 0 means no HTTP port configured
     */
    public synchronized int getWebServerPort() {
        return webServerPort;
    }

    /**
     * @return 0 means no HTTPS port configured
     */
    public synchronized int getSecureWebServerPort() {
        return secureWebServerPort;
    }

    /**
     * Stop embedded web server.
     * @param awaitTermination
     * @return true if stopped gracefully within awaitTermination period, else false
     */
    public boolean stopWebServer(final long awaitTermination) {
        // Not synchronized; it reads the server and thread fields as they stand when it is called.
        return WSHelper.stopServer(server, serverThread, awaitTermination);
    }

    @Override
    public void addFileRedirection(final String extension, File file) {
        fileRedirections.put(extension, file);
    }

    @Override
    public void addFileRedirection(File file, File relativeFile) {
        fileRedirectionsByFile.put(file, relativeFile);
    }

    /**
     * Restarts the same web server previously started.
     * Note: configured file redirections will be kept.
     */
    public synchronized int startAgainWebServer(final String halURL, final PortConfig[] portConfig, final KeyStore keyStore, final String keyManagerPassword, final boolean compressionSupported) {
        // Restarts using the browser pages, file provider and WebSocket acceptor stored by the
        // last startWebServer call. Redirection maps stay as they are.
        return startWebServer(browserPages, fileProvider, webSocketAcceptor, halURL, portConfig, keyStore, keyManagerPassword, compressionSupported);
    }
}
