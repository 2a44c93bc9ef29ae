package com.galvedor.server.devel;

import com.galvedor.ILog;
import com.galvedor.RFCDate;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.image.ImageType;
import com.galvedor.jetty.IExternalBrowserPages;
import com.galvedor.jetty.WSJarResourceFile;
import com.galvedor.js.build.HTMLSourceInfo;
import com.galvedor.js.build.HTMLSourcesManager;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.SVGDefinition;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.api.IWebServerRequestPrinter;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.client.DHKey;
import com.galvedor.server.geo.ILocationReceiver;
import com.galvedor.server.geo.LocationsManager;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.security.ServerSecurityManager;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserAuthenticationInfo;
import com.galvedor.server.user.UserSessions;
import com.galvedor.text.HTMLUtilities;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides all web pages for the external browser, including the applications pages and servers
 * commands.
 */
public class ExternalBrowserPagesImpl implements IExternalBrowserPages
{
  // information for this iiziServer (JSON info etc.)
  private final ServerShell shell;
  
  // Run mode
  private final boolean jettyMode;
  
  // the location receiver
  private final ILocationReceiver locationReceiver;
  
  // list of development pages to export
  private static final String[] devPages = new String[] {
    "/iiziVSViewer.html",
    "/iizi/iiziServer-devel-commands.html",
    "/iizi/iiziServer-devel-done.html",
    "/iizi/iiziServer-devel-index.html"
  };

  // list of prod pages to export
  private static final String[] prodPages = new String[] {
    "iiziServer-prod-index.html"
  };
  
  // paths served by this instance
  private final HashSet<String> publicPaths = new HashSet<String>(List.of(
    "/apps",
    "/iizi/iiziRun/pkey.json",
    "/iizi/iiziRun/app.json",
    "/iizi/iiziRun/apps.json",
    "/iiziServerCmd",
    "/iiziVerifyEmail",
    "/iizi/VSViewer/init.json",
    // iiziGo editor:
    "/iiziGoDesigner.html",
    "/iiziGoDesignViewer.html",
    "/apps/iiziGo-index.html"
  ));
  
  // dh instance
  private DHKey dhKey;
  
  // server's original public key  
  private String serverPublicKey;
  
  // List of registered request printers:
  private ConcurrentHashMap<String, IWebServerRequestPrinter> requestPrinters;
  
  // root directory where the file iiziApp.html is located
  private File rootDir;
  
  // source for the HTML for iiziApp apps
  private HTMLSourceInfo appHtmlSource;
  
  /**
   * Creates a new instance.
   * 
   * @param shell the internal ServerShell instance
   */
  public ExternalBrowserPagesImpl(ServerShell shell)
  {
    // Exact class comparison, so a subclass of JettyRunConfiguration does not count as jetty mode.
    jettyMode = shell.getClass().equals(JettyRunConfiguration.class);
    this.shell = shell;
    locationReceiver = LocationsManager.initializeInstance(shell);
    // In jetty mode the prodPages list is added to the public paths, otherwise the devPages list.
    for (String s: jettyMode? prodPages: devPages) {
      publicPaths.add(s);
    }
  }
  
  /**
   * Obtains the DHKey. Generates it if necessary.
   * 
   * @return the DHKey
   */
  private synchronized DHKey getDHKey()
  {
    // Created once per instance under this object's monitor and then reused. The public key handed
    // out and the key used for decryption therefore always belong together.
    if (dhKey == null) {
      this.dhKey = new DHKey();
    }
    return dhKey;
  }
  
  /**
   * Obtains the server's original public key as a string. 
   * 
   * @return the string. For further information, see {@link DHKey#getServerPublicKey()}.
   */
  private synchronized String getServerPublicKeyString()
  {
    // Both methods lock this object, so calling getDHKey from here only re-enters the same
    // monitor.
    if (this.serverPublicKey == null) {
      this.serverPublicKey = getDHKey().getServerPublicKey();
    }
    return this.serverPublicKey;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.galvedor.jetty.IExternalBrowserPages#doAuthenticate()
   */
  @Override
  public boolean doAuthenticate(PortConfig config, String target)
  {
    // The order matters. Root and empty targets are handled first, and websocket URLs are excluded
    // before the "/$" check.
    if (target.equals("/") || target.isEmpty()) 
    {
      // never authenticate a root "/" or or empty string 
      return true;
    }
    
    if (target.startsWith("/iizi/") && target.endsWith(".ws")) 
    {
      // never authenticate a websocket URL 
      return false;
    }
    
    // Example: "/$abc/x$/page" gives the segment "abc/x". Only "abc", the part before its first
    // '/', is looked up. If the segment has no '/', the request falls through and is
    // authenticated.
    if (target.startsWith("/$")) 
    {
      // look for an application with such an application ID; if we can find it, never authenticate
      // Note the IServerShell interface does not provide such a method; we have to call
      // getInstance()
      int i = target.indexOf('$', 2);
      // The closing '$' must be followed directly by '/'. Otherwise the target is treated as an
      // ordinary path.
      if (i > 0 && target.charAt(i+1) == '/') 
      {
        // have it
        String appId = target.substring(2, i);
        i = appId.indexOf('/');
        if (i > 0) 
        {
          appId = appId.substring(0, i);
          if (ServerShell.getInstance().getApplication(appId) != null)
          {
            // ignore the request
            return false;
          } 
        }
      }
    }
    
    // authenticate everything else
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galvedor.jetty.IExternalBrowserPages#getFileOrResource()
   */
  @Override
  public Object getFileOrResource(String target, 
    String fragment)
  {
    Object result = null;
  
    // check each application Url pattern
    int i = target.indexOf('/');
    if (i > 0) 
    {
      // have it
      String appID = target.substring(0, i);
      AppFactory app = ServerShell.getInstance().getApplication(appID);
      if (app != null) 
      {
        // Example: target "myApp/img/a.png" with fragment "x" asks app "myApp" for "img/a.png:/x".
        // A target with no '/' or a leading '/' gives null.
        String path = target.substring(i + 1) + ":/" + fragment;
        result = app.getFileOrResource(path);
      }
    }
    
    return result;
  }

  /**
   * Loads the file describing a page and returns its content.
   * 
   * @param rootPath the root directory where all HTML ressources are located
   * @param file     the exact file name (without path)
   * 
   * @return the string
   */
  private String loadPage(String rootPath, String file)
  {
    // setup the File object to load the file
    File rfile = new File(rootPath + "/apps", file);
    try
    {
      rfile = rfile.getCanonicalFile();
      // The path is canonicalized before the check. A non-file goes through the catch below, so
      // the caller always gets an HTML page, never an exception.
      if (!rfile.isFile()) 
      {
        throw new FileNotFoundException("file not found");
      }
  
      // Create a buffered reader
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(rfile), "UTF-8"))) 
      { 
        // read each line and write it to the buffer using '\n' line terminator 
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) 
        {
          // Every line, including the last, ends with '\n' whatever the file's own line
          // terminators were.
          sb.append(line).append('\n');
        }
  
        return sb.toString();
      }
    }
    catch (IOException exc)
    {
      // problem loading the file (UTF-8)
      String msg = "Failed loading page " + file + " (" + rfile + "): " + exc.getMessage();
      ILog.SEVERE(getClass(), msg);
      // The message contains a path and exception text, so it is escaped before being placed in
      // HTML.
      msg = HTMLUtilities.escapeTagValueString(msg);
      return "<html><body>" + msg + "</body></html>"; 
    }
  }

  /**
   * Replaces the contents of the files between lines containing the id.   
   * 
   * @param id          the ID to identify the begin and the end of the section to be replaced
   * @param inString    the input string from the file
   * @param replacement the new content to inserted
   * 
   * @return the string
   */
  private String replaceSection(String id, 
    String inString,
    String replacement)
  {
    // find the first occurrence of the id
    int i = inString.indexOf(id);
    // Both markers must appear. The cut runs from the newline before the first marker to the
    // newline after the second, so both marker lines are replaced as well. Example:
    // "a\n<!--APPIDS-->\nold\n<!--APPIDS-->\nb" becomes "a" + replacement + "b". If any boundary
    // is missing, the input is returned unchanged.
    if (i > 0) 
    {
      // find the preceding '\n'
      int iBegin = inString.lastIndexOf('\n', i);
      if (iBegin >= 0) 
      {
        // find end
        int iEnd = inString.indexOf(id, i + 1);
        if (iEnd > 0) 
        {
          // finds the following line terminator:
          iEnd = inString.indexOf('\n', iEnd);
          if (iEnd > 0) 
          {
            // cut and insert
            inString = inString.substring(0, iBegin) + replacement + inString.substring(iEnd + 1);
          }
        }
      }
    }
    
    return inString;
  }
  
  /**
   * Register a new request printer, which is responsible to render the URL to be accessed.
   * 
   * @param url           the URL (/xyz) or with authentication (/$authID/xyz)
   * @param printer       the printer 
   * 
   * @return true if the printer could be registered or false if it could not be registered 
   *        (usually this is because there is already one registered).
   */
  public boolean registerRequestPrinter(String url, 
    IWebServerRequestPrinter printer)
  {
    ConcurrentHashMap<String, IWebServerRequestPrinter> map;
    // Only creating the map needs the lock. putIfAbsent on the ConcurrentHashMap makes the first
    // registration for a URL win and later ones return false.
    synchronized(this) 
    {
      // make sure the map is available
      if (this.requestPrinters == null) 
      {
        this.requestPrinters = new ConcurrentHashMap<>();
      }
      map = this.requestPrinters;
    }
    
    // now add the printer:
    return map.putIfAbsent(url, printer) == null;
  }
  
  /**
   * Unregisters a request printer, which is now not anymore responsible to render the URL 
   * to be accessed. If the printer is not current registered, nothing is done.
   * 
   * @param url           the URL (/xyz) or with authentication (/$authID/xyz)
   * @param printer       the printer 
   * 
   * @return true if the printer could be removed, or false if it could not be removed.
   */
  public boolean unregisterRequestPrinter(String url, 
    IWebServerRequestPrinter printer)
  {
    ConcurrentHashMap<String, IWebServerRequestPrinter> map = this.requestPrinters;
    // Removes only when the URL is still mapped to this same printer. Otherwise it is a no-op
    // returning false.
    return map != null? map.remove(url, printer): false;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.galvedor.jetty.IExternalBrowserPages#isTargetValid()
   */
  @Override
  public boolean isTargetValid(PortConfig config, String target)
  {
    ConcurrentHashMap<String, IWebServerRequestPrinter> map = requestPrinters;
    // A registered printer makes any target valid, including ones not in publicPaths.
    if (map != null && map.containsKey(target)) {
      return true;
    }
    
    return publicPaths.contains(target) ||
      // process the OAuth callback for authentication:
      OAuthEngine.isAuthenticationCallbackURL(target) ||
      // process the locations URL
      LocationsManager.isLocationsURL(target);
  }
  
  /**
   * Sets the response headers for a JSON reply that must not be cached.
   * 
   * @param response the response
   */
  private static void setJsonHeaders(HttpServletResponse response) throws IOException
  {
    // Must be called before anything is written, because headers cannot change once the response
    // is committed.
    response.setCharacterEncoding("UTF-8");
    response.setContentType("application/json;charset=utf-8");

    // disable caching:
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.galvedor.jetty.IExternalBrowserPages#print()
   */
  @SuppressWarnings("resource")
  @Override
  public void print(
    PortConfig config,
    PrintWriter writer,
    String rootPath,
    String target,
    HttpServletRequest request,
    HttpServletResponse response
  ) throws IOException
  {
    // Check whether the request is allowed with the current authentication.
    ArrayList<ServerConfigEnvProps> envList = new ArrayList<>();
    // This fills envList, which filters the applications shown later. A request that is not
    // allowed gets a plain "pageOK" page instead of an error.
    boolean allowed = shell.getAccessibleEnvironments(request, envList);
    if (!allowed) {
      // special page to show that everything is fine
      writer.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>pageOK</body></html>");
      return;
    }            
    
    // check if there is a printer for this URL:
    ConcurrentHashMap<String, IWebServerRequestPrinter> map = requestPrinters;
    // Printers are consulted before the OAuth callback and before every built-in path below, so a
    // printer registered for a built-in URL takes it over.
    if (map != null)
    {
      IWebServerRequestPrinter printer = map.get(target);
      if (printer != null)
      {
        printer.print(config, writer, rootPath, target, request, response);
        return;
      }
    }
    
    // First, look if we receive a callback URL which contains the user
    if (OAuthEngine.getCurrentInstance().processAuthenticationCallbackURL(target, request, response)) {
      // everything is done; just leave
      return;
    } 

    // first, check for iiziGo Designer:
    switch (target) {
    // The designer pages are rejected before the query string is parsed.
    case "/iiziGoDesigner.html":
    case "/iiziGoDesignViewer.html": 
      throw new FileNotFoundException(target);
    }
    
    // Variables to hold the strings for the source HTML
    ServerShell shell = ServerShell.getInstance();
    String query = request.getQueryString();
    // A missing query is parsed as empty. A parse error aborts the whole request.
    ClientParams clientParams = new ClientParams(shell, query != null? query: "", false);
    if (clientParams.error != null) {
      throw new IOException("Invalid request format: " + clientParams.error);
    }
    String addr = null;
    String title = null;
    String head = "";
    String html = "";
    int port = 0;

    // determine the host name style as received in the URL so we can write internal absolute URL
    // pointing to the same host name.
    
    // if the address is not passed anywhere, we use the bound server name
    String customAddr = clientParams.getParameterValue("addr");
    // this is the address to be sent to external servers for resolution:
    String addrPort;
    if (customAddr != null)
    {
      // we use the provided remote
      String customPort = clientParams.getParameterValue("port");
      // An unparsable or missing port leaves 0. The check below then falls back to the external
      // port, or the bound port when no external port is set.
      try {
        port = customPort != null? Integer.parseInt(customPort): 0;
      }
      catch (NumberFormatException ignore) {
      }
      if (port <= 0) {
        port = config.externalPort > 0? config.externalPort: config.port; 
      }
      addr = customAddr;
      // A colon in the address is taken as an IPv6 literal and bracketed. Example: "host" with
      // port 8080 gives "host:8080", and "::1" gives "[::1]:8080".
      addrPort = addr.indexOf(':') < 0? addr + ":" + port: "[" + addr + "]:" + port;
    }
    else 
    {
      // we take the remote
      addrPort = config.getRemoteServerNameAndPort(request, false);
      // The split is at the last colon, so "[::1]:8080" gives "[::1]". The port is taken from the
      // configuration, not from this string.
      int i = addrPort.lastIndexOf(':');
      addr = addrPort.substring(0, i);
      port = config.externalPort > 0? config.externalPort: config.port; 
    }
    title = addrPort;

    System.err.println("Request: " + target + ", query = " + query); 
    
    switch (target) {
    case "/iizi/VSViewer/init.json":
      if (!jettyMode)
      {
        throw new FileNotFoundException("VSViewer is not present in the iiziServer in Production mode");
      }
      setJsonHeaders(response);
      writeInitJson(shell, writer, clientParams, envList);
      return;
      
    case "/iizi/iiziRun/pkey.json":
      setJsonHeaders(response);
      writePkeyJson(shell, writer, clientParams);
      // The JSON cases that break continue to the template step below. Because html is still empty
      // there, only the JSON already written reaches the client. init.json returns directly
      // instead.
      break;
      
    case "/iizi/iiziRun/apps.json":
      setJsonHeaders(response);
      writeAppsJson(shell, writer, clientParams, envList);
      break;
      
    case "/iizi/iiziRun/app.json":
      setJsonHeaders(response);
      writeAppJson(shell, writer, clientParams, envList);
      break;
      
    case "/apps": 
    {
      title = head = jettyMode? "IIZI Development Server": "IIZI Production Server";
      
      // load the development web page
      String page = loadPage(rootPath, jettyMode? "iiziServer-devel-index.html": "iiziServer-prod-index.html");
  
      // format all app IDs: 
      StringBuilder sb = new StringBuilder();
      // Only applications whose environment is in envList are listed. Outside development mode
      // they must also be available for browsers.
      for (AppFactory app: shell.getApplications()) 
      {
        // check the environment
        if (!envList.contains(app.getServerConfigEnvProps())) {
          continue;
        }
        // only production mode applications must be exposed? 
        ModuleApp moduleApp = app.getModuleSettings().getModuleApp();
        if (!SystemConfig.isDevelopmentMode && !moduleApp.isAvailableForBrowsers()) {
          continue;
        }
        
        // build a list of links for this app
        String appID = app.getAppID();
        String appIDURI = Utilities.encodeURIComponent(appID);
            
        // The "start", language and session links carry these credentials. The "login" link omits
        // them so the app asks for a user name and password.
        String userName = "iiziRun Developer";
        String password = "secret";
        String auth = "&user=" + Utilities.encodeURIComponent(userName) + "&pw=" + Utilities.encodeURIComponent(password);

        // description of the app defined in the server or default one:
        String envDescr = app.getServerConfigEnvProps().getDescription();
        if (envDescr == null)
        {
          // Example fallback: "Secure iiziServer (without description) at host:443".
          envDescr = (config.isSecured? "Secure ": "") + "iiziServer";
          envDescr += " (without description) at " + addrPort;
        }
        
        // description of the app in the module settings:
        String appDescr = app.getModuleSettings().getDescription();
        if (appDescr == null) {
          appDescr = "n/a";
        }
        // encoded variable:
        String descrEnc = Utilities.encodeURIComponent(appDescr);
        String sDescrEnc = Utilities.encodeURIComponent(envDescr);
        String addrEnc = Utilities.encodeURIComponent(addr);
        
        
        // add a table row for this app:
        sb.append("<tr>");
        
        // first column: app ID
        sb.append("<td class=\"izItem izItemID\">");
        
        // add icon to <td>:
        boolean written = false;
        
        // When an SVG icon is defined, the bitmap is never consulted, even if the SVG gives no
        // string. In that case the grey placeholder is drawn.
        IImageTarget iconSVG = moduleApp.getIconSVG();
        if (iconSVG != null)
        {
          ClientImageData imageData = iconSVG.getClientImageData();
          if (imageData != null)
          {
            String svgString = imageData.getSVGString(48.0, 48.0);
            if (svgString != null)
            {
              sb.append("<div style='text-align:center'>")
                .append(svgString)
                .append("</div>");
              written = true;
            }
          }
        }
        else 
        {
          IImageTarget iconBitmap = moduleApp.getIconBitmap();
          if (iconBitmap != null)
          {
            ClientImageData imageData = iconBitmap.getClientImageData();
            if (imageData != null)
            {
              String defImage = imageData.getDefaultResource();
              if (defImage != null)
              {
                sb.append("<div style='text-align:center'>")
                .append("<img width='48' height='48' src='/$")
                .append(appID).append('/').append(defImage)
                .append("'></img>")
                .append("</div>");
                written = true;
              }
            }
          }
        }
        
        if (!written) // write an empty div with gray color
        {
          sb.append("<div style='text-align:center'>")
            .append("<div style='display:inline-block;background-color:#ccc;width:48px;height:48px;border-radius:7px'></div>")
            .append("</div>");
        }
        
        sb.append(appID)
          .append("</td>");
        
        String url = "/iiziApp.html";

        // second column: default open link, default language, default session
        sb.append("<td class=\"izOpenItem\">")
        // 0:0 mean platform all and device type all
          .append("<a title=\"Open iiziApp\" href=\"").append(url)
          .append("?0:0&app=").append(appIDURI).append(auth).append("\">start</a>");
        
        // in all other languages
        for (String lang: app.getPossibleLanguages()) 
        {
          // 0:0 mean platform all and device type all
          sb.append(", <a title=\"Open iiziApp (" + lang + ")\" href=\"").append(url)
            .append("?0:0&app=").append(appIDURI)
            .append("&lang=").append(Utilities.encodeURIComponent(lang))
            .append(auth).append("\">")
            .append(HTMLUtilities.escapeTagValueString(lang)).append("</a>");
        }
        
        sb.append(", <a title=\"Open iiziApp with User name/Password prompt\" href=\"").append(url)
          .append("?0:0&app=").append(appIDURI).append("\">login</a>");
        
        // for all active sessions with default user, add link and ID:
        for (UserSessions session: shell.getActiveUserSessions().getUserSessions(appID, userName))
        {
          String[] ids = session.getSessionIDs();
          // The "newest" link, with sid=-1, and the per-session links appear only when the user
          // has at least one session.
          if (ids.length > 0)
          {
            sb.append("<br>").append("<a title=\"Open iiziApp (newest session)\" href=\"").append(url)
              .append("?0:0&app=").append(appIDURI).append(auth)
              .append("&sid=-1\">newest</a>");
            for (String id: ids) {
              sb.append(", <a title=\"Open iiziApp (session " + id + ")\" href=\"").append(url)
                .append("?0:0&app=").append(appIDURI).append(auth)
                .append("&sid=").append(id).append("\">")
                .append(id).append("</a>");
            }
          }
        }
        
        sb.append("</td>");
        
        // third column: link to iiziRun Dev
        String query2 = 
            "id=" + appIDURI + 
            "&descr=" + descrEnc +
            "&addr=" + addrEnc +
            "&port=" + port +
            "&ssl=" + config.isSecured +
            "&sdescr=" + sDescrEnc;
              
        // query2 is shared by all four iiziRun links. Its text values are URI-encoded, while port
        // and ssl are plain numbers or booleans.
        sb.append("<td class=\"izOpenItem\">")
          // link for iiziRun
         .append("<a title=\"Launch in iiziRun Developer\" href=\"iizirundev://run?").append(query2).append("\">launch</a> &nbsp; ")
          // link for iiziRun define:
         .append("<a title=\"Define app in iiziRun Developer\" href=\"iizirundev://define?").append(query2).append("\">define</a>")
         .append("</td>");
        
        // fourth column: link to iiziRun Custom
        sb.append("<td class=\"izOpenItem\">")
          // link for iiziRun
         .append("<a title=\"Launch in iiziRun Custom\" href=\"iizirun://run?").append(query2).append("\">launch</a> &nbsp; ")
          // link for iiziRun define:
         .append("<a title=\"Define app in iiziRun Custom\" href=\"iizirun://define?").append(query2).append("\">define</a>")
         .append("</td>");  
         
        // These two columns exist only in jetty mode, so the row has two fewer cells otherwise.
        if (jettyMode)
        {
          url = "/iiziVSViewer.html";
          sb.append("<td class=\"izOpenItem\">");
          // link for iiziVSViewer
          sb.append("<a title=\"Open VS Viewer to work with a session\" href=\"").append(url).append("?0:0&app=").append(appIDURI).append("\">open</a>");
          sb.append("</td>");   
    
          sb.append("<td class=\"izOpenItem\">");
          // link for restart
          sb.append("<a title=\"Restart application (stops all user sessions)\" href=\"/iiziServerCmd?cmd=restart&app=").append(appIDURI).append("\">restart</a>");
          sb.append("</td>");   
        }
        
        // if the app is hot-reloaded
        AppDefinition def = app.getAppDefinition();     
        // No definition shows "auto". A changed definition offers "reload", and an unchanged one
        // shows "n/a".
        if (def != null)
        {
          if (def.hasAppChanged()) {
            sb.append("<td class=\"izOpenItem\">");
            // link for reload
            sb.append("<a title=\"Reload application (without stopping user sessions)\" href=\"/iiziServerCmd?cmd=reload&app=").append(appIDURI).append("\">reload</a>");
            sb.append("</td>");  
          } 
          else 
          {
            sb.append("<td class=\"izOpenItem\">");
            sb.append("n/a");
            sb.append("</td>");
          } 
        }
        else 
        {
          sb.append("<td>");
          sb.append("auto");
          sb.append("</td>");
        }

        sb.append("</tr>");
      }  

      // replace the block between "APPIDS" markers
      html = replaceSection("APPIDS", page, sb.toString());
  
      // Compute the CSS styles for this device and browser
      int i = html.indexOf("<!--%MATCHERS%-->");
      if (i > 0)
      {
        // This is the browser location with user agent
        String iiziRunDetails = request.getHeader("User-Agent");
        if (iiziRunDetails == null || iiziRunDetails.isEmpty())
        {
          iiziRunDetails = "Missing User-Agent header field";
        }
        else
        {
          iiziRunDetails = DeviceMatch.getSelectorMatch(iiziRunDetails);
          iiziRunDetails = HTMLUtilities.escapeString(iiziRunDetails, true);
        }
        
        // 17 is the length of "<!--%MATCHERS%-->", so exactly the marker is cut out. The
        // User-Agent match is escaped, and the fixed fallback text needs no escaping.
        html = html.substring(0, i) + iiziRunDetails + html.substring(i + 17);
      }
      break;
    }
    
    case "/iiziServerCmd":
    {
      if (!jettyMode)
      {
        throw new FileNotFoundException("Server Commands is not present in the IIZI Production Server");
      }
      
      // Without a query the page lists the apps. With a query it runs one command.
      if (query != null && !query.isEmpty())
      {
        // we are running a server command:
        title = head = "IIZI Development Server Command";
      
        // load the done page
        String page = loadPage(rootPath, "iiziServer-devel-done.html");
      
        String msg = "<b>Invalid or missing server command.</b>";

        String[] parts = query.split("&");
        // The query must be exactly "cmd=...&app=..." in that order. Anything else keeps the
        // default message.
        if (parts.length == 2 && parts[0].startsWith("cmd=") && parts[1].startsWith("app=")) {
          String cmd = parts[0].substring(4);
          // Only the app value is URL-decoded. Example: "cmd=restart&app=my%20app" runs "restart"
          // on "my app".
          String path = URLDecoder.decode(parts[1].substring(4), StandardCharsets.UTF_8);
          msg = runServerCommand(shell, cmd, path);
        }
        
        // insert the message into the page
        html = page.replace("%%MSG%%", msg);
      }
      else 
      {
        // we are listing all server commands:
        title = head = "IIZI Development Server Commands";
        String page = loadPage(rootPath, "iiziServer-devel-commands.html");
        
        // format all app IDs
        StringBuilder sb = new StringBuilder();
        AppFactory[] apps = shell.getApplications();
        
        for (AppFactory af: apps) 
        {
          String appId = af.getAppID();
          sb.append("<tr><td class=\"izItem\">");
          sb.append(appId).append("</td>");
          sb.append("<td class=\"izOpenItem\">")
            .append("<a title=\"Restart application and kill all user sessions\" href=\"")
            .append("/iiziServerCmd?cmd=restart&app=").append(appId).append("\">restart</a>")
            .append("</td>");
          sb.append("</tr>");
        }
        
        // replace the block between "APPIDS" markers
        html = replaceSection("APPIDS", page, sb.toString());
      }
      
      break;
    }
    case "/locations":
      // Location should be specified in the URL:
      locationReceiver.processLocationURL(request);
      return;
    case "/iiziGoDesigner.html":
    case "/iiziGoDesignViewer.html":
    case "/apps/iiziGo-index.html":
      throw new FileNotFoundException("iiziGo Designer files are not available on iiziServer");
    case "/iiziVSViewer.html":
      throw new FileNotFoundException("IIZI VS Viewer files are not available on IIZI Production Server");
    case "/iiziVerifyEmail":
    {
      // the link of a verification mail, made by ServerShell.getEmailVerificationURL
      String email = clientParams.getParameterValue("email"), uid = clientParams.getParameterValue("uid"), code = clientParams.getParameterValue("code");
      try
      {
        code = code == null? null: ServerSecurityManager.getInstance().decodeParameter(code);
      } catch (GeneralSecurityException | IllegalArgumentException e)
      {
        code = null;
      }
      // The decoded code must equal "uid,email" exactly. A code that fails to decode becomes null
      // and therefore never matches, which leads to 403.
      if (!(uid + "," + email).equals(code))
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid email verification code");
        return;
      }
      // The uid is parsed only after the code matched. A negative result from setEmailVerified
      // means the email is not one of the account's addresses.
      writer.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>" + (UserAuthentication.getInstance().getUser(Long.parseLong(uid)).getBasicUserInfo().setEmailVerified(email) < 0?
          "The email address is not one of the account.": "The email address is verified.") + "</body></html>");
      return;
    }
    default:
      throw new FileNotFoundException("File not found: " + target);
    }
    
    // print result page
    html = html.replace("%%DEVEL%%", SystemConfig.isDevelopmentMode? "Development ": "");
    // unsafe character must be escaped
    html = html.replace("%%TITLE%%", HTMLUtilities.escapeTagValueString(title));
    // unsafe character must be escaped
    html = html.replace("%%HEAD%%", HTMLUtilities.escapeTagValueString(head));
    // unsafe character must be escaped
    html = html.replace("%%SERVER%%", 
        HTMLUtilities.escapeTagValueString(config.controller.getConfiguration().getRemoteProtocolServerNameAndPort(request)));
    // Text markers are replaced only after the switch. Title and head are escaped because title
    // can hold the client-supplied "addr". %%DEVEL%% follows SystemConfig.isDevelopmentMode, not
    // jettyMode.
    html = html.replace("%%FOOTER%%", "<p><hr><p style=\"font-size:8pt\">" + 
        "iiziServer version " + SystemConfig.VERSION_BUILD + ". " +
        "(C) Copyright Example Software, 2025. All rights reserved.".replace("(C)", "&copy;"));

    writer.print(html);
  }
  
  /**
   * Runs a server command and returns the result message as an HTML-string.
   * 
   * @param shell  the internal shell instance
   * @param cmd    the command
   * @param appID  the application ID
   * 
   * @return the message
   */
  private String runServerCommand(ServerShell shell, String cmd, String appID)
  {
    AppFactory app = shell.getApplication(appID);
    try
    {
      // An unknown application maps to "", which no case matches. This keeps app from being
      // dereferenced when it is null and ends in the "Unknown command" message.
      switch (app != null ? cmd : "")
      {
      case "restart":
        System.err.println("\n>>> Server command: restart appID " + appID + "\n");
        // A restart reloads with true and then disposes every session of the app for all users
        // (null user). If the reload reports false, the sessions are left running.
        if (!app.getAppDefinition().reload(shell, true))
          return "Application ID <b>" + HTMLUtilities.escapeTagValueString(appID) + "</b> is not restarted.";
        // the user sessions of the application are stopped
        for (UserSessions sessions: shell.getActiveUserSessions().getUserSessions(app.getAppID(), null))
        {
          for (String id: sessions.getSessionIDs())
          {
            AppSessionGyro session = sessions.getAppSessionGyro(id);
            if (session != null)
              session.dispose();
          }
        }
        return "Restarted application ID <b>" +
            HTMLUtilities.escapeTagValueString(appID) + "</b> successfully.";
      case "reload":
        // Reload passes false and does not touch user sessions.
        return "Application ID <b>" + HTMLUtilities.escapeTagValueString(appID) + "</b> " +
            (app.getAppDefinition().reload(shell, false) ? "reloaded successfully." : "is unchanged and not reloaded.");
      }
    }
    catch (PropException | IOException | ServerApplicationSetupException x)
    {
      ILog.SEVERE(getClass(), "Failed to " + cmd + " application ID " + appID, x);
      return "Failed to " + cmd + " application ID <b>" + HTMLUtilities.escapeTagValueString(appID) + "</b>: " +
          HTMLUtilities.escapeTagValueString(String.valueOf(x.getMessage()));
    }
    return "Unknown command: \"" + HTMLUtilities.escapeTagValueString(cmd) + 
        "\" for application ID \"" + HTMLUtilities.escapeTagValueString(appID) + "\"";
  }
  
  /**
   * Writes the init JSON structure for app displaying:
   * 
   * @param shell       the server shell
   * @param writer      the print writer
   * @param clientParams    the client parameters
   * @param envList     the environment list computed for the request
   */
  private void writeInitJson(ServerShell shell, 
    PrintWriter writer, 
    ClientParams clientParams,
    ArrayList<ServerConfigEnvProps> envList)
  {
    // formatting must be done manually to have a concise JSON output 
    
    // The application ID's:
    boolean first = true;
    // Only apps in envList appear. Apps are sorted with the shared collator rather than by char
    // code.
    ArrayList<String> appIds = new ArrayList<>();
    for (AppFactory app: shell.getApplications())
    {
      if (envList.contains(app.getServerConfigEnvProps())) {
        appIds.add(app.getAppID());
      }
    }
    // sort them in collation order (instead of ASCII):
    Collator coll = Utilities.COLLATOR;
    appIds.sort(coll);
    
    UserSessions[] sessionsArray = shell.getActiveUserSessions().getUserSessions();
    // sort them by user ID:
    Arrays.sort(sessionsArray, (o1, o2) ->
    {
      return coll.compare(o1.getUserIdentifier().getUserID(), o2.getUserIdentifier().getUserID());
    });

    // start writing JSON structure
    writer.print("{\"type\":2,\"apps\":[");
    
    for (String appId: appIds)
    {
      if (first) {
        first = false;
      }
      else {
        // println(',') writes the comma plus a line separator. Example shape:
        // {"type":2,"apps":[{"i":"a"},\n{"i":"b"}],"sessions":[...]}.
        writer.println(',');
      }
      // JSONObject.quote supplies the quotes and escaping for the IDs.
      String json = "{\"i\":" + JSONObject.quote(appId) + "}";
      writer.print(json);
    }
    // The sessions array:
    first = true;
    writer.print("],\"sessions\":[");
    for (UserSessions userSessions: sessionsArray) 
    {
      if (first) {
        first = false;
      }
      else {
        writer.println(',');
      }
      writer.print("{\"user\":" + JSONObject.quote(userSessions.getUserIdentifier().getUserID()) + ",\"app\":" + JSONObject.quote(userSessions.getAppID()) + ",\"sids\":[");
      boolean first2 = true;
      for (String sid: userSessions.getSessionIDs())
      {
        if (first2) {
          first2 = false;
        }
        else {
          writer.println(',');
        }
        writer.print(JSONObject.quote(sid));
      }
      writer.print("]}");
    }
    // End-of-JSON
    writer.print("]}");
  }
  
  /**
   * Writes basic server description info to the JSON object.
   * 
   * @param shell       the server shell
   * @param json        the JSON
   * @param clientParams    the client parameters
   */
  private void putServerInfo(
    ServerShell shell, 
    JSONObject json,
    ClientParams clientParams
  )
  {
    // write program info on top of everything:
    try
    {
      json.put("program", "iiziServer");
      json.put("version", 1);
      json.put("descr", "Description of this server");
      // The key sent here and the key used to decrypt "epw" in writeAppJson come from the same
      // lazily created DHKey. A client must fetch it from this server instance before sending an
      // encrypted password.
      json.put("SPK", getServerPublicKeyString());
    }
    catch (JSONException x)
    {
      throw new InternalError("Failed building JSON", x);
    }
  }
  
  /**
   * Writes the server info formatted as JSON to the writer.
   * 
   * @param shell       the server shell
   * @param writer      the output writer
   * @param clientParams    the client parameters
   */
  private void writePkeyJson(
    ServerShell shell, 
    PrintWriter writer,
    ClientParams clientParams
  )
  {
    JSONObject json = new JSONObject();
    putServerInfo(shell, json, clientParams);
    writer.print(json.toString());
  }
  
  /**
   * Writes server info plus all app descriptions formatted as JSON
   * to the writer.
   * 
   * @param shell       the server shell
   * @param writer      the output writer
   * @param clientParams    the client parameters
   * @param envList     the environment list computed for the request
   */
  private void writeAppsJson(
    ServerShell shell, 
    PrintWriter writer,
    ClientParams clientParams,
    ArrayList<ServerConfigEnvProps> envList
  )
  {
    try
    {
      JSONObject json = new JSONObject();
      putServerInfo(shell, json, clientParams);
      AppFactory[] appFactories = shell.getApplications();
      JSONArray appArray = new JSONArray();
      json.put("apps", appArray);
      
      // write all applications in collation order:
      Collator coll = Collator.getInstance(); 
      // This sorts with a default-locale collator, so the order can differ from the
      // Utilities.COLLATOR order used elsewhere.
      Arrays.sort(appFactories, (o1, o2) -> coll.compare(o1.getAppID(), o2.getAppID()));
      for (AppFactory app: appFactories) 
      {
        // check the environment
        if (!envList.contains(app.getServerConfigEnvProps())) {
          continue;
        }
        
        // write only apps available for phones or tablets (all apps in development mode):
        ModuleApp rapp = app.getModuleSettings().getModuleApp();
        // Outside development mode only apps available for phones or tablets are listed. In
        // development mode every app in envList is listed.
        if (!SystemConfig.isDevelopmentMode && 
            !rapp.isAvailableForPhones() && 
            !rapp.isAvailableForTablets()) 
        {
          continue;
        }
        String appID = app.getAppID();
        String appName = rapp.getName();
        if (appName == null)
        {
          appName = appID;
        }
        String appDescr = rapp.getDescription();
        if (appDescr == null)
        {
          // this is the logical default descr for an app
          appDescr = "n/a";
        }
        JSONObject appObj = new JSONObject();
        appObj.put("id", appID);
        appObj.put("name", appName);
        appObj.put("descr", appDescr);
        // the icon is only added if available
        putIcon(app, rapp, appObj);
        appArray.put(appObj);
      }
      
      writer.print(json.toString());
    }
    catch (JSONException x)
    {
      throw new InternalError("Failed building JSON", x);
    }
  }

  /**
   * Tests the file by its name (and directory) and adds it to the JSON array.
   * 
   * @param fname           a file name
   * @param rootDir         the root directory of the apps stuff
   * @param shell           the Shell
   * @param jsonArray       the JSON array where to add the entries
   */
  private void addDependentFile(
      String fname, 
      File rootDir, 
      ServerShell shell, 
      JSONArray jsonArray) throws IOException, JSONException
  {
    // build and test the file:
    File f = null;

    if (fname.isEmpty()) {
      throw new IOException("Illegal file name: empty");
    }
    
    // Form "$name$rest" resolves rest inside the web server mapping called name. Example:
    // "$lib$js/a.js" gives the file js/a.js under the "lib" mapping.
    if (fname.charAt(0) == '$') 
    {
      int index = fname.indexOf("$", 1);
      if (index < 0) {
        throw new FileNotFoundException("Dependent ($)-file \"" + fname + "\" is not found");
      }
      
      File mf = shell.getWebServerMapping(fname.substring(1, index));
      f = new File(mf, fname.substring(index + 1));
    }
    else 
    {
      // A name containing "-build-" is first looked up as a whole mapping. If that lookup gives
      // null, the name is resolved against rootDir like any other.
      if (fname.contains("-build-")) 
      {
        // this is a ResourceFile
        f = shell.getWebServerMapping(fname);
      }
      
      // this is not a resource file 
      if (f == null) {
        f = new File(rootDir, fname);
      }
    }
      
    // is it a file?
    if (!f.isFile())
    {
      throw new FileNotFoundException("Dependent file \"" + fname + "\" is not found");
    }
    
    long lmodtime = f.lastModified();
    // File.lastModified returns 0 when the file is missing or cannot be read, so 0 is treated as
    // not found.
    if (lmodtime <= 0)
    {
      throw new FileNotFoundException("Dependent file \"" + fname + "\" is not found: last modified failed");
    }
    
    String lmodDate = RFCDate.getCurrentUTC(new Date(lmodtime));
    
    // OK, everything is fine
    JSONObject fileObj = new JSONObject();
    // The object is added before it is filled. This is harmless because the array holds the same
    // instance.
    jsonArray.put(fileObj);
    fileObj.put("f", fname);
    fileObj.put("m", lmodDate);
    fileObj.put("s", f.length());
  }
  
  /**
   * Writes all details for the application described in the clientParams instance to the writer provided.
   * 
   * @param shell       the server shell
   * @param writer      the output writer
   * @param clientParams    the client parameters
   * @param envList     the environment list computed for the request
   */
  private void writeAppJson(
    ServerShell shell, 
    PrintWriter writer,
    ClientParams clientParams,
    ArrayList<ServerConfigEnvProps> envList
  ) 
    throws IOException
  {
    AppFactory appFactory = clientParams.app;
    
    // check the environment
    if (!envList.contains(appFactory.getServerConfigEnvProps())) {
      throw new IOException("Access denied: appID " + appFactory.getAppID());
    }
    
    ModuleApp modApp = appFactory.getModuleSettings().getModuleApp();
    // This check applies in development mode too, unlike the app list.
    if (!modApp.isAvailableForPhones() && 
        !modApp.isAvailableForTablets()) 
    {
      throw new IOException("Access denied: appID " + appFactory.getAppID() + " not available for Phones or Tablets");
    }
        
    // if necessary, create the root directory:
    if (rootDir == null)
    {
      // rootDir and appHtmlSource are computed on the first call and then reused for every later
      // request.
      rootDir = new File(shell.getRootDirectory());
    }
    // if necessary, create the source for appHTML
    if (appHtmlSource == null) 
    {
      File appHTML = new File(rootDir, "iiziApp.html");
      appHtmlSource = HTMLSourcesManager.getInstance(
          shell.getWebServerCompression(), shell.getSourceResolver()).getHTMLSourceInfo(appHTML);
    }
    
    try
    {
      String appError = null;
      JSONObject json = new JSONObject();
      putServerInfo(shell, json, clientParams);

      // Without an "auth" parameter the full app description is added. With it, only server info
      // and the authentication result are returned.
      String appID = appFactory.getAppID();
      
      // authentication is optional; is it done?
      if (clientParams.getParameterValue("auth") == null) 
      {
        // not done; get configuration and application infos
        boolean local = Boolean.parseBoolean(clientParams.getParameterValue("local"));
        
        // get the "devel" parameter only if we are not locked in compressed version; 
        boolean devel = false;
        // "devel" is honoured only when no compression switch is on and no compressed
        // configuration exists. Otherwise it stays false.
        if (!SystemConfig.WEB_COMPRESS && !shell.doCompressNormalHTML() && 
            !appHtmlSource.isCompressedConfigPresent(local))
        {
          devel = Boolean.parseBoolean(clientParams.getParameterValue("devel"));
        }
        
        HTMLSourceInfo.Config cfg = appHtmlSource.getConfig(local, devel);
        
        // put IIZI app specific descr:
        putIcon(appFactory, appFactory.getModuleSettings().getModuleApp(), json);
  
        JSONArray jArray = new JSONArray();
        json.put("langs", jArray);
        for (String lang: appFactory.getPossibleLanguages())
        {
          jArray.put(lang);
        }
        
        // write the app's Resources CSS dependencies:
        // add each CSS dependent file:
        JSONArray cssArray = new JSONArray();
        json.put("css", cssArray);
        for (String fname: cfg.cssList)
        {
          // Files under "common/" are left out of the CSS and JS lists, but AMD files are always
          // included.
          if(!fname.startsWith( "common/" ))
          {
            addDependentFile(fname, rootDir, shell, cssArray);
          }
        }
        
        // write the app's Resources JS dependencies:
        // add each JS dependent file:
        JSONArray jsArray = new JSONArray();
        json.put("js", jsArray);
        for (String fname: cfg.jsList)
        {
          // do we skip the file on the common directory?
          if(!fname.startsWith( "common/" ))
          {
            addDependentFile(fname, rootDir, shell, jsArray);
          }
        }
        
        // and now the regular AMD dependencies:
        JSONArray amdArray = new JSONArray();
        json.put("amd", amdArray);
        for (String fname: cfg.amdList)
        {
          addDependentFile(fname, rootDir, shell, amdArray);
        }
        
        // Also write the output of the server-side configuration on iiziApp.html to the server JSON
        JSONObject boot_Settings = new JSONObject();
        json.put("settings", boot_Settings);
        
        for (Map.Entry<String, String> entry: cfg.settings.entrySet()) {
          boot_Settings.put(entry.getKey(), entry.getValue());
        }
  
        // Append the list of currently active users:
        Collator coll = Utilities.COLLATOR;
        ArrayList<UserSessions> active = shell.getActiveUserSessions().getUserSessions(appID, null);
  
        // sort users:
        Collections.sort(active, (UserSessions o1, UserSessions o2) -> {
          return coll.compare(o1.getUserIdentifier().getUserID(), o2.getUserIdentifier().getUserID());
        });
  
        JSONArray users = new JSONArray();
        json.put("users", users);
        for (UserSessions uSessions: active)
        {
          // but only if we have ids:
          String[] ids = uSessions.getSessionIDs();
          // Users without any session ID are omitted from "users".
          if (ids.length > 0)
          {
            JSONObject sessions = new JSONObject();
            users.put(sessions);
            sessions.put("id", uSessions.getUserIdentifier().getUserID());
            sessions.put("sid", new JSONArray(List.of(ids)));
          }
        }
      }
      
      // HERE the authentication of a user *must* be done.
      if (!clientParams.user.getUserID().equals("*")) 
      {
        // pubkey = public key of iiziRun?
        String pubKey = clientParams.getParameterValue("pk");
        String password = "";

        // Authentication is skipped only for user "*". Every other user must send both "pk" and
        // "epw". Any failure is reported in the JSON "error" field rather than thrown, so the
        // client always receives a parsable reply.
        if (pubKey == null) 
        {
          // This is from an older version of iiziRun which did not send its public key:
          ILog.WARNING(getClass(), "Client authentication skipped, iiziRun too old (?): missing client public key 'pk' in query: " + clientParams.query);

          // Have a message field "error"
          appError = "iiziRun version too old, please update (server is missing client public key)";
        }
        else 
        {
          // encrypted password = epw
          String encPassword = clientParams.getParameterValue("epw");
          if (encPassword == null) 
          {
            // This is from an older version of iiziRun which did not send its encrypted password:
            ILog.WARNING(getClass(), "Client authentication skipped, iiziRun too old (?): missing encrypted client password 'epw' in query: " + clientParams.query);

            // Send a message field "error"
            appError = "iiziRun version too old, please update (server is missing encrypted password)";
          }
          else 
          {
            // otherwise we will get the password
            DHKey key = getDHKey();

            try
            {
              // decrypt the password data
              byte[] data = key.decrypt(pubKey, encPassword);
              
              // the password is the field between the first and the second tab
              String decodedStr = new String(data, "UTF-8"); // safe
              //
              // Note: passwords should not contain "\t" (0x09) characters
              //
              int tabIdx1 = decodedStr.indexOf('\t');
              // With no tab at all, tabIdx1 is -1, so this search starts at 0 and also returns -1.
              // One tab therefore fails the same way as none. Example: "u\tpw\tx" gives tabIdx1 =
              // 1, tabIdx2 = 4 and the password "pw".
              int tabIdx2 = decodedStr.indexOf('\t', tabIdx1 + 1);
              if (tabIdx2 < 0)
              {
                ILog.WARNING(getClass(), "Password encoding is invalid");
                appError = "iiziRun version too old, please update";
              }
              else 
              {
                // Only the text between the first two tabs is used. What comes before and after is
                // ignored here.
                password = decodedStr.substring(tabIdx1 + 1, tabIdx2);
              }
            }
            catch (Exception x)
            {
              ILog.WARNING(getClass(), "Failed decrypting the client password", "Query = " + clientParams.query, x);
              appError = "iiziRun version too old, please update (server failed decrypting password)";
            }
          }
        }
        
        // try to validate the user
        if (appError == null) 
        {
          // if we are currently logged in with this user name and password, we skip verification 
          // of the password.
          UserAuthenticationInfo authInfo = shell.getActiveUserSessions().getUserAuthentication(clientParams);
          
          // "found" is true when an active session already matched these credentials. In that case
          // the password below is not checked again.
          json.put("found", authInfo != null);
          if (authInfo == null) {
            // otherwise we verify the password
            authInfo = UserAuthentication.getInstance().validateUser(clientParams.user, appFactory, password);
          } 
          
          // Give a preliminary response to see if a session available or possible
          if (!authInfo.result.isSuccessful())
          {
            // Send a message field "error"
            appError = authInfo.result.englishMessage;
          }
        }
      }
      
      // org.json drops a key whose value is null, so a reply without problems carries no "error"
      // field at all. Clients must treat a missing "error" as success.
      json.put("error", appError);
      
      writer.print(json.toString());
    }
    catch (JSONException x)
    {
      throw new InternalError("Failed building JSON", x);
    }
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.galvedor.jetty.IExternalBrowserPages#getCustomizedAppHTML(java.io.File, java.lang.String, java.lang.String)
   */
  @Override
  public File getCustomizedAppHTML(File iiziAppHTML, String appID, String language)
  {
    AppFactory af = shell.getApplication(appID);
    // Returns null for an unknown application ID.
    return af != null? af.getCustomizedAppHTML(shell, iiziAppHTML, language): null;
  }

  /**
   * Inserts the icon, if any
   * 
   * @param app       the app to get the icon
   * @param modApp    the app to get the icon
   * @param json      the object
   */
  private void putIcon(AppFactory app, ModuleApp modApp, JSONObject json)
  {
    IImageTarget svgImageOwner = modApp.getIconSVG();
    byte[] buffer = null;
    ImageType iType = null;
    
    // use the SVG icon when valid, otherwise fall back to the bitmap icon
    SVGInfo svgInfo = null;
    // The SVG icon wins only if it is an SVGDefinition, is valid and yields SVGInfo. In every
    // other case the bitmap icon is tried.
    if (svgImageOwner instanceof SVGDefinition && svgImageOwner.isImageTargetValid()) 
    {
      svgInfo = ((SVGDefinition) svgImageOwner).getSVGInfo();
    }
    
    if (svgInfo == null) 
    {
      IImageTarget imageOwner0 = modApp.getIconBitmap();
      if (imageOwner0 == null || !imageOwner0.isImageTargetValid()) {
        // silently fail
        return;
      }
      
      ClientImageData imageData = imageOwner0.getClientImageData();
      if (imageData == null) {
        return;
      }
      String defImage = imageData.getDefaultResource();
      if (defImage == null) {
        return;
      }
      // The bitmap resource name is expected as "prefix$file". Example: "img$icon.png" becomes
      // "img:icon.png". A missing '$' or one at index 0 means no icon.
      int colonIndex = defImage.indexOf('$');
      if (colonIndex <= 0) {
        return;
      }
      String filename = defImage.substring(0, colonIndex) + ":" + defImage.substring(colonIndex + 1);
      
      // the MIME type is determined by the file extension
      int dotIndex = filename.lastIndexOf('.');
      if (dotIndex <= 0) {
        return;
      }

      iType = ImageType.fromExtension(filename.substring(dotIndex + 1));
      // Only PNG, JPEG and GIF bitmaps are embedded. Any other or unknown extension, and any
      // source that is neither a File nor a WSJarResourceFile, leaves buffer null and adds no
      // icon.
      if (iType == ImageType.PNG || iType == ImageType.JPEG || iType == ImageType.GIF)
      {
        Object src = app.getFileOrResource(filename);
        if (src instanceof File) 
        {
          try
          {
            buffer = IOUtils.toByteArray(((File) src).toURI());
          }
          catch (IOException x)
          {
            ILog.WARNING(getClass(), "Failed loading data of asset resource " + filename + " in file " + src, x);
          }
        }
        else if (src instanceof WSJarResourceFile) 
        {
          WSJarResourceFile jarFile = (WSJarResourceFile) src;
          buffer = jarFile.getData();
        }
      }
    }
    else {
      buffer = svgInfo.getSVGForHTML().getBytes(StandardCharsets.UTF_8);
      iType = ImageType.SVG;
    }

    if (buffer != null)
    {
      // Example: a PNG gives "data:" + its media type + ";base64," followed by the encoded bytes.
      // iType is set whenever buffer is non-null.
      json.put("icon", "data:" + iType.mediaType + ";base64," + Utilities.encodeBase64(buffer));
    }
  }
}
