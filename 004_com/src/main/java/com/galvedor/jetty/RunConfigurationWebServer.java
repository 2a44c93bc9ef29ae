/*
 * Builds and starts an embedded Jetty web server that serves a root directory. startWebServer
 * loads redirection files for a set of keys chosen by run mode and runs the caller's initializer.
 * It then chains a resource handler, an optional upload context, a servlet context and a default
 * handler, and wraps them in optional gzip, an optional secure redirect and statistics. The two
 * redirection maps passed to the resource handler are the same instances that addFileRedirection
 * fills. stopWebServer and getStatistics act on whatever the last startWebServer call built.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.IWebServerCompression;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.comm.IServerSettings;
import com.galvedor.comm.PortConfig;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.text.KString;
import com.galvedor.web.ICommonServletInterface;

import jakarta.servlet.MultipartConfigElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;

public class RunConfigurationWebServer implements IWebServerCompression {
   private static final String[] releaseRedirectKeys = new String[]{"release.dojo.root", "release.jquery.file"};
   /**
    * Both lengths come from the literal prefix text, so "/$iiziRunCustom.root$/" gives 22 and
    * "/$iiziRunCustomized.root$/" gives 26.
    */
   static final int customRootLength = "/$iiziRunCustom.root$/".length();
   static final int customizedRootLength = "/$iiziRunCustomized.root$/".length();
   /**
    * Development mode loads both release keys and the non-release variants, plus the iiziRun root
    * files.
    */
   private static final String[] developmentRedirectKeys = new String[]{"dojo.root", "release.dojo.root", "jquery.file", "release.jquery.file", "iiziRunDevel.root", "iiziRunCustom.root", "iiziRunCustomized.root"};
   public Server server;
   private Thread serverThread;
   private final String rootPath;
   /**
    * Concurrent maps, because addFileRedirection may write to them from other threads while
    * requests read them.
    */
   private final Map<String, File> fileRedirections = new ConcurrentHashMap<>();
   private final Map<File, File> directoryRedirections = new ConcurrentHashMap<>();
   private final IWSFileProviderServer fileProvider;
   private final IWSUploaderService uploaderService;
   private StatisticsHandler statisticsHandler;
   private PortConfig[] portConfigs;

   /**
    * Reads a redirection file and returns the file or directory it names. Lines starting with ';' are skipped.
    * On systems using '/' as separator, the line following the first name is used when present.
    */
   private static File resolveRedirectionFile(File rootDir, File redirectionFile) throws IOException {
      // Example on a '/' system: the lines ";note", "C:\\app" and "app/web" skip the comment, take
      // "app/web" in place of "C:\\app", and resolve to rootDir/app/web.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(redirectionFile), StandardCharsets.UTF_8))) {
         while (true) {
            String line = reader.readLine();
            if (line == null) {
               throw new IOException("\"" + redirectionFile.getPath() + "\" file does not contain a file or directory name");
            }

            if (line.startsWith(";")) {
               continue;
            }

            if (File.separatorChar == '/') {
               String nextLine = reader.readLine();
               if (nextLine != null) {
                  line = nextLine;
               }
            }

            // A leading '/' makes the path absolute; anything else is resolved against rootDir.
            File target = line.startsWith("/") == true
                    ? new File(line)
                    : new File(rootDir, line);

            // Only existence is checked, so the name may be a file or a directory.
            if (!target.exists()) {
               throw new IOException("\"" + redirectionFile.getPath() + "\" file specified the file or directory \"" + line + "\" that does not exist");
            }

            return target;
         }
      }
   }

   public PortConfig[] getPortConfigurations() {
      return this.portConfigs;
   }

   public RunConfigurationWebServer(String rootPath, IWSFileProviderServer fileProvider, IWSUploaderService uploaderService) {
      this.rootPath = rootPath;
      this.fileProvider = fileProvider;
      this.uploaderService = uploaderService;
   }

   public File getWebServerMapping(String key) {
      return this.fileRedirections.get(key);
   }

   public synchronized PortConfig[] startWebServer(IExternalBrowserPages pages, WebSocketAcceptor acceptor, IServerSettings settings, Callable<Void> initializer, ICommonServletInterface... servletInterfaces) throws IOException {
      // The old server thread is only interrupted, not joined, before the new server is built.
      if (this.serverThread != null) {
         this.serverThread.interrupt();
      }

      // Receives the port to redirect to for secure connections, if any.
      int[] securePort = new int[1];
      ArrayList portConfigList = new ArrayList<>();
      // Fills portConfigList and sets securePort[0] to the port that plain requests should be
      // redirected to; 0 means no redirect.
      Server newServer = WSHelper.createServerFromSettings(settings, portConfigList, securePort);
      this.portConfigs = (PortConfig[])portConfigList.toArray(new PortConfig[portConfigList.size()]);
      File rootDir = (new File(this.rootPath)).getAbsoluteFile();
      // Cleared so a key whose file fails to load this time keeps no mapping from an earlier
      // start; directoryRedirections is not cleared.
      this.fileRedirections.clear();

      for (String key : SystemConfig.isDevelopmentMode ? developmentRedirectKeys : releaseRedirectKeys) {
         File file = new File(rootDir, key);

         // A missing or bad redirection file never stops startup: the key is left unmapped, with a
         // warning for the Devel and Custom roots and a severe log for the rest.
         try {
            file = resolveRedirectionFile(rootDir, file);
            this.fileRedirections.put(key, file);
         } catch (IOException e) {
            if (key.equals("iiziRunDevel.root")) {
               ILog.WARNING(this.getClass(), "Failed loading iiziRun Developer root redirection file '" + file.getPath() + "', ignoring it: " + e.getMessage());
            } else if (key.equals("iiziRunCustom.root")) {
               ILog.WARNING(this.getClass(), "Failed loading iiziRun Custom root redirection file '" + file.getPath() + "', ignoring it: " + e.getMessage());
            } else {
               ILog.SEVERE(this.getClass(), "Failed loading root redirection file '" + file.getPath() + "', ignoring it: " + e.getMessage());
            }
         }
      }

      // Runs after the redirections are loaded and before any handler exists; an IOException
      // passes through unchanged and any other exception is wrapped, so the new server is never
      // started.
      try {
         initializer.call();
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException(e.getMessage(), e);
      }

      // If the root has index.html, it is the only welcome file; otherwise the mode-specific
      // server page is tried first, then index.html.
      String[] welcomeFiles = new File(rootDir, "index.html").isFile()
              ? new String[]{"index.html"}
              : new String[]{RunMode.isServerRunDevelopmentMode() == true ? "index-devel-server.html" : "index-prod-server.html", "index.html"};

      boolean directoryListingAllowed = settings.isDirectoryListingAllowed();
      boolean useGzip = settings.useGzip();
      LoggingContextHandler contextHandler = new LoggingContextHandler(welcomeFiles, rootDir);
      contextHandler.setInitParameter("dirAllowed", Boolean.toString(directoryListingAllowed));
      contextHandler.setInitParameter("etags", "true");
      contextHandler.setInitParameter("stylesheet", "/iz/css/dir.css");
      if (useGzip == true) {
         contextHandler.setInitParameter("gzip", "true");
         contextHandler.setInitParameter("precompressed", "gzip=.gz");
      }

      contextHandler.addServlet(WSHelper.createDefaultServlet(this.rootPath, directoryListingAllowed, useGzip, pages, servletInterfaces), "/");
      WebSocketAcceptorServlet.register(contextHandler, acceptor);
      // The handlers are tried in the order added, so the resource handler answers before the
      // upload context, the servlet context and finally DefaultHandler.
      Handler.Sequence sequence = new Handler.Sequence(false, List.of());
      sequence.addHandler(new WSResourceHandler(this.rootPath, directoryListingAllowed, this.fileRedirections, this.directoryRedirections, this.fileProvider, pages));
      if (this.uploaderService != null && this.uploaderService.isFileUploadEnabled()) {
         ServletHolder uploadHolder = new ServletHolder(new UploadServlet(this.uploaderService));
         ServletContextHandler uploadHandler = new ServletContextHandler("/|izupload", false, false);
         String stagingDirectory = this.uploaderService.getFileUploadStagingDirectory();
         // The service limit is in units of 1,000,000 bytes: a limit of 5 allows 5,000,000 bytes
         // per file and 80,000,000 per request, and the threshold of 0 stores parts in the staging
         // directory.
         long maxFileSize = 1000000L * this.uploaderService.getMaximumUploadFileSize();
         uploadHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(stagingDirectory, maxFileSize, maxFileSize * 16L, 0));
         uploadHandler.addServlet(uploadHolder, "/");
         sequence.addHandler(uploadHandler);
      }

      sequence.addHandler(contextHandler);
      sequence.addHandler(new DefaultHandler());
      // Gzip wraps only the sequence, the secure redirect wraps that, and statistics wraps
      // everything, so redirected requests are counted too.
      Object handler = useGzip ? WSHelper.createGzipHandler(sequence) : sequence;
      int redirectPort = securePort[0];
      if (redirectPort > 0) {
         SecuredRedirectHandler redirectHandler = new SecuredRedirectHandler(redirectPort);
         redirectHandler.setHandler((Handler)handler);
         handler = redirectHandler;
      }

      this.statisticsHandler = new StatisticsHandler((Handler)handler);
      newServer.setHandler(this.statisticsHandler);
      // A request log is written only when the retain days are positive and a log directory is
      // set; the yyyy_MM_dd part of the name is filled in per day, in GMT.
      int retainDays = settings.getWSLogsRetainDays();
      if (retainDays > 0) {
         String logDirectory = settings.getWSLogDirectory();
         if (logDirectory != null) {
            RequestLogWriter logWriter = new RequestLogWriter(new File(logDirectory, "http-yyyy_MM_dd.request.log").toString());
            logWriter.setRetainDays(retainDays);
            logWriter.setTimeZone("GMT");
            newServer.setRequestLog(new CustomRequestLog(logWriter, "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\""));
         }
      }

      // The callback clears the server field when the server thread ends.
      this.serverThread = WSHelper.startServer(newServer, () -> {
                 this.server = null;
              }
      );
      // When startup fails, portConfigs and fileRedirections already hold the new values while the
      // server field keeps the previous server.
      if (this.serverThread == null) {
         throw new IOException("Failed starting web server thread");
      }
      ILog.INFO(this.getClass(), "Web server ready, root \"" + this.rootPath + '"');
      this.server = newServer;
      return this.portConfigs;
   }

   public boolean stopWebServer(long timeout) {
      // Uses the server and thread from the latest start; the server is null if its thread has
      // already ended.
      return WSHelper.stopServer(this.server, this.serverThread, timeout);
   }

   @Override
   public void addFileRedirection(String key, File file) {
      this.fileRedirections.put(key, file);
   }

   @Override
   public void addFileRedirection(File file, File target) {
      this.directoryRedirections.put(file, target);
   }

   public KString getStatistics() {
      StringBuilder builder = new StringBuilder("Statistics:");

      try {
         // Read into a local once, so the check and the dump use the same handler; before the
         // first start it is null and a notice is returned instead.
         StatisticsHandler handler = this.statisticsHandler;
         if (handler != null) {
            handler.dump(builder, "\n - ");
         } else {
            builder.append("\n\n*** Web server is not started ***");
         }
      } catch (IOException e) {
         ILog.WARNING(this.getClass(), "Failed getting web server statistics", e);
         builder.append("\n\n*** Failed getting web server statistics: " + e);
      }

      return KString.newPlainKString(builder.toString());
   }
}
