/*
 * Reads the Java deployment settings and uses them to pick proxies and to load trust and
 * client-certificate key stores. initDeployData finds the system deployment.config and the user
 * deployment.properties, merges them, copies any keys not already set into the system properties,
 * and records the deployment directory that user key store paths are built on. readSystemProxies
 * then turns the deployment.proxy.* and *.nonProxyHosts properties into static lists, which
 * getProxies checks for each URL; some of these host checks may trigger DNS lookups.
 * getCertificates and getDeploymentClientCertificates read their key stores once and cache the
 * result in static fields. Because of this, initDeployData must run before readSystemProxies and
 * before either key store lookup.
 */
package com.talravex.jre;

import com.galvedor.comm.ICertificateUI;
import com.galvedor.util.WindowsLikeFilenameFilter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class ControlPanel {
  /**
   * Set by readSystemProxies to whether deployment.proxy.type is non-zero; getProxies adds
   * deployment proxies only while it is true.
   */
  private static boolean systemProxiesEnabled;

  /**
   * When true, getProxies returns null for every URL before any other check.
   */
  private static boolean proxyDisabled;

  /**
   * Folder of the user deployment.properties, ending in a separator, set by initDeployData; user
   * key store paths append to it, so if it was never set they begin with the text null.
   */
  private static String deploymentDirectory;

  /*
   * Gets the IPv4 address as a byte array e.g. [127, 0, 0, 1]
   * of the passed in host name if it is valid an IPv4 address.
   *
   * Returns null if the host name is invalid as an IPv4 address.
   */
  public static byte[] getIPv4Address(String host) {
    byte[] result = new byte[4];
    try {
      // Fewer than four parts make nextToken throw NoSuchElementException and a non-numeric part
      // makes parseInt throw; both are caught below and give null.
      StringTokenizer tokenizer = new StringTokenizer(host, ".");

      int b0 = Integer.parseInt(tokenizer.nextToken());
      int b1 = Integer.parseInt(tokenizer.nextToken());
      int b2 = Integer.parseInt(tokenizer.nextToken());
      int b3 = Integer.parseInt(tokenizer.nextToken());

      if (b0 < 0 ||
              b1 < 0 ||
              b2 < 0 ||
              b3 < 0 ||
              b0 > 255 ||
              b1 > 255 ||
              b2 > 255 ||
              b3 > 255 ||
              tokenizer.hasMoreTokens()) {
        return null;
      }

      // Values above 127 wrap to negative bytes, e.g. 192 is stored as -64, so callers compare
      // octets against casts such as (byte) 0xC0.
      result[0] = (byte) b0;
      result[1] = (byte) b1;
      result[2] = (byte) b2;
      result[3] = (byte) b3;
      return result;
    } catch (Exception e) {
      // not a numeric IPv4 address
    }
    return null;
  }

  public static boolean isLocalhost(String host) {
    if (host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost")) {
      return true;
    }

    byte[] ipv4 = ControlPanel.getIPv4Address(host);

    return (ipv4 != null && ipv4[0] == 127);
  }

  public static boolean useSystemProxies() {
    return systemProxiesEnabled;
  }

  /**
   * Defaults to true when the property is unset; any value other than true, ignoring case, turns
   * the host name check off.
   */
  public static boolean doVerifyServerHostName() {
    String p = System.getProperty("deployment.security.jsse.hostmismatch.warning", "true");

    return p.equalsIgnoreCase("true");
  }

  /**
   * Prints every system property as an indented key = value line, sorted as text, with CR and LF
   * escaped so each property stays on one output line.
   */
  public static void displaySystemProperties() {
    Properties sp;

    try {
      sp = System.getProperties();
    } catch (Throwable e) {
      // may be denied by a security manager
      return;
    }
    ArrayList<String> names = new ArrayList<>();

    for (Map.Entry<Object, Object> e : sp.entrySet()) {
      names.add("  " + e.getKey() + " = " + e.getValue());
    }
    Collections.sort(names);

    System.out.println("\nSystem properties:");
    for (String n : names) {
      System.out.println(n.replace("\n", "\\n").replace("\r", "\\r"));
    }
    System.out.println();
  }

  /**
   * Returns true when the deployment properties were already present or were loaded, false when
   * the user file is missing or any step fails. System-level values replace user values, and
   * properties already set in the JVM win over both because existing system properties are never
   * overwritten.
   */
  public static boolean initDeployData(boolean verbose) {
    try {
      // If deployment.proxy.type is already set, for instance by an earlier call, nothing is
      // loaded and the call reports success.
      if (System.getProperty("deployment.proxy.type") != null) {
        return true;
      }

      String os = System.getProperty("os.name");
      boolean isWindows = (os.indexOf("Windows")) >= 0;
      boolean isDarwin = os.startsWith("Mac OS X");

      Properties systemProps = null;

      // Try to load the System Administrator deployment.config properties.
      String systemConfigHome = isWindows ?
              System.getenv("windir") + "\\Sun\\Java\\Deployment\\deployment.config" :
              isDarwin ?
                      "/System/Library/Frameworks/JavaVM.framework/Home/deployment.config" :
                      "/etc/.java/deployment/deployment.config";
      File systemConfigPropFile = new File(systemConfigHome);

      if (!systemConfigPropFile.isFile()) {
        // Not found? Try the lib folder of the JRE
        String javaConfigHome = System.getProperty("java.home") +
                File.separatorChar + "lib" + File.separatorChar;
        systemConfigPropFile = new File(javaConfigHome + "deployment.config");
      }

      boolean systemConfigMandatory = false;

      if (systemConfigPropFile.isFile()) {
        // Load the deployment.system.config property entries
        systemProps = new Properties();
        FileReader fr = null;
        try {
          // On success the reader is closed and its reference cleared, so the finally block closes
          // it only when load threw.
          fr = new FileReader(systemConfigPropFile);
          systemProps.load(fr);
          fr.close();
          fr = null;
          // Look for overall System-level properties mandatory flag
          systemConfigMandatory = systemProps.getProperty("deployment.system.config.mandatory", "false").equalsIgnoreCase("true");
        } finally {
          if (fr != null) {
            fr.close();
          }
        }

        // OK, Now we can search for and load System-level properties
        // file into the system properties
        URL systemConfigURL = null;
        InputStream sc_is = null;
        try {
          // A missing deployment.system.config entry makes the URI constructor throw, which the
          // catch below treats like an unreadable URL; systemProps then still holds the
          // deployment.config entries, because the reset comes after this line.
          systemConfigURL = new URI(systemProps.getProperty("deployment.system.config")).toURL();

          // Reset properties, so that only the entries of the
          // System-level file are merged
          systemProps = new Properties();

          if (verbose) {
            System.out.println("Loading System-level deployment configuration from " + systemConfigURL);
          }
          sc_is = systemConfigURL.openStream();
          systemProps.load(sc_is);
          sc_is.close();
          sc_is = null;
        } catch (Exception e) {
          if (sc_is != null) {
            sc_is.close();
          }
          // Only a mandatory system config turns the failure into an Error; otherwise loading
          // continues with whatever systemProps holds.
          if (systemConfigMandatory) {
            String errMsg = "Mandatory deployment.system.config file at URL " +
                    systemConfigURL + " couldn't be loaded";
            if (verbose) {
              System.err.println(errMsg);
            }
            // The Error is thrown inside the outer try, so the Throwable handler at the end of the
            // method reports it and the method returns false instead of propagating it.
            Error error = new Error(errMsg);
            try {
              error.initCause(e);
            } catch (Throwable th) {
            }
            throw error;
          }
        }
      }

      File cfgFile;

      // Non-Windows systems use one fixed path under HOME; on Windows the Roaming, LocalLow and
      // Local AppData folders are tried in that order, each only when the previous has no file.
      if (!isWindows) {
        cfgFile = new File(System.getenv("HOME") +
                (isDarwin ? "/Library/Caches/Java/deployment.properties" :
                        "/.java/deployment/deployment.properties"));
      } else {
        String appDataPath = System.getenv("APPDATA");
        cfgFile = new File(appDataPath + "\\Sun\\Java\\Deployment\\deployment.properties");
        if (!cfgFile.isFile()) {
          // try the LocalLow folder
          cfgFile = new File(appDataPath + "\\..\\LocalLow\\Sun\\Java\\Deployment\\deployment.properties");
          if (!cfgFile.isFile()) {
            // try the Local folder
            cfgFile = new File(appDataPath + "\\..\\Local\\Sun\\Java\\Deployment\\deployment.properties");
          }
        }
      }

      if (!cfgFile.isFile()) {
        if (verbose) {
          System.err.println("Cannot locate Java deployment properties file " +
                  "deployment.properties");
        }
        return false;
      }

      // Keeps the path through its last separator, e.g.
      // /home/u/.java/deployment/deployment.properties becomes /home/u/.java/deployment/.
      deploymentDirectory = cfgFile.getPath();
      deploymentDirectory = deploymentDirectory.substring(0, deploymentDirectory.lastIndexOf(File.separatorChar) + 1);

      Properties props = new Properties();

      BufferedReader configuration = null;
      try {
        configuration = new BufferedReader(new FileReader(cfgFile));
        props.load(configuration);
      } finally {
        if (configuration != null) {
          configuration.close();
        }
      }

      // Merge properties in deployment.properties with properties in
      // deployment.config (if available)
      if (systemProps != null) {
        // putAll lets entries from deployment.config or the System-level file replace user entries
        // with the same key.
        props.putAll(systemProps);
      }

      // Only keys absent from the system properties are copied, so -D options and values set
      // earlier keep priority.
      for (Map.Entry<Object, Object> me : props.entrySet()) {
        String key = me.getKey().toString();
        if (System.getProperty(key) == null) {
          System.setProperty(key, me.getValue().toString());
        }
      }

      if (verbose) {
        System.out.println("Java deployment properties loaded " +
                "successfully from " + cfgFile);
      }

      return true;
    } catch (Exception e) {
      if (verbose) {
        System.out.println("Failure loading Java deployment properties: " +
                e);
      }
    } catch (Throwable e) {
      if (verbose) {
        System.out.println("Error loading Java deployment properties!");
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Reads deployment.proxy.<key>; only true or false in any case are recognized, and a missing or
   * other value yields defaultValue.
   */
  private static boolean readProxyFlag(String key, boolean defaultValue) {
    String value = System.getProperty("deployment.proxy." + key);

    if (value != null) {
      if (value.equalsIgnoreCase("true")) {
        return true;
      }

      if (value.equalsIgnoreCase("false")) {
        return false;
      }
    }

    return defaultValue;
  }

  /**
   * Proxy mode from deployment.proxy.type: 0 means off, a missing or non-numeric value is treated
   * as 0, and a number outside -1..4 is stored as -1.
   */
  private static int proxyType;
  /**
   * Lower-cased host patterns filled by readSystemProxies and tested by matchesHostList;
   * overrideHosts lifts the bypass checks, bypassHosts skips proxies entirely, and the three
   * non-proxy lists exclude a host per proxy kind.
   */
  private static final ArrayList<String> overrideHosts = new ArrayList<>();
  private static final ArrayList<String> httpNonProxyHosts = new ArrayList<>();
  private static final ArrayList<String> ftpNonProxyHosts = new ArrayList<>();
  private static final ArrayList<String> socksNonProxyHosts = new ArrayList<>();
  private static final ArrayList<String> bypassHosts = new ArrayList<>();
  /**
   * Set from deployment.proxy.bypass.local; when true, getProxies sends hosts that isLocalAddress
   * accepts without a proxy.
   */
  private static boolean bypassLocalHosts;

  /**
   * One configured proxy; name is the URL protocol it serves, which can differ from the proxy type
   * when its host was taken from another protocol's settings.
   */
  private final static class ProxyEntry {
    String name;
    Proxy proxy;
  }

  /**
   * Filled in order by addProxyDefinitions; getProxies keeps that order within each proxy type.
   */
  private static final ArrayList<ProxyEntry> proxyEntries = new ArrayList<>();

  /**
   * Rebuilds all proxy state from the system properties, so it needs the merge done by
   * initDeployData; every list is cleared first, so repeated calls replace the settings rather
   * than extend them.
   */
  public static void readSystemProxies(boolean hadError, boolean verbose) {
    proxyEntries.clear();

    // forget about discovered proxies
    bypassHosts.clear();
    overrideHosts.clear();
    httpNonProxyHosts.clear();
    ftpNonProxyHosts.clear();
    socksNonProxyHosts.clear();

    // now check the proxy type
    String value;

    try {
      // A missing property makes parseInt throw on null, which sets type 0 below.
      proxyType = Integer.parseInt(System.getProperty("deployment.proxy.type"));
      if (proxyType < -1 || proxyType > 4) {
        proxyType = -1;
      }
    } catch (Exception e) {
      proxyType = 0;
    }

    systemProxiesEnabled = proxyType != 0;
    // With proxies off nothing else is read, so the host lists stay empty and getProxies adds no
    // deployment proxies.
    if (proxyType == 0) {
      return;
    }

    if (verbose) {
      if (proxyType == 2) {
        System.out.println("Automatic proxy detection is set and is not supported. " +
                "The definitions are read from the Deployment " +
                "Properties anyway");
      } else if (proxyType < 0) {
        System.out.println("Unknown proxy detection is set. The " +
                "definitions are read from the Deployment " +
                "Properties anyway");
      }
    }

    if (verbose) {
      System.out.println("Deployment proxy information:");
    }

    bypassLocalHosts = readProxyFlag("bypass.local", false);
    if (verbose) {
      System.out.println(" - bypass local hosts = " + bypassLocalHosts);
    }

    // Each list is split on comma, semicolon, pipe and space and lower-cased to match the
    // lower-cased host that getProxies passes in.
    for (StringTokenizer st =
         new StringTokenizer(System.getProperty("deployment.proxy.bypass.list", ""), ",;| ");
         st.hasMoreTokens(); ) {
      value = st.nextToken();
      if (value.length() == 0) {
        continue;
      }
      if (verbose) {
        System.out.println(" - bypass host " + value);
      }
      bypassHosts.add(value.toLowerCase());
    }

    for (StringTokenizer st =
         new StringTokenizer(System.getProperty("deployment.proxy.override.hosts", ""), ",;| ");
         st.hasMoreTokens(); ) {
      value = st.nextToken();
      if (value.length() == 0) {
        continue;
      }
      if (verbose) {
        System.out.println(" - overridden host " + value);
      }
      overrideHosts.add(value.toLowerCase());
    }

    for (StringTokenizer st =
         new StringTokenizer(System.getProperty("http.nonProxyHosts", ""), ",;| ");
         st.hasMoreTokens(); ) {
      value = st.nextToken();
      if (value.length() == 0) {
        continue;
      }
      if (verbose) {
        System.out.println(" - non-HTTP host " + value);
      }
      httpNonProxyHosts.add(value.toLowerCase());
    }

    for (StringTokenizer st =
         new StringTokenizer(System.getProperty("ftp.nonProxyHosts", ""), ",;| ");
         st.hasMoreTokens(); ) {
      value = st.nextToken();
      if (value.length() == 0) {
        continue;
      }
      if (verbose) {
        System.out.println(" - non-FTP host " + value);
      }
      ftpNonProxyHosts.add(value.toLowerCase());
    }

    for (StringTokenizer st =
         new StringTokenizer(System.getProperty("socksNonProxyHosts", ""), ",;| ");
         st.hasMoreTokens(); ) {
      value = st.nextToken();
      if (value.length() == 0) {
        continue;
      }
      if (verbose) {
        System.out.println(" - non-Socks host " + value);
      }
      socksNonProxyHosts.add(value.toLowerCase());
    }

    boolean same = false;
    // The shared-definitions flag is honoured only for proxy type 1.
    if (proxyType == 1) {
      same = readProxyFlag("same", false);
      if (same && verbose) {
        System.out.println(" - all proxies share same definitions");
      }
    }

    // Each call adds the entries for one protocol, falling back to another protocol's hosts when
    // its own are missing; e.g. with same set and only deployment.proxy.http.host defined, https
    // and ftp reuse those hosts as HTTP proxies on port 8080 unless the http port list gives
    // others.
    addProxyDefinitions(verbose, "http", "socks", null, 8080, 1080, 0);
    if (same) {
      addProxyDefinitions(verbose, "https", "http", "socks", 8080, 8080, 1080);
    } else {
      addProxyDefinitions(verbose, "https", "socks", null, 8080, 1080, 0);
    }
    if (same) {
      addProxyDefinitions(verbose, "ftp", "http", "socks", 8080, 8080, 1080);
    } else {
      addProxyDefinitions(verbose, "ftp", "socks", null, 8080, 1080, 0);
    }
    addProxyDefinitions(verbose, "socks", null, null, 1080, 0, 0);
  }

  /**
   * Looks for hosts under deployment.proxy.<protocol>.host, then under descFH, then under descSH;
   * the default port follows the level used, taking the first, second or third port argument, and
   * port values come from the .port list of that same level.
   */
  private static void addProxyDefinitions(boolean verbose, String protocol,
                                          String descFH, String descSH, int defaultHTTPPort,
                                          int defaultSocksPort,
                                          int defaultFTPPort) {
    String dp = "deployment.proxy." + protocol;

    String value;
    StringTokenizer hosts =
            new StringTokenizer(System.getProperty(dp + ".host", ""), ",;| ");
    String hostProtocol = protocol;
    int defaultPort = defaultHTTPPort;

    if (hosts.countTokens() == 0 && descFH != null) {
      dp = "deployment.proxy." + descFH;
      hosts = new StringTokenizer(System.getProperty(dp + ".host", ""), ",;| ");
      hostProtocol = descFH;
      defaultPort = defaultSocksPort;

      if (hosts.countTokens() == 0 && descSH != null) {
        dp = "deployment.proxy." + descSH;
        hosts = new StringTokenizer(System.getProperty(dp + ".host", ""), ",;| ");
        hostProtocol = descSH;
        defaultPort = defaultFTPPort;
      }
    }

    // Ports pair with hosts by position: for hosts a,b and ports 3128 the result is a:3128 and b
    // with the default port.
    StringTokenizer ports =
            new StringTokenizer(System.getProperty(dp + ".port", ""), ",;| ");

    while (hosts.hasMoreTokens()) {
      String host = hosts.nextToken();

      int port = defaultPort;
      try {
        value = ports.nextToken();
        int portn = Integer.parseInt(value);
        // Only ports 1 to 65534 are accepted; a missing, non-numeric or out-of-range value keeps
        // the default, and a bad token is still consumed.
        if (portn > 0 && portn < 65535) {
          port = portn;
        }
      } catch (Exception e) {
      }

      ProxyEntry ps = new ProxyEntry();

      ps.name = protocol;
      // The Proxy type follows the protocol whose hosts were found, so an https entry built from
      // socks hosts is a SOCKS proxy.
      Proxy.Type type = hostProtocol.equals("socks") ?
              Proxy.Type.SOCKS : Proxy.Type.HTTP;

      // InetSocketAddress(String, int) attempts to resolve the host name when it is built.
      ps.proxy = new Proxy(type, new InetSocketAddress(host, port));

      proxyEntries.add(ps);
      if (verbose) {
        System.out.println(" - " + protocol + " " + ps.proxy);
      }
    }
  }

  /**
   * Returns null when the URL should be reached directly; otherwise returns a list, possibly
   * empty, in this order: the caller's HTTP proxies, the deployment HTTP proxies, the caller's
   * SOCKS proxies, then the deployment SOCKS proxies. Deployment entries and host lists are
   * present only after readSystemProxies.
   */
  public static ArrayList<Proxy> getProxies(URL url,
                                            ArrayList<Proxy> systemProxies,
                                            boolean verbose) {
    if (proxyDisabled) {
      return null;
    }

    String host = url.getHost();
    if (host == null || host.length() == 0) {
      return null;
    }

    // first of all, check whether this is a local host, which cannot
    // be reached through a proxy
    String lcHost = host.toLowerCase();

    // Loopback hosts always go direct, even when listed as override hosts.
    if (isLocalhost(lcHost)) {
      return null;
    }

    // overridden hosts are never bypassed
    if (!isOverrideHost(lcHost, verbose)) {
      // Override hosts skip only these bypass checks; the per-protocol non-proxy lists below still
      // apply to them.
      if (matchesBypassHost(lcHost, verbose)) {
        return null;
      }

      // isLocalAddress may resolve the name, and a host that fails to resolve is not treated as
      // local.
      if (bypassLocalHosts && isLocalAddress(lcHost, verbose)) {
        return null;
      }
    }

    ArrayList<Proxy> proxies = new ArrayList<>();
    String protocol;

    // the given HTTP proxies first
    if (systemProxies != null) {
      for (Proxy p : systemProxies) {
        if (p.type() == Proxy.Type.HTTP) {
          proxies.add(p);
        }
      }
    }

    // then the deployment HTTP proxies for this protocol
    protocol = url.getProtocol().toLowerCase();
    // Entries are taken only when their name equals the URL protocol; the HTTP non-proxy list
    // applies to http URLs and the FTP list to ftp URLs, so https URLs are filtered by neither.
    if (systemProxiesEnabled) {

      for (ProxyEntry ps : proxyEntries) {
        if (!protocol.equals(ps.name) ||
                ps.proxy.type() != Proxy.Type.HTTP ||
                (protocol.equals("http") && matchesHttpNonProxyHost(lcHost, verbose)) ||
                (protocol.equals("ftp") && matchesFtpNonProxyHost(lcHost, verbose))) {
          continue;
        }

        proxies.add(ps.proxy);
      }
    }

    // then the given Socks proxies
    if (systemProxies != null) {
      for (Proxy p : systemProxies) {
        if (p.type() == Proxy.Type.SOCKS) {
          proxies.add(p);
        }
      }
    }

    // and last the deployment Socks proxies for this protocol
    if (systemProxiesEnabled && !matchesSocksNonProxyHost(lcHost, verbose)) {
      // The SOCKS non-proxy list removes the deployment SOCKS proxies for the host, but not the
      // caller's SOCKS proxies added above.
      for (ProxyEntry ps : proxyEntries) {
        if (!protocol.equals(ps.name) || ps.proxy.type() != Proxy.Type.SOCKS) {
          continue;
        }

        proxies.add(ps.proxy);
      }
    }

    return proxies;
  }

  // Time stamp for the name lookup traces.
  public static String getTS() {
    // 24-hour time with milliseconds, e.g. 14:05:09.123, formatted in the English locale.
    return String.format(Locale.ENGLISH, "%1$tH:%1$tM:%1$tS.%1$tL", new Date());
  }

  /**
   * Resolves host with InetAddress.getByName and, when verbose, prints timestamped request and
   * result lines; an UnknownHostException is logged and rethrown unchanged.
   */
  public static InetAddress getByName(String host, boolean verbose)
          throws UnknownHostException {
    if (verbose) {
      System.out.println("-> " + getTS() + " getByName " + host);
    }

    InetAddress ia;

    try {
      ia = InetAddress.getByName(host);
      if (verbose) {
        System.out.println("<- " + getTS() + " getByName " + host + ": " + ia);
      }
    } catch (UnknownHostException uhe) {
      if (verbose) {
        System.out.println("<- " + getTS() + " getByName " + host +
                ": UNKNOWN");
      }
      throw uhe;
    }
    return ia;
  }

  /**
   * Same tracing as getByName, but for all addresses of host, printed as one comma-separated list.
   */
  public static InetAddress[] getAllByName(String host, boolean verbose)
          throws UnknownHostException {
    if (verbose) {
      System.out.println("-> " + getTS() + " getAllByName " + host);
    }

    InetAddress ia[] = null;

    try {
      ia = InetAddress.getAllByName(host);

      if (verbose) {
        String all = "";

        for (InetAddress addr : ia) {
          if (all.length() > 0) {
            all += ", ";
          }
          all += addr.toString();
        }
        System.out.println("<- " + getTS() + " getAllByName " + host +
                ": " + all);
      }
    } catch (UnknownHostException uhe) {
      if (verbose) {
        System.out.println("<- " + getTS() + " getAllByName " + host +
                ": UNKNOWN");
      }
      throw uhe;
    }
    return ia;
  }

  public static boolean isLocalAddress(String host, boolean verbose) {

    if (isLocalhost(host)) {
      return true;
    }

    byte[] ipv4 = ControlPanel.getIPv4Address(host);

    // is this is an IPV4 address?
    // if so, does it match some well-known non-routable addresses?
    if (ipv4 != null) {
      // 0.0.0.0
      if ((ipv4[0] == 0x00 && ipv4[1] == 0x00 &&
              ipv4[2] == 0x00 && ipv4[3] == 0x00) ||
              // 169.254.x.x - Link Local
              (ipv4[0] == (byte) 0xA9 && ipv4[1] == (byte) 0xFE) ||
              // 10.x.x.x
              ipv4[0] == 0x0A ||
              // 172.16.0.0 - 172.31.255.255
              (ipv4[0] == (byte) 0xAC && (ipv4[1] & 0xF0) == 0x10) ||
              // 192.168.x.x
              (ipv4[0] == (byte) 0xC0 && ipv4[1] == (byte) 0xA8)) {
        return true;
      }
    } else {
      // is it a local address?
      try {
        // getByName resolves names and also parses IPv6 literals; only the single address it
        // returns is examined.
        InetAddress ia = getByName(host, verbose);

        if (ia.isLoopbackAddress()) {
          return true;
        }

        if (ia.isLinkLocalAddress()) {
          return true;
        }

        if (ia.isAnyLocalAddress()) {
          return true;
        }

        // Site local also means not routable.
        if (ia.isSiteLocalAddress()) {
          return true;
        }
      } catch (Throwable t) {
        // a failed lookup counts as not local
      }
    }
    return false;
  }


  private static boolean isOverrideHost(String host, boolean verbose) {
    return matchesHostList(host, overrideHosts, verbose);
  }

  private static boolean matchesHttpNonProxyHost(String host, boolean verbose) {
    return matchesHostList(host, httpNonProxyHosts, verbose);
  }

  private static boolean matchesFtpNonProxyHost(String host, boolean verbose) {
    return matchesHostList(host, ftpNonProxyHosts, verbose);
  }

  private static boolean matchesSocksNonProxyHost(String host, boolean verbose) {
    return matchesHostList(host, socksNonProxyHosts, verbose);
  }

  private static boolean matchesBypassHost(String host, boolean verbose) {
    return matchesHostList(host, bypassHosts, verbose);
  }

  /**
   * Tests host against each pattern with WindowsLikeFilenameFilter.isMatching, then resolves the
   * host and tests each address's numeric form and host name, skipping strings already tested. Any
   * lookup failure, including an unknown host, counts as no match, and each call may cost a DNS
   * lookup.
   */
  private static boolean matchesHostList(String host, ArrayList<String> hostList,
                                         boolean verbose) {
    String lcHost = host.toLowerCase();

    // first check the given name
    for (String n : hostList) {
      if (WindowsLikeFilenameFilter.isMatching(lcHost, n, true, false)) {
        return true;
      }
    }

    // then try the resolved addresses and host names
    try {
      // The numeric form is tested only when it differs from the host itself, so an IP literal is
      // not matched twice.
      for (InetAddress addr : getAllByName(lcHost, verbose)) {
        String hostAddress = addr.getHostAddress();
        if (!hostAddress.equals(lcHost)) {
          for (String m : hostList) {
            if (WindowsLikeFilenameFilter.isMatching(hostAddress, m, true, false)) {
              return true;
            }
          }
        }

        // the host name, unless it was already checked
        String n = addr.getHostName();
        if (!n.equals(lcHost) && !n.equals(hostAddress)) {
          for (String m : hostList) {
            if (WindowsLikeFilenameFilter.isMatching(n, m, true, false)) {
              return true;
            }
          }
        }

        // the host name once more, unless it was already checked
        String n2 = addr.getHostName();
        // This read is tested only when it differs from every string already tried for this
        // address.
        if (n2.equals(lcHost) || n2.equals(hostAddress) || n2.equals(n)) {
          continue;
        }

        for (String m : hostList) {
          if (WindowsLikeFilenameFilter.isMatching(n2, m, true, false)) {
            return true;
          }
        }
      }

    } catch (Throwable t) {
      // a failed lookup counts as no match
    }
    return false;
  }

  /**
   * Three sets: index 0 holds CA certificates, 1 JSSE trusted ones, 2 code-signing trusted ones;
   * built on the first getCertificates call, after which the same array is returned.
   */
  private static HashSet<X509Certificate>[] certificateCache;

  /**
   * Each set joins a system store under java.home/lib/security with the matching user store under
   * the deployment directory, and any store path can be replaced by its deployment property.
   * Because the result is cached, later changes to the stores or properties are not seen, and
   * deploymentDirectory must be set before the first call.
   */
  public static HashSet<X509Certificate>[] getCertificates(boolean verbose) {
    HashSet<X509Certificate>[] certs = certificateCache;

    if (certs == null) {
      String systemTrustStoreLocation = System.getProperty("java.home") +
              File.separatorChar + "lib" +
              File.separatorChar + "security" + File.separatorChar;
      String userTrustStoreLocation = deploymentDirectory +
              "security" + File.separatorChar;

      certs = new HashSet[3];

      certs[0] = loadCertificates(verbose,
              "System CA", "deployment.system.security.cacerts",
              systemTrustStoreLocation + "cacerts",
              verbose);

      certs[1] = loadCertificates(true,
              "System JSSE Trusted", "deployment.system.security.trusted.jssecerts",
              systemTrustStoreLocation + "trusted.jssecerts",
              verbose);

      certs[2] = loadCertificates(true,
              "System Trusted (Code Signing)", "deployment.system.security.trusted.certs",
              systemTrustStoreLocation + "trusted.certs",
              verbose);

      // Set 0 also takes the system JSSE CA store and both user CA stores; a missing or unreadable
      // store contributes an empty set.
      certs[0].addAll(loadCertificates(verbose, "System JSSE CA",
              "deployment.system.security.jssecacerts",
              systemTrustStoreLocation + "jssecacerts", verbose));

      certs[0].addAll(loadCertificates(true,
              "User CA", "deployment.user.security.trusted.cacerts",
              userTrustStoreLocation + "trusted.cacerts",
              verbose));

      certs[0].addAll(loadCertificates(true,
              "User JSSE CA", "deployment.user.security.trusted.jssecacerts",
              userTrustStoreLocation + "trusted.jssecacerts",
              verbose));

      certs[1].addAll(loadCertificates(true,
              "User JSSE Trusted", "deployment.user.security.trusted.jssecerts",
              userTrustStoreLocation + "trusted.jssecerts",
              verbose));

      certs[2].addAll(loadCertificates(true,
              "User Trusted (Code Signing)", "deployment.user.security.trusted.certs",
              userTrustStoreLocation + "trusted.certs",
              verbose));

      // save in the cache
      certificateCache = certs;
    }

    return certs;
  }

  /**
   * Index 0 is the system client key store and index 1 the user one; each property, when set,
   * replaces its default path.
   */
  public static String[] getClientCertificatesKeystoreFileNames() {
    return new String[]{
            System.getProperty("deployment.system.security.trusted.clientauthcerts",
                    System.getProperty("java.home") +
                            File.separatorChar + "lib" +
                            File.separatorChar + "security" + File.separatorChar +
                            "trusted.clientcerts"),
            System.getProperty("deployment.user.security.trusted.clientauthcerts",
                    deploymentDirectory + "security" + File.separatorChar +
                            "trusted.clientcerts")
    };
  }

  /**
   * Puts each part of a distinguished name on its own line, prefixed with a dash and spaces. A
   * split happens at ", " only when uppercase letters and then = follow, so commas inside values
   * are kept; e.g. CN=Server, O=Example becomes the two lines "-   CN=Server," and "-
   * O=Example".
   */
  public static String getDescription(Principal p) {
    String d = p.toString();
    int l = d.length();

    for (int i = 0; i < l - 2; i++) {
      if (d.charAt(i) == ',' && d.charAt(i + 1) == ' ') {
        int j = i + 1;
        char c = ' ';
        while (++j < l && ((c = d.charAt(j)) >= 'A' && c <= 'Z'))
          ;

        if (c == '=') {
          // The space after the comma becomes a newline plus four characters, five replacing one,
          // so l grows by 4 to keep the loop bound correct.
          d = d.substring(0, i + 1) + "\n-   " + d.substring(i + 2);
          l = l + 4;
        }
      }
    }

    return "-   " + d;
  }

  /**
   * One-line summary of subject, issuer and validity period, used in verbose listings.
   */
  public static String getDescription(X509Certificate c) {
    return "Subject name: " + c.getSubjectX500Principal() +
            ", Issued by: " + c.getIssuerX500Principal() +
            ", Valid from: " + c.getNotBefore() + " until " + c.getNotAfter();
  }

  /**
   * Built once by getDeploymentClientCertificates; an empty array is cached as well, so a
   * cancelled prompt or a missing store is not retried on later calls.
   */
  private static KeyManager[] clientKeyManagerCache;

  /**
   * Collects key managers from the system client store and then the user store, in that order,
   * asking certUI for passwords when needed.
   */
  public static KeyManager[] getDeploymentClientCertificates(ICertificateUI certUI, boolean verbose) {
    KeyManager[] kms = clientKeyManagerCache;

    if (kms == null) {
      String[] ksFileNames = getClientCertificatesKeystoreFileNames();

      ArrayList<KeyManager> kmList = new ArrayList<>();

      loadClientCertificates(true, ksFileNames[0], kmList, certUI, verbose);
      loadClientCertificates(false, ksFileNames[1], kmList, certUI, verbose);

      kms = kmList.toArray(new KeyManager[0]);
      clientKeyManagerCache = kms;
    }
    return kms;
  }


  /**
   * Appends the key managers of one JKS store to kmList; a missing file adds nothing. The empty
   * password is tried first, then passwords from certUI; the same password also unlocks the keys
   * in KeyManagerFactory.init, and a failure there ends loading through the Throwable handler.
   */
  private static void loadClientCertificates(boolean system, String fileName,
                                             ArrayList<KeyManager> kmList,
                                             ICertificateUI certUI,
                                             boolean verbose) {
    File ksFile = new File(fileName);
    if (!ksFile.isFile()) {
      return;
    }

    String password = "";
    boolean firstCert = true;

    // keep retrying until user gives up
    for (int tries = 0; ; tries++) {
      BufferedInputStream dis = null;

      try {
        dis = new BufferedInputStream(new FileInputStream(ksFile));

        KeyStore keyStore = KeyStore.getInstance("JKS");

        char[] pwd =
                password.toCharArray();

        keyStore.load(dis, pwd);

        if (verbose) {
          // Now that the key store is loaded, enumerate all the keys for debug purposes
          Enumeration<String> enumeration = keyStore.aliases();
          while (enumeration.hasMoreElements()) {
            String alias = enumeration.nextElement();

            Certificate cert = keyStore.getCertificate(alias);
            if (cert instanceof X509Certificate) {
              // firstCert keeps the header to a single line per store, even though it is printed
              // inside the retry loop.
              if (firstCert) {
                System.out.println("Loading Java Client Certificates from key store " + fileName);
                firstCert = false;
              }

              X509Certificate x509Cert = (X509Certificate) cert;
              System.out.println(" - Client Certificate - " + getDescription(x509Cert));
            }
          }
        }

        KeyManagerFactory keyManagerFactory =
                KeyManagerFactory.getInstance("SunX509");
        keyManagerFactory.init(keyStore, pwd);
        KeyManager[] km = keyManagerFactory.getKeyManagers();
        for (KeyManager i : km) {
          kmList.add(i);
        }
        break;
      } catch (IOException ioe) {
        // an invalid password or a broken file
        String msg = ioe.toString();
        // Only an IOException whose text contains both password and incorrect counts as a wrong
        // password; any other IOException ends loading for this store.
        if (!msg.contains("password") || !msg.contains("incorrect")) {
          // probably file's broken
          break;
        }

        // we know the password failed. Work out when to give up
        String storeName = system ? "System" : "User";

        if (tries == 3) {
          certUI.showStoreMessage("You have specified 3 invalid passwords for the client certificates in the " + storeName + " Java key store.\n\nThese certificates will be ignored.");
          // give up
          break;
        }

        // base message
        String msg2 = tries > 0 ? "Invalid password for client certificates in the " + storeName + " Java key store, please reenter." : null;

        // ask again
        char[] pwd = certUI.getStorePassword(storeName +
                " Java key store", msg2);
        // A null answer from getStorePassword means the user cancelled.
        if (pwd == null) {
          // cancelled - give up
          break;
        }

        // The new password is used on the next pass of the loop, which reopens the file.
        password = new String(pwd);
      } catch (Throwable t) {
        // something went wrong with the creation of the key store, e. g.
        // the store file is broken
        if (verbose) {
          System.out.println("Failed loading Client Certificates from " +
                  fileName + ": " + t);
        }
        break;
      } finally {
        // The stream is closed on every pass, including retries and each break path.
        if (dis != null) {
          try {
            dis.close();
          } catch (IOException ioe) {
          }
        }
      }
    }
  }

  /**
   * Returns the currently valid X509 certificates of one JKS store, or an empty set when the file
   * is absent or unreadable; the path comes from the keyName property, otherwise defFile.
   * Certificates are listed only when silent and verbose are both true.
   */
  private static HashSet<X509Certificate> loadCertificates(boolean silent,
                                                           String name, String keyName,
                                                           String defFile, boolean verbose) {
    HashSet<X509Certificate> certSet = new HashSet<>();
    String path = defFile;
    BufferedInputStream dis = null;

    try {
      path = System.getProperty(keyName, defFile);

      File ksFile = new File(path);

      if (ksFile.exists()) {
        dis = new BufferedInputStream(new FileInputStream(ksFile));

        KeyStore keyStore = KeyStore.getInstance("JKS");

        // With a null password KeyStore.load skips the integrity check, so the certificates can be
        // read without a password.
        keyStore.load(dis, null);

        // Now that the key store is loaded, get all
        // the certificates from it

        Enumeration<String> enumeration = keyStore.aliases();
        boolean first = true;
        while (enumeration.hasMoreElements()) {
          String alias = enumeration.nextElement();

          try {
            // Entries whose certificate is not X509 fail this cast, and expired or not yet valid
            // ones fail checkValidity; both are skipped by the catch below.
            X509Certificate x509Cert = (X509Certificate)
                    keyStore.getCertificate(alias);

            // only currently valid certificates are kept
            x509Cert.checkValidity();

            certSet.add(x509Cert);
            if (silent && verbose) {
              if (first) {
                System.out.println("\n" + name + ":");
                first = false;
              }
              String prefix = "Subject name: " + x509Cert.getSubjectX500Principal();
              System.out.println(" - " + prefix);
            }
          } catch (Exception e) {
            // skip invalid certs
          }
        }
      }
    } catch (Throwable e) {
      if (verbose) {
        System.out.println("Failed loading " + name + " certificates from " + path + ": " + e);
      }
    } finally {
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException ioe) {
        }
      }
    }
    return certSet;
  }

}
