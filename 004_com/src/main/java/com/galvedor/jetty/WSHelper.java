/*
 * Builds, starts and stops an embedded Jetty web server, and supplies helpers for external URLs,
 * request domains and static content. Static initializers read system properties once, at class
 * load, to fix the debug, Conscrypt, HTTP/2, HTTP/3 and WebSocket-extension switches; the HTTP/3
 * block runs after the HTTP/2 block and depends on its result. createServer or
 * createServerFromSettings builds a Server on a thread pool taken from a virtual-thread group and
 * adds one connector per port through createHttpConnector or createHttpsConnector, which may also
 * add a QUIC connector. startServer then starts the server with a watcher thread. stopServer
 * deletes the shared QUIC work directory, stops the server and waits for that thread.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.IServerSettings;
import com.galvedor.comm.PortConfig;
import com.galvedor.log.slf4j.LogBinder;
import com.galvedor.prop.IWebServerPortConfig;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;
import com.galvedor.virtual.VirtualThreads;
import com.galvedor.web.ICommonServletInterface;

import jakarta.servlet.http.HttpServletRequest;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.conscrypt.Conscrypt;
import org.conscrypt.OpenSSLProvider;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.http3.server.HTTP3ServerConnectionFactory;
import org.eclipse.jetty.quic.quiche.server.QuicheServerConnector;
import org.eclipse.jetty.quic.quiche.server.QuicheServerQuicConfiguration;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Holds only static state and static methods; the switches below are final once the class has
 * loaded, so changing the properties later has no effect.
 */
public class WSHelper {

  /**
   * True only when the debug property parses as true; it also switches the settings summary to a
   * multi-line layout that includes the cipher suites.
   */
  final static boolean jettyDebug;
  /**
   * Decides both whether the OpenSSL provider is registered and whether TLS contexts ask for the
   * provider named "Conscrypt".
   */
  private final static boolean conscrypt;
  /**
   * When set, plain ports also accept cleartext HTTP/2 and TLS ports negotiate h2 through ALPN.
   */
  final static boolean http2;
  /**
   * Can be true only when http2 is true, because the HTTP/3 initializer starts from http2 and
   * skips the property otherwise.
   */
  final static boolean http3;
  final static boolean webSocketExtensions;
  /**
   * Assigned at the end of the last static block and used by toResource for every resource it
   * creates.
   */
  static final ResourceFactory resourceFactory;
  /**
   * Read each time createGzipHandler runs, so a new value affects only handlers created after the
   * change.
   */
  static public int MIN_GZIP_SIZE = 128; // minimum content length for compression

static {
    boolean valid = false;
    boolean debugMode = false;
    // Boolean.parseBoolean accepts "true" in any case and returns false for null or any other
    // text, so the explicit "false" check tells a deliberate false apart from an absent or
    // unrecognised value; only those two cases log the banner.
    String value = System.getProperty("iizi.jetty-debug");
    if (Boolean.parseBoolean(value)) {
      valid = true;
      debugMode = true;
    } else {
      if ("false".equalsIgnoreCase(value)) {
        valid = true;
        debugMode = false;
      }
    }
    if (valid) {
      String mode = debugMode ? "enabled " : "disabled";
      ILog.INFO(WSHelper.class, "Jetty Debug Mode will be " + mode + "\n\n"
               +"   **********************************\n"
               +"   *                                *\n"
               +"   *  Jetty Debug will be "+mode+"  *\n"
               +"   *                                *\n"
               +"   **********************************\n");
    }
    jettyDebug = debugMode;
    // Passes the same flag to the log binder so Jetty's own logging follows the setting.
    LogBinder.setJettyDebug(debugMode);
  }
  
  static {
    boolean valid = false;
    boolean enabled = true;
    try {
      // Read inside try because System.getProperty can throw a SecurityException; on such a
      // failure Conscrypt stays enabled.
      String value = System.getProperty("iizi.conscrypt");
      if (value != null && !value.isEmpty()) {
        valid = true;
        enabled = Boolean.parseBoolean(value);
        // A non-empty value other than true or false, such as "yes", parses as false; this branch
        // restores enabled and clears valid, so no banner is logged for it.
        if (!enabled && !value.equalsIgnoreCase("false")) {
          ILog.SEVERE(WSHelper.class, "ERROR in environment variable 'iizi.conscrypt'\n\n"
                  +"   *******************************************************\n"
                  +"   *                                                     *\n"
                  +"   *  ERROR in environment variable 'iizi.conscrypt'     *\n"
                  +"   *  ----------------------------------------------     *\n"
                  +"   *                                                     *\n"
                  +"   *  The environment variable 'iizi.conscrypt' must be  *\n"
                  +"   *  be 'true' or 'false'.                              *\n"
                  +"   *                                                     *\n"
                  +"   *  Conscrypt will be enabled for IIZI.                *\n"
                  +"   *                                                     *\n"
                  +"   *******************************************************\n");
          valid = false;
          enabled = true;
        }
      }
    } catch (Throwable t) {
      ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.conscrypt'"
                                                           +": Conscrypt will be enabled", t);
    }
    if (enabled) {
      try {
        // Only an UnsatisfiedLinkError, thrown when the native library cannot load on this
        // platform, is caught; the loud message appears only when the property explicitly asked
        // for Conscrypt.
        Conscrypt.checkAvailability();
      } catch (UnsatisfiedLinkError err) {
        // only complain loudly when Conscrypt was explicitly requested
        if (enabled && valid)
          ILog.SEVERE(WSHelper.class, "Conscrypt is not available for this operating system.\n\n"
                  +"   ************************************************\n"
                  +"   *                                              *\n"
                  +"   *  Unsupported Operating System for Conscrypt  *\n"
                  +"   *  ------------------------------------------  *\n"
                  +"   *                                              *\n"
                  +"   *  Conscrypt will be disabled for IIZI.        *\n"
                  +"   *                                              *\n"
                  +"   ************************************************\n");
        // Setting valid here makes the "disabled" banner appear even when the property was absent,
        // so a silent fallback is still reported.
        enabled = false;
        valid = true;
      }
    }
    if (valid) {
      String mode = enabled ? "enabled " : "disabled";
      ILog.INFO(WSHelper.class, "Conscrypt will be " + mode + "\n\n"
                  +"   ********************************\n"
                  +"   *                              *\n"
                  +"   *  Conscrypt will be "+mode+"  *\n"
                  +"   *                              *\n"
                  +"   ********************************\n");
    }
    // Final value: true when requested or defaulted and the native library loads, false otherwise.
    conscrypt = enabled;
  }

  static {
    boolean valid = false;
    // Starts enabled so an absent or empty property keeps HTTP/2 on.
    boolean enabled = true; // HTTP/2 is the default when nothing is specified
    try {
      String value = System.getProperty("iizi.http2");
      if (value != null && !value.isEmpty()) {
        valid = true;
        enabled = Boolean.parseBoolean(value);
        // Unlike the Conscrypt block, an unrecognised value here turns the feature off and
        // suppresses the banner.
        if (!enabled && !value.equalsIgnoreCase("false")) {
          ILog.SEVERE(WSHelper.class, "ERROR in environment variable 'iizi.http2'\n\n"
                  +"   ************************************************\n"
                  +"   *                                              *\n"
                  +"   *  ERROR in environment variable 'iizi.http2'  *\n"
                  +"   *  ------------------------------------------  *\n"
                  +"   *                                              *\n"
                  +"   *  The environment variable 'iizi.http2' must  *\n"
                  +"   *  be 'true' or 'false'.                       *\n"
                  +"   *                                              *\n"
                  +"   *  HTTP/2 will be disabled for IIZI.           *\n"
                  +"   *                                              *\n"
                  +"   ************************************************\n");
          enabled = false; // set http2 to false
          valid = false;
        }
      }
    } catch (Throwable t) {
      // A failure reading the property leaves HTTP/2 enabled.
      enabled = true; // set http2 to true
      ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.http2'"
                                                           +": HTTP/2 will be enabled", t);
    }
    if (valid) {
      String mode = enabled ? "enabled " : "disabled";
      ILog.INFO(WSHelper.class, "HTTP/2 will be " + mode + "\n\n"
                  +"   *****************************\n"
                  +"   *                           *\n"
                  +"   *  HTTP/2 will be "+mode+"  *\n"
                  +"   *                           *\n"
                  +"   *****************************\n");
    }
    http2 = enabled;
  }

  static {
    boolean valid = false;
    // Starting from http2 means that with HTTP/2 off the property is never read and HTTP/3 stays
    // off.
    boolean enabled = http2; // HTTP/3 follows HTTP/2 when nothing is specified
    if (http2) {
      try {
        String value = System.getProperty("iizi.http3");
        if (value != null && !value.isEmpty()) {
          valid = true;
          enabled = Boolean.parseBoolean(value);
          // An unrecognised value disables HTTP/3 without a banner, as for HTTP/2.
          if (!enabled && !value.equalsIgnoreCase("false")) {
            ILog.SEVERE(WSHelper.class, "\"ERROR in environment variable 'iizi.http3'\n\n"
                    +"   ************************************************\n"
                    +"   *                                              *\n"
                    +"   *  ERROR in environment variable 'iizi.http3'  *\n"
                    +"   *  ------------------------------------------  *\n"
                    +"   *                                              *\n"
                    +"   *  The environment variable 'iizi.http3' must  *\n"
                    +"   *  be 'true' or 'false'.                       *\n"
                    +"   *                                              *\n"
                    +"   *  HTTP/3 will be disabled for IIZI.           *\n"
                    +"   *                                              *\n"
                    +"   ************************************************\n");
            enabled = false; // set http3 to false
            valid = false;
          }
        }
      } catch (Throwable t) {
        // A failure reading the property enables HTTP/3; this can only happen when HTTP/2 is
        // already on.
        enabled = true; // set http3 to true
        ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.http3'"
                                                             +": HTTP/3 will be enabled", t);
      }
      if (valid) {
        String mode = enabled ? "enabled " : "disabled";
        ILog.INFO(WSHelper.class, "HTTP/3 will be " + mode + "\n\n"
                    +"   *****************************\n"
                    +"   *                           *\n"
                    +"   *  HTTP/3 will be "+mode+"  *\n"
                    +"   *                           *\n"
                    +"   *****************************\n");
      }
    }
    http3 = enabled;
  }

  static {
    boolean valid = false;
    // Defaults to enabled when the property is absent or empty.
    boolean enabled = true; // enabled by default
    try {
      String value = System.getProperty("iizi.jettywebsocketextensions");
      if (value != null && !value.isEmpty()) {
        valid = true;
        enabled = Boolean.parseBoolean(value);
        if (!enabled && !value.equalsIgnoreCase("false")) {
          ILog.SEVERE(WSHelper.class, "ERROR in environment variable 'iizi.jettywebsocketextensions'\n\n"
                  + "   *******************************************************************\n"
                  + "   *                                                                 *\n"
                  + "   *  ERROR in environment variable 'iizi.jettywebsocketextensions'  *\n"
                  + "   *  -------------------------------------------------------------  *\n"
                  + "   *                                                                 *\n"
                  + "   *  The environment variable 'iizi.jettywebsocketextensions' must  *\n"
                  + "   *  be 'true' or 'false'.                                          *\n"
                  + "   *                                                                 *\n"
                  + "   *  Jetty WebSocket Extensions will be disabled for IIZI.          *\n"
                  + "   *                                                                 *\n"
                  + "   *******************************************************************\n");
          // Chained assignment: an unrecognised value both disables the extensions and suppresses
          // the banner.
          enabled = valid = false; // set to disable
        }
      }
    } catch (Throwable t) {
      // Unlike the HTTP/2 and HTTP/3 blocks, a failure reading this property disables the feature.
      enabled = false; // set to false
      ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.jettywebsocketextensions'"
              +": Jetty WebSocket Extensions be disabled", t);
    }
    if (valid) {
      String mode = enabled ? "enabled " : "disabled";
      ILog.INFO(WSHelper.class, "Jetty WebSocket Extensions will be " + mode + "\n\n"
              + "   ***************************************************\n"
              + "   *                                                 *\n"
              + "   *  Jetty WebSocket Extensions will be " + mode + "    *\n"
              + "   *                                                 *\n"
              + "   ***************************************************\n");
    }
    webSocketExtensions = enabled;
  }
  
  static {
    // Summarises the final switches in one log entry; with debug off it reads like "Jetty
    // webserver settings: Conscrypt = true, HTTP/2 = true, HTTP/3 = true, Jetty WebSocket
    // Extensions = true".
    StringBuilder sb = new StringBuilder();

    if (jettyDebug)
      sb.append("\n - Jetty debug mode = true");

    // Prefix used only for the multi-line debug layout, giving lines such as " - Use HTTP/2 =
    // true".
    String jettydebug = jettyDebug ? "- " : "";
    
    if (jettyDebug) 
      sb.append("\n " + jettydebug + "Use Conscrypt = " + conscrypt);
    else
      sb.append(" Conscrypt = " + conscrypt);
    
    if (jettyDebug) 
      sb.append("\n " + jettydebug + "Use HTTP/2 = " + http2);
    else
      sb.append(", HTTP/2 = " + http2);
  
    if (jettyDebug) 
      sb.append("\n " + jettydebug + "Use HTTP/3 = " + http3);
    else
      sb.append(", HTTP/3 = " + http3);

    if (jettyDebug) 
      sb.append("\n " + jettydebug + "Jetty WebSocket Extensions = " + webSocketExtensions);
    else
      sb.append(", Jetty WebSocket Extensions = " + webSocketExtensions);
    
    if (jettyDebug) {
      try {
        // Lists the default cipher suites of the JVM's default SSLContext; if that context is
        // unavailable the list is left out and the summary is still logged.
        SSLSocketFactory sslSocketFactory = SSLContext.getDefault().getSocketFactory();
        String[] ciphers = sslSocketFactory.getDefaultCipherSuites();
        sb.append("\n " + jettydebug + "Cipher suites:");
        for (String cipher : ciphers)
          sb.append("\n    + " + cipher);
      } catch (NoSuchAlgorithmException ignored) { }
    }
    
    if (sb.length() > 0)
      ILog.INFO(WSHelper.class, "Jetty webserver settings:" + sb);

    // A closeable factory whose resources stay valid while it is open; it serves every toResource
    // call for the life of the class.
    resourceFactory = ResourceFactory.closeable();
  }

  /**
   * Lazily created by getQuicWorkDirectory and shared by every HTTP/3 connector; stopServer clears
   * it and deletes the directory.
   */
  private static Path quicWorkDirectory;
  
  /**
   * Returns the cached path after the first call, so later arguments are ignored until stopServer
   * clears the cache. The first call uses "quic-work" under httpServerIzHome, or under the process
   * working directory when it is null, and stores the canonical path. A RuntimeException is
   * rethrown as is, and any other failure is wrapped once in a RuntimeException with the same
   * message.
   */
  private static synchronized Path getQuicWorkDirectory(File httpServerIzHome) {
    if (quicWorkDirectory == null)
      try {
        File dir = (httpServerIzHome != null) 
                      ? new File(httpServerIzHome, "quic-work")
                      : new File("quic-work");
        // mkdir creates only the last path element, so the parent directory must already exist; an
        // existing directory is reused as is.
        if (!dir.isDirectory() && !dir.mkdir())
          throw new RuntimeException("Failed creating Quic working directory 'quic-work' under"
                                   + " the Server directory for temporary files");
        Path dirPath = dir.getCanonicalFile().toPath();
        quicWorkDirectory = dirPath;
      } catch (RuntimeException re) { throw re;
      } catch (Throwable t) { 
        throw new RuntimeException("Failed creating Quic working directory 'quic-work' under"
                                    + " the Server directory for temporary files", t); 
      }
    return quicWorkDirectory;
  }

  /**
   * Builds a server with a fixed pool and one connector per PortConfig, for callers that pass a
   * ready key store or none at all. An HTTPS port without a store gets the self-signed PKCS#12
   * identity bundled on the classpath. Because the keyStore and keyStorePwd parameters are
   * reassigned, the store loaded for the first such port is reused by every later HTTPS port.
   */
  static Server createServer(PortConfig[] ports, File httpServerIzHome, 
                             KeyStore keyStore, String keyStorePwd) {
    // all subsequential working threads from this thread
    VirtualThreadGroup vtg = new VirtualThreadGroup(ThreadGroupType.WEB_SERVER, "WebServer-pool");
    // The group's thread group and factory make the pool's platform threads belong to the
    // web-server group.
    ThreadGroup tg = vtg.getThreadGroup();
    ThreadFactory tf = vtg.getThreadFactory();
    // setting Jetty thread-pool
    final int maxThreads = 200;
    final int minThreads = 8;
    // Idle timeout in milliseconds: pool threads above the minimum of 8 end after 60 seconds
    // without work.
    final int idleTimeout = 60000;
    // A value of -1 lets Jetty choose the number of reserved threads itself.
    final int reserveThreads = -1;
    // A null job queue lets the pool create its own default queue.
    QueuedThreadPool threadPool = new QueuedThreadPool(maxThreads, minThreads,
                                                       idleTimeout, reserveThreads,
                                                       null, tg, tf);
    // When the group runs on virtual threads, Jetty is given the group's executor for jobs it may
    // run on virtual threads.
    if (vtg.usesVirtualThreads()) {
      threadPool.setVirtualThreadsExecutor(vtg.newExecutorService());
    }
    Server httpServer = new Server(threadPool);
    // start define connectors
    HashMap<String, InetAddress> addrMap = new HashMap<>();
    for (PortConfig p : ports) {
      String addr = p.bind; // string representation
      // An empty bind string is treated like null, so the connector gets no host and listens on
      // all interfaces.
      if (addr != null && addr.isEmpty())
        addr = null;
      InetAddress inetAddr = null; // validated InetAddress
      // addrMap caches lookups so each distinct bind string is resolved at most once; the
      // connector is still given the string, and the resolved address serves only as the check
      // that the string is valid.
      if (addr != null && ((inetAddr = addrMap.get(addr)) == null)) {
        try {
          inetAddr = InetAddress.getByName(addr);
          addrMap.put(addr, inetAddr);
        } catch (UnknownHostException uhe) {
          ILog.SEVERE(WSHelper.class, "Bind address \"{}\" is not valid, assuming no bind address", 
                                      addr, uhe);
          // An unresolvable address falls back to no host, so the port listens on all interfaces
          // instead of failing.
          addr = null; inetAddr = null;
        }      
      }
      if (p.isHTTPS && keyStore == null) {
        ILog.WARNING(WSHelper.class, "Using self-signed SSL certificate provided with iiziGo");
        URL url = WSHelper.class.getResource("/cert/self_signed.p12");
        if (url == null) {
          ILog.SEVERE(WSHelper.class, "The self-signed SSL certificate provided with iiziGo"
                                      + " is not found: cert/self_signed.p12");
        } else { // NOTE: the keystore must use a PKCS#12 format
          try (InputStream is = url.openStream()) {
            // When no password was supplied, a built-in default password opens the bundled store.
            if (keyStorePwd == null || keyStorePwd.isEmpty())
              keyStorePwd = "password";
            // The bundled file is PKCS#12, so loading it depends on the JVM's default keystore
            // type reading that format.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(is, keyStorePwd.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            // Only the first alias is inspected; an expired certificate only logs a warning and
            // the store is still used.
            if (aliases.hasMoreElements()) {
              String alias = aliases.nextElement();
              Certificate cert = keyStore.getCertificate(alias);
              if (cert instanceof X509Certificate) {
                X509Certificate xcert = (X509Certificate)cert;
                Date expireDate = xcert.getNotAfter();
                Date nowDate = new Date();
                if (nowDate.getTime() > expireDate.getTime())
                  ILog.WARNING(WSHelper.class, "The self-signed SSL certificate provided with iiziGo"
                                             + " has expired ({}), please "
                                             + "configure a new PKCS#12 identity", expireDate);
              } else {
                ILog.SEVERE(WSHelper.class, "The self-signed SSL certificate provided with iiziGo"
                                               + " does not contain "
                                               + "an X.509 certificate for alias \"" + alias + "\"");
              }
            } else {
              ILog.SEVERE(WSHelper.class, "The self-signed SSL certificate provided with iiziGo"
                                           + " has no aliases: Jetty "
                                           + "HTTP/3 connector will not work!");
            }
          } catch (Exception e) {
            // Any load failure skips this port through continue, so no connector is added for it
            // while the other ports proceed.
            ILog.SEVERE(WSHelper.class, "Keystore failed to initialize, disabling secure port {}", 
                                        p.port, e);
            continue;
          }
        }
      }
      // Plain connectors get securePort 0, so no redirect target is set; HTTPS connectors get no
      // controller here, so they have no identity reload action.
      ServerConnector httpConnector = 
           p.isHTTPS ? createHttpsConnector(p, httpServer, httpServerIzHome, null, null, 
                                            addr, keyStore, keyStorePwd)
                      : createHttpConnector(p, httpServer, addr, 0);
      httpServer.addConnector(httpConnector);
    }
    return httpServer;
  }
  
  /**
   * Builds a server whose pool and ports come from the settings, in three passes over the port
   * list: resolve bind addresses and mark plain ports as redirect candidates, pair each candidate
   * with a secure port, then create connectors. Each port's PortConfig is appended to
   * configurations. httpRedirectCode[0] is written only when at least one plain port received a
   * secure target, otherwise it keeps its old value.
   */
  static Server createServerFromSettings(IServerSettings settings, 
                                         ArrayList<PortConfig> configurations, 
                                         int[] httpRedirectCode) throws IOException {
    // all subsequential working threads from this thread
    VirtualThreadGroup vtg = new VirtualThreadGroup(ThreadGroupType.WEB_SERVER, "WebServer-pool");
    ThreadGroup tg = vtg.getThreadGroup();
    ThreadFactory tf = vtg.getThreadFactory();
    // setting Jetty thread-pool according to configuration settings
    QueuedThreadPool threadPool = new QueuedThreadPool(settings.getWSMaxThreads(), 
                                                       settings.getWSMinThreads(), 
                                                       settings.getWSIdleTimeout(), 
                                                       settings.getWSReservedThreads(),
                                                       null, tg, tf);
    if (vtg.usesVirtualThreads()) {
      threadPool.setVirtualThreadsExecutor(vtg.newExecutorService());
    }
    Server httpServer = new Server(threadPool);
    // HTTP to HTTPS redirect code, if any
    int redirectCode = settings.getWSRedirectCodeHTTP_to_HTTPS();
    IWebServerPortConfig[] portConfigList;
    // start define connectors
    HashMap<String, InetAddress> addrMap = new HashMap<>();
    portConfigList = settings.getPortConfigurations();
    // addrs and securePorts are indexed like portConfigList so the later passes can find the entry
    // for each port.
    final int n = portConfigList.length;
    String[] addrs = new String[n]; // requested bind addresses
    int[] securePorts = new int[n]; // non-zero for port to forward to
    for (int i = 0; i < n; i++) {
      IWebServerPortConfig ic = portConfigList[i];
      // validate the InetAddress
      String addr = ic.getBindAddress(); // string representation
      InetAddress inetAddr = null; // validated InetAddress
      // Failed lookups are never put into addrMap, so the later passes treat addrMap as the set of
      // valid bind strings.
      if (addr != null && ((inetAddr = addrMap.get(addr)) == null)) {
        try {
          inetAddr = InetAddress.getByName(addr);
          addrMap.put(addr, inetAddr);
        } catch (UnknownHostException uhe) {
          ILog.SEVERE(WSHelper.class, "Bind address \"" + addr
                    +"\" is not valid, assuming no bind address: " + uhe.getMessage());
          addr = null; inetAddr = null;
        }      
      }
      // determine unsecured, and thus redirected port (securePort < 0),
      // keep track of bind address as String (has to match string in first pass),
      // later, we will locate the corresponding secure port
      if (ic.isLocalHTTP() && !ic.isFrontEndSecured()) {
        addrs[i] = addr;
        // Marks a local plain-HTTP port not secured by a front end as a redirect candidate; every
        // other entry stays 0, meaning no redirect.
        securePorts[i] = -1;
      }
    }
    // With a code of zero or less the candidates keep -1, which createHttpConfiguration treats
    // like 0 because it only acts on values above zero.
    if (redirectCode > 0) { 
      // there are services to force a secure context,
      // determine boolean indicating that unsecured port is redirected 
      // (i.e. whether the requested service is configured) 
      int httpsTotal = 0;
      for (IWebServerPortConfig conf: portConfigList)
        if (conf.isLocalHTTPS() || conf.isFrontEndSecured()) {
          String addr = conf.getBindAddress();
          // Unknown addresses become null here just as failed lookups became null in addrs, so the
          // string comparison below pairs ports whose bind addresses agree, including two ports
          // with no bind address.
          if (!addrMap.containsKey(addr))
            addr = null; // ignore addresses that are not known
          // A front-end secured port advertises its external port, a local HTTPS port its own
          // port, and a negative value becomes 443.
          int extPort = conf.isFrontEndSecured() ? conf.getExternalPort() : conf.getPort(); 
          if (extPort < 0) extPort = 443;
          // A candidate takes the port of the first matching secure configuration, because after
          // assignment it is no longer below zero. Example: [HTTP 8080, HTTPS 8443], both without
          // bind, give securePorts [-1, 0] and then [8443, 0], with httpsTotal 1.
          for (int i = 0; i < n; i++)
            if (securePorts[i] < 0 && Objects.equals(addrs[i], addr)) {
              securePorts[i] = extPort; // replace -1 with the port to use for secure redirect
              httpsTotal++;
            }
        }
      if (httpsTotal > 0)
        httpRedirectCode[0] = redirectCode;
    }
    // Incremented at the top of the loop so that the continue statements below keep i aligned with
    // securePorts.
    int i = -1; // connector number
    for (IWebServerPortConfig ic : portConfigList) {
      i++; // connector number
      // validate bind address
      String addr = ic.getBindAddress(); // string representation
      // Only resolved bind strings are used; an address that failed in the first pass leaves the
      // connector on all interfaces.
      if (addr != null && !addrMap.containsKey(addr))
        addr = null; // error: inetAddr is null only for unknown address
      ServerConnector httpConnector;
      // The controller receives its PortConfig after newPortConfig has used it, so both refer to
      // each other.
      JettyPortController controller = new JettyPortController(httpServer, ic);
      PortConfig httpConfig = ic.newPortConfig(controller);
      controller.configuration = httpConfig;
      // The PortConfig is recorded before the key store is loaded, so an HTTPS port that is later
      // skipped still appears in configurations.
      configurations.add(httpConfig);
      if (!ic.isLocalHTTPS()) { // unsecured (plain HTTP) connector
        httpConnector = createHttpConnector(httpConfig, httpServer, addr, securePorts[i]);
      } else try { // secure (HTTPS) connector
        // for HTTPS port, load key store and password
        StringBuilder pwdSb = new StringBuilder();
        // getKeyStore writes the password into pwdSb; a null store skips the port without a log
        // entry here.
        KeyStore store = ic.getKeyStore(pwdSb);
        if (store == null)
          continue; // error: key store is null
        String keyStorePwd = pwdSb.toString();
        // A null home directory means the QUIC work directory, if not yet cached, is created as
        // "quic-work" under the process working directory.
        httpConnector = createHttpsConnector(httpConfig, httpServer, null, 
                                             controller, ic, addr, store, keyStorePwd);
      } catch (IOException | KeyStoreException | NoSuchAlgorithmException 
             | CertificateException | UnrecoverableEntryException e) {
        ILog.SEVERE(WSHelper.class, "Failed loading the key store for the HTTPS port {}, "
                                    + "port configuration is ignored and not started", 
                                    httpConfig.port, e);
        continue;
      }
      httpServer.addConnector(httpConnector);
    }
    return httpServer;
  }

  /**
   * Hides the Server and X-Powered-By headers on every connector. A securePort above zero sets the
   * https scheme and port that Jetty uses when it must send a request to the secure side; 0 and -1
   * leave them unset.
   */
  private static HttpConfiguration createHttpConfiguration(int securePort) {
    HttpConfiguration httpConfig = new HttpConfiguration();
    httpConfig.setSendServerVersion(false);
    httpConfig.setSendXPoweredBy(false);
    if (securePort > 0) { // alternate secure port, if any
      httpConfig.setSecureScheme("https");
      httpConfig.setSecurePort(securePort);
    }
    return httpConfig;
  }

  /**
   * Always serves HTTP/1.1; with HTTP/2 on, it also accepts cleartext HTTP/2 through a second
   * factory that shares the same configuration.
   */
  private static ServerConnector createHttpConnector(PortConfig httpConfig, Server httpServer, 
                                                     String addr, int securePort) {
    HttpConfiguration httpsConfig = createHttpConfiguration(securePort);
    ServerConnector httpConnector;
    HttpConnectionFactory http1 = new HttpConnectionFactory(httpsConfig);
    if (WSHelper.http2)
      httpConnector = new PortServerConnector(httpConfig, httpServer, http1, 
                                             new HTTP2CServerConnectionFactory(httpsConfig));
    else
      httpConnector = new PortServerConnector(httpConfig, httpServer, http1);
    httpConnector.setPort(httpConfig.port);
    if (addr != null)
      httpConnector.setHost(addr);
    return httpConnector;
  }

  private static ServerConnector createHttpsConnector(PortConfig httpConfig, Server httpServer, 
                         File httpServerIzHome, JettyPortController controller, 
                         IWebServerPortConfig portConfig, String addr, 
                         KeyStore keyStore, String keyStorePwd) {
    // The OpenSSL provider must be registered with the JVM before the factory below asks for the
    // provider named "Conscrypt".
    if (WSHelper.conscrypt)
      Security.addProvider(new OpenSSLProvider());
    // The factory is also captured by the QUIC connector and by the reload action, so all of them
    // share one TLS setup.
    SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
    sslContextFactory.setTrustAll(true);
    sslContextFactory.setKeyStore(keyStore);
    sslContextFactory.setKeyStorePassword(keyStorePwd);
    // Excluding less secure protocols
    sslContextFactory.addExcludeProtocols(new String[] { "TLSv1", "TLSv1.1" });
    // Disable renegotiation 
    sslContextFactory.setRenegotiationAllowed(false);
    // cipher ordering
    // NOTE: HTTP2Cipher.COMPARATOR orders the ciphers from the
    //       "HTTP2 cipher bad list" last, which matters for
    //       clients which attempt HTTP/2.
    sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
    // The server's cipher order, sorted by the comparator above, wins over the order the client
    // offers.
    sslContextFactory.setUseCipherSuitesOrder(true);
    if (WSHelper.conscrypt)
      sslContextFactory.setProvider("Conscrypt");
    // For a TLS connector the secure port is its own port, so requests arriving here are already
    // on the secure side.
    HttpConfiguration httpsConfig = createHttpConfiguration(httpConfig.port);
    // The false argument turns off the SNI host check, so requests are not rejected when the SNI
    // name does not match the certificate.
    httpsConfig.addCustomizer(new SecureRequestCustomizer(false));
    HttpConnectionFactory http1 = new HttpConnectionFactory(httpsConfig);
    String http1Name = http1.getProtocol(); // "http/1.1"
    ServerConnector httpsConnector;
    if (WSHelper.http2) {
      HTTP2ServerConnectionFactory http2 = 
                                   new HTTP2ServerConnectionFactory(httpsConfig);
      ALPNServerConnectionFactory alpn = 
                                   new ALPNServerConnectionFactory(new String[0]);
	    String defaultProtocol = http1Name;
      alpn.setDefaultProtocol(defaultProtocol);
      String name = alpn.getProtocol();
      // The TLS factory hands decrypted traffic to the factory named by ALPN's protocol, so the
      // ssl, alpn, http2, http1 order is what makes negotiation work.
      SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, name);
      httpsConnector = new PortServerConnector(httpConfig, httpServer, 
                                     ssl, alpn, http2, http1);
      // provide an HTTP/3 QUIC connector if enabled
      if (WSHelper.http3) {
        // The UDP QUIC connector uses the same port number, TLS factory and HTTP configuration as
        // the TCP connector, and is added to the server here directly, so each HTTPS port adds one
        // extra connector.
        HTTP3ServerConnectionFactory http3 = new HTTP3ServerConnectionFactory(httpsConfig);
        // NOTE: the QUIC working directory is the location for QUIC temporary files
        QuicheServerQuicConfiguration quicCfg = 
                 new QuicheServerQuicConfiguration(getQuicWorkDirectory(httpServerIzHome));
        QuicheServerConnector http3Connector = new QuicheServerConnector(httpServer, 
                 sslContextFactory, quicCfg, new ConnectionFactory[] { http3 });
        http3Connector.setPort(httpConfig.port);
        if (addr != null)
          http3Connector.setHost(addr);
        httpServer.addConnector(http3Connector);
      }
    } else {
      // Without HTTP/2 the TLS factory hands traffic straight to HTTP/1.1 with no ALPN step.
      SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, http1Name);
      httpsConnector = new PortServerConnector(httpConfig, httpServer, ssl, http1);
    }
    httpsConnector.setPort(httpConfig.port);
    if (addr != null)
      httpsConnector.setHost(addr);
    // take note of Jetty reload capabilities
    if (controller != null)
      controller.restartAction = () -> {
        // The action is set only when a controller exists; it does nothing without a port
        // configuration to reload from or while the server is not started.
        if (portConfig == null || !httpServer.isStarted())
          return; // ignore reload request, server is not (started/running)
        String httpsId = "HTTPS connector on port " + httpConfig.port;
        if (addr != null)
          httpsId += " bound to " + addr;
        ILog.INFO(WSHelper.class, "Reloading server identity for " + httpsId);
        StringBuilder pwdSb = new StringBuilder();
        KeyStore store;
        try {
          // A fresh store and password come from the port configuration; if that fails, the
          // running identity stays unchanged.
          store = portConfig.getKeyStore(pwdSb);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException 
               | IOException | UnrecoverableEntryException e) { 
          ILog.SEVERE(WSHelper.class, "Failed retrieving the KeyStore for "+httpsId
                                     +", leaving it running without changes", e);
          return; // error: failed reloading
        }
        try {
          // Jetty's reload applies the new store and password inside the factory and rebuilds its
          // context, so new TLS handshakes use the new identity.
          sslContextFactory.reload(scf -> {
            sslContextFactory.setKeyStore(store);
            sslContextFactory.setKeyStorePassword(pwdSb.toString());
          });
        } catch (Throwable t) {
          ILog.SEVERE(WSHelper.class, "Failed reloading server identity in Jetty SSL Context Factory"
                                     +" for " + httpsId, t);
          return; // error: failed reloading
        }
        ILog.INFO(WSHelper.class, "Reloaded server identity for " + httpsId);
      };
    return httpsConnector;
  }

  /**
   * Starts the server on the calling thread. On success it returns a watcher thread that blocks in
   * join until the server stops, logs the stop and then runs onServerStopped on that thread. On
   * failure it stops whatever started and returns null without running the callback.
   */
  static Thread startServer(Server httpServer, Runnable onServerStopped) {
    try {
      httpServer.start();
      // will start a thread to handle HTTP requests (thread exits when the server is stopped)
      return VirtualThreads.getVirtualThreads().startThread(() -> {
        try { httpServer.join(); } catch (InterruptedException ignored) { }
        ILog.INFO(WSHelper.class, "Web server stopped");
        if (onServerStopped != null)
          onServerStopped.run();
      }, "WebServer");
    } catch (Throwable t) {
      ILog.INFO(WSHelper.class, "Failed starting web server", t);
      try {
        httpServer.stop();
      } catch (Throwable tt) {
        ILog.SEVERE(WSHelper.class, "Failed stopping reminder of web server", tt);
      }
      return null;
    }
  }

  /**
   * Deletes the QUIC work directory first, then stops the server, falling back to destroy if stop
   * throws, and finally interrupts and waits for the watcher thread. Returns true when no watcher
   * is left running, and false when it is still alive after the timeout.
   */
  static boolean stopServer(Server server, Thread serverThread, long timeoutMillis) {
    Path quicWorkDir = quicWorkDirectory;
    // Clearing the cache makes the next HTTPS connector create a fresh QUIC work directory.
    quicWorkDirectory = null;
    try {
      if (quicWorkDir != null && quicWorkDir.toFile().exists()) {
        ILog.WARNING(WSHelper.class, "Removing QUIC temporary working directory: " + quicWorkDir);
          Utilities.deleteDirectoryRecursive(quicWorkDir, null);
      }
    } catch (Throwable t) {
      ILog.SEVERE(WSHelper.class, "Failed removing QUIC temporary working "
                                + "directory: " + quicWorkDir);
    }
    if (server != null && !server.isStopped())
      try {
        // NOTE: server.stop triggers the httpServer.join to return in the helper Thread 
        server.stop();
      } catch (Exception e) {
        ILog.SEVERE(WSHelper.class, "Failed stopping web server, proceeding to destroy...", e);
        try {
          server.destroy();
          ILog.INFO(WSHelper.class, "Successfully destroyed web server");
        } catch (Throwable tt) {
          ILog.SEVERE(WSHelper.class, "Failed destroying web server", tt); // log exception
        }
      }
    if (serverThread != null && serverThread.isAlive()) {
      // The interrupt ends the watcher's join even if stop did not, after which the watcher runs
      // the stop callback.
      serverThread.interrupt();
      // Zero or a negative timeout becomes join(0), which waits with no time limit.
      long timeout = (timeoutMillis <= 0) ? 0 : timeoutMillis;
      try { serverThread.join(timeout); } catch (InterruptedException ignored) { }
      return !serverThread.isAlive();
    }
    return true;
  }
 
  public static String getExternalBaseServerURL(String webExternalHost, String webBind, 
                                                int wsPort, int wssPort, 
                                                boolean localHttps) {
    // if the external host is configured, return it as is
    if (webExternalHost != null && !webExternalHost.isEmpty())
      return webExternalHost; // as is
    // determine the canonical host name
    String localHost = null; // will contain local host name
    if (webBind != null && !webBind.isEmpty()) {
      String bindAddr = webBind;
      try {
        // A bind string that cannot be resolved is kept as given, so the URL uses the raw bind
        // text.
        InetAddress inetAddr = InetAddress.getByName(bindAddr);
        try { 
          bindAddr = inetAddr.getCanonicalHostName();
        } catch (Exception e) {
          bindAddr = inetAddr.getHostName();
        }
      } catch (Exception ignored) { }
      localHost = bindAddr;
    } else { // no bind address 
      InetAddress inetAddr = null;
      try {
        // If getLocalHost fails, inetAddr stays null and the name falls back to "localhost" with a
        // warning.
        inetAddr = InetAddress.getLocalHost();
        localHost = inetAddr.getCanonicalHostName();
      } catch (Throwable t) {
        if (inetAddr != null) try {
          localHost = inetAddr.getHostName();
        } catch (Throwable tt) { }
        if (localHost == null) {
          localHost = "localhost";
          ILog.WARNING(WSHelper.class, "Failed retrieving the local host name, "
                                    + "\"localhost\" will be used as the external "
                                    + "web server base name");
        }
      }
    }
    // return the external base server URL
    if (localHttps)
      return "https://" + localHost;
    if (wssPort > 0) {
      String url = "https://" + localHost;
      if (wssPort != 443)
        url += ":" + wssPort;
      return url;
    }
    String url = "http://" + localHost;
    if (wsPort > 0 && wsPort != 80)
      url += ":" + wsPort;
    return url;
  }

  public static String validateExternalHostName(String externalHost) {
    if (externalHost != null && !externalHost.isEmpty()) {
      URL url;
      try {
        URI uri = new URI(externalHost);
        url = uri.toURL();
      } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
        return "External host URL is a malformed URL: " + externalHost;
      }
      String protocol = url.getProtocol();
      boolean http = protocol.equals("http");
      if (!http && !protocol.equals("https"))
        return "External host URL must specify http:// or https://";
      // check URL port number, if any
      int port = url.getPort();
      if (port >= 0) {
        if (http) {
          if (port == 80)
            return "External host URL should not specify port 80 for http://";
        } else {
          if (port == 443)
            return "External host URL should not specify port 443 for https://";
        }
      }
      if (!url.getPath().isEmpty()) 
        return "External host URL should not specify a path";
      if (url.getQuery() != null)
        return "External host URL should not specify a query";
    }
    return null;  // ok, no problem
  }

  /**
   * Always returns the domain taken from the request URL. validateRequest 0 skips the Host header
   * check, 1 logs a mismatch as a warning, and 2 or more logs it as severe; mode is only prefixed
   * to the message.
   */
  public static String getDomain(HttpServletRequest req, int validateRequest, String mode) {
    String domain = getDomainFromURL(req);
    if (validateRequest > 0) {
      String hostDomain = getDomainFromHostHeader(req);
      if (!domain.equals(hostDomain)) { // unexpected
        String info = mode+": request does not match HTTP \"host\" header field: "
                         +"host = "+hostDomain+", URL = "+req.getRequestURL();
        if (validateRequest > 1) {
          ILog.SEVERE(WSHelper.class, info);
        } else if (validateRequest > 0)
          ILog.WARNING(WSHelper.class, info);
      }
    }
    return domain;
  }
  
  public static String getDomainFromURL(HttpServletRequest req) {
    StringBuffer url = req.getRequestURL();
    String requestURI = req.getRequestURI();
    int s = url.indexOf("://");
    int i = url.indexOf(requestURI, (s < 0) ? 0 : s + 3);
    String httpServer = url.substring(0, i);
    i = httpServer.indexOf("://");
    if (i < 0)
      return "unknown"; // error: not supposed to happen
    // found "://" 
    i += 3; // now at server name, without protocol
    int p = httpServer.lastIndexOf(':');
    // A ':' followed by no ']' is a port separator; for "[::1]" the last ':' sits inside the
    // brackets, so the bracketed address is returned whole, while "[::1]:8080" gives "[::1]".
    if (p >= i && httpServer.indexOf(']', p + 1) < 0)
      return httpServer.substring(i, p);
    return httpServer.substring(i);
  }

  public static String getDomainFromHostHeader(HttpServletRequest req) {
    // get the "host" header, if any
    String domain = req.getHeader("host");
    // Without a Host header the servlet container's server name is used unchanged.
    if (domain == null || domain.isEmpty())
      domain = req.getServerName();
    else { // get domain (minus the :port section, if any)
      int i = domain.lastIndexOf(':');
      // Uses the same bracket test as getDomainFromURL, so IPv6 literals keep their colons and
      // both methods can be compared in getDomain.
      if (i >= 0 && domain.indexOf(']', i + 1) < 0)
        domain = domain.substring(0, i);
    }
    return domain;
  }
    
  /**
   * Wraps the app servlet in a holder registered under the name "default", with init parameters
   * for directory listing, ETags and the listing stylesheet. With useGzip it also asks for gzip
   * and for precompressed ".gz" variants of files.
   */
  static ServletHolder createDefaultServlet(String appBuildId, 
                                            boolean fileBrowsingEnabled, boolean useGzip,
                                            IExternalBrowserPages externalBrowserPages,
                                            ICommonServletInterface... commonServlets)
                                            throws FileNotFoundException {
    AppHtmlServlet staticServlet = 
      new AppHtmlServlet(appBuildId, externalBrowserPages, commonServlets);
    
    ServletHolder staticServletHolder = new ServletHolder("default", staticServlet);
    staticServletHolder.setDisplayName("Default");
    staticServletHolder.setInitParameter("dirAllowed", Boolean.toString(fileBrowsingEnabled));
    staticServletHolder.setInitParameter("etags", "true");
    staticServletHolder.setInitParameter("stylesheet", "/iz/css/dir.css");
    if (useGzip) {
      staticServletHolder.setInitParameter("gzip", "true");
      staticServletHolder.setInitParameter("precompressed", "gzip=.gz");
    }
    return staticServletHolder;
  }

  /**
   * Wraps the given handlers so responses are compressed, except those shorter than MIN_GZIP_SIZE
   * bytes.
   */
  static GzipHandler createGzipHandler(Handler httpAndWebsocketHandlers) {
    GzipHandler handler = new GzipHandler();
    handler.setMinGzipSize(MIN_GZIP_SIZE);
    handler.setHandler(httpAndWebsocketHandlers);
    return handler;
  }

  /**
   * Returns null, with a warning, when the factory cannot create a resource for the file, so
   * callers must handle a null result.
   */
  static Resource toResource(File resourceFile) {
    try {
      return resourceFactory.newResource(resourceFile.toPath());
    } catch (Throwable t) {
      ILog.WARNING(WSHelper.class, "Web server resource file {} is not found", resourceFile, t);
      return null;
    }
  }

  // check whether the exception indicates that the WebSocket is closed
  // (either the connection is disconnected, or it closed normally)
  static boolean isDisconnectException(Throwable e) {
    // The last test matches by class-name suffix, so a WebSocketTimeoutException from any package
    // counts without a compile-time dependency on it; subclasses of the first two types also
    // count.
    return e instanceof ClosedChannelException             // the connection is closed
        || e instanceof EOFException                       // the connection is disconnected
        || e.getClass().getName().endsWith(".WebSocketTimeoutException");    // the connection timed out
  }
}
