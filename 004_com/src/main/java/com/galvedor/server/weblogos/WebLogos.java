package com.galvedor.server.weblogos;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.server.IServerDisposeListener;
import com.galvedor.server.ServerShell;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.urn.URNResourceType;
import com.galvedor.wsfile.IWSFile;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WebLogos {

    public static final String[] FILE_EXTS = { ".png", ".jpg", ".jpeg", ".gif", ".bmp" };
    public static final boolean DEBUG = false;

    /**
     * Key of the {@link com.galvedor.SystemConfig} setting (system property <code>iizi.clearbit.url</code>) giving
     * the base URL that replaces <code>http://logo.clearbit.com</code> in the logo requests, e.g. a local stand-in of
     * the service. It is read at each request; when it is not set the requests go to Clearbit.
     */
    public static final String CLEARBIT_URL_SETTING = "clearbit.url";

    private static final String[] logoSuffixes = new String[FILE_EXTS.length];

    static {
        for (int i = FILE_EXTS.length; --i >= 0;) {
            logoSuffixes[i] = "-logo" + FILE_EXTS[i];
        }
    }

    /**
     * Returns a thumbnail logo file name for the given web site. It does not create the file.
     * 
     * @param site the simple form of the web site for which to create a thumbnail filename
     * @param width the desired width (in pixels)
     * @param height the desired height (in pixels)
     * @param quality 0-100 if an image of type JPEG is desired, or 0 for PNG (with transparency)
     * @return the logo file name generated for the site
     */
    public static String siteToFileName(String site, int width, int height, int quality) {

        // The width and height must each be 10 to 1000 pixels, and the quality 0 to 100; anything
        // outside these ranges is rejected before the name is built.
        if (width < 10 || width > 1000)
            throw new IllegalArgumentException("width (10-1000) invalid: " + width);

        if (height < 10 || height > 1000)
            throw new IllegalArgumentException("height (10-1000) invalid: " + height);

        if (quality < 0 || quality > 100)
            throw new IllegalArgumentException("quality (0-100) invalid: " + quality);

        // The site is lowercased, so "Example.com" at 64x32 gives
        // "website-example.com-logo-64x32.png" with quality 0, or
        // "website-example.com-logo-64x32-80.jpg" with quality 80.
        final StringBuilder buf = new StringBuilder("website-").append(site.toLowerCase());
        buf.append("-logo-").append(width).append('x').append(height);

        if (quality == 0) {
            buf.append(".png");
        } else {
            buf.append('-').append(quality).append(".jpg");
        }

        return buf.toString();
    }

    /**
     * Returns a thumbnail logo file, if it exists. This method checks all known extensions and returns the file that
     * was modified most recently, if such exist at all.
     * 
     * @param directory the directory in which to look
     * @param site the simple form of the web site for which to find an existing thumbnail file
     * @return the App Server File that has been most recently updated or null
     */
    public static File siteToFileName(File directory, String site) {
        File resultFile = null;
        // Starting below zero means the first non-empty match is taken even if its lastModified is
        // 0.
        long resultTimestamp = -1;

        final String rootName = "website-" + site.toLowerCase() + "-logo";

        for (String ext : FILE_EXTS) {
            final File currentFile = new File(directory, rootName + ext);

            // Empty files are ignored, so a zero-length file never hides an older non-empty logo.
            if (currentFile.isFile() && currentFile.length() > 0) {
                final long currentTimestamp = currentFile.lastModified();

                if (currentTimestamp > resultTimestamp) {
                    resultFile = currentFile;
                    resultTimestamp = currentTimestamp;
                }
            }
        }

        return resultFile != null ? Utilities.getCanonicalFile(resultFile) : null;
    }

    /**
     * Returns a thumbnail logo file name for the given web site. It does not create the file. The returned name has a
     * png extension!
     * 
     * @param site the simple form of the web site for which to create a thumbnail filename
     * @return the logo file name generated for the site
     */
    public static String siteToFileName(String site) {
        return "website-" + site.toLowerCase() + "-logo.png";
    }

    /**
     * Returns the simple-notation of the web site for the given thumbnail file name.
     * 
     * @param fileName the thumbnail file name
     * @return the web site portion stored in the thumbnail file name
     */
    public static String fileNameToSite(String fileName) {
        final int fileNameLength = fileName.length();
        // The shortest accepted name is 20 characters: 8 for "website-", 9 for "-logo.png" and 3
        // for the site, as in "website-a.b-logo.png".
        if (fileNameLength < 20 || !fileName.startsWith("website-")) {
            return null;
        }

        for (String ext : logoSuffixes) {
            if (fileName.endsWith(ext)) {
                // Offset 8 skips "website-", and the matched "-logo" suffix is cut from the end.
                final String site = fileName.substring(8, fileNameLength - ext.length());
                return site.isEmpty() ? null : site;
            }
        }

        return null;
    }

    /**
     * Returns the simple-notation of the web site for the given URL.
     * 
     * @param site the URL
     * @return the simple-notation formatted URL
     * @throws MalformedURLException if the URL is invalid for loading thumbnails
     */
    public static String urlToSite(URL site) throws MalformedURLException {
        return stringToSite(site.toExternalForm());
    }

    /**
     * Returns the simple-notation of the web site for the given email address.
     * 
     * @param site the email address from which the domain will be extracted
     * @return the web site for this email address valid for simple-file notation
     * @throws MalformedURLException if the URL is invalid for loading thumbnails
     */
    public static String urlToSite(InternetAddress site) throws MalformedURLException {
        return stringToSite(site.getAddress());
    }

    /**
     * Returns the simple-notation of the web site for the given site URL or email address.
     * 
     * @param site the site for which to convert
     * @return the simple-notation formatted URL
     * @throws MalformedURLException if the URL is invalid for loading thumbnails
     */
    public static String stringToSite(final String site) throws MalformedURLException {
        String host = site;
        final String rawHost = host;

        // remove protocol, if any
        {
            host = host.trim();
            final int protIndex = host.indexOf("//");
            if (protIndex >= 0)
                host = host.substring(protIndex + 2);
        }

        // remove possible email addresses (keeping which is behind the @)
        {
            // In the address branch everything up to the last-seen '@' is dropped, but no port is
            // stripped.
            final int emailIndex = host.indexOf('@');
            if (emailIndex >= 0) {
                host = host.substring(emailIndex + 1);

                // removing trailing < >
                final int trailerIndex = host.indexOf('>');
                if (trailerIndex >= 0)
                    host = host.substring(0, trailerIndex).trim();
            } else {
                // removing :port number, if any
                final int portIndex = host.indexOf(':');
                if (portIndex >= 0)
                    host = host.substring(0, portIndex);
            }
        }

       // removing possible path
       {
           final int pathIndex = host.indexOf('/');
           if (pathIndex >= 0)
               host = host.substring(0, pathIndex);
       }
       
       // removing possible parameters
       {
           final int paramsIndex = host.indexOf('?');
           if (paramsIndex >= 0)
               host = host.substring(0, paramsIndex);
       }

        host = host.trim().toLowerCase();
        // A host must contain a dot, so "localhost" or an empty result throws.
        if (!host.isEmpty() && host.indexOf('.') != -1) {
            try {
                // The URL is built only to validate the host; the result is discarded.
                new URI("http://" + host).toURL();
            } catch (MalformedURLException | URISyntaxException exc) {

                throw new MalformedURLException("Invalid Website URL \"http[s]://" + host + "\" for logos: "
                        + exc.getMessage());
            }
            return host;
        }

        throw new MalformedURLException("Invalid site (" + host + ") for logos: " + rawHost);
    }

    private final WSFileProvider fileProvider;
    private final File directory;
    private final ServerShell shell;
    private final ThreadPoolExecutor executor;
    private final IServerDisposeListener disposeListener = new IServerDisposeListener() {

        @Override
        public void onDispose(ServerShell shell) {
            WebLogos.this.dispose(shell);
        }

        @Override
        public void onDisposed(ServerShell shell) {

        }

    };

    /**
     * This flag is set once, under the instance lock in dispose, and checked under the logos lock
     * in requestWebLogo.
     */
    private boolean disposed;

    /**
     * Logos are keyed by the simple site form. An entry stays in the map whether its download is
     * pending, failed or done, until dispose clears the map.
     */
    private HashMap<String, WebLogo> logos = new HashMap<>();

    /**
     * Creates a new instance of this class which shall be used for managing logos of Websites for the given App Server.
     * 
     * @param shell the App Server instance; this must not be called directly, the instance must be created from the
     *            Server instance
     * @throws IOException if the thumbnails cache directory cannot be selected in the file provider
     */
    public WebLogos(ServerShell shell) throws IOException {
        // The listener is registered first; if the shell does not accept it, construction fails
        // before any file provider or thread pool is created.
        if (!shell.addDisposeListener(disposeListener)) {
            throw new IllegalStateException("WebLogos must be created from the Server instance and not directly");
        }

        this.shell = shell;
        this.fileProvider = shell.getFileProviderEngine().getCreateFileProvider(URNResourceType.COMMON_PERSISTENT,
                "WebLogos", "weblogos", null, true, shell.getServerSettings());
        this.directory = fileProvider.getRoot();

        ILog.INFO(getClass(), "Website logo images are loaded from " + directory.getPath());
        // There are 10 fixed threads and an unbounded queue, so extra downloads wait in the queue
        // and are never rejected while the pool is running.
        executor = new ThreadPoolExecutor(10, 10, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        loadLogos();
    }

    public WSFileProvider getFileProvider() {
        return fileProvider;
    }

    /**
     * Indexes all available logos in the cache.
     */
    private void loadLogos() {
        int count = 0;

        final File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // only investigate files with size > 0
                if (!file.isFile() || file.length() <= 0)
                    continue;

                // is this a thumbnail file
                final String fileName = file.getName();
                final String site = WebLogos.fileNameToSite(fileName);
                // Only names that round-trip through siteToFileName(site) are indexed. That
                // excludes ".jpg" or ".gif" variants and mixed-case names such as
                // "website-Example.com-logo.png".
                if (site == null || !fileName.equals(WebLogos.siteToFileName(site)))
                    continue;

                // only get one of the legal thumbnails
                if (logos.containsKey(site))
                    continue;

                // index the logo file
                try {

                    final File logoFile = Utilities.getCanonicalFile(file);
                    String fileIdentifier = logoFile.getName();
                    // An existing registration for the file name is reused. Otherwise the file is
                    // reserved, and a file that cannot be reserved is skipped.
                    IWSFile wsFile = fileProvider.getFileFromFileName(fileIdentifier);
                    if (wsFile == null) {

                        try {
                            wsFile = fileProvider.reserveFile(logoFile, site, null);
                        } catch (NotFoundException exc) {
                            continue;
                        }
                    }

                    final WebLogo logo = new WebLogo(site, logoFile, wsFile);
                    logos.put(site, logo);
                    ++count;
                } catch (Throwable exc) {
                    ILog.SEVERE(getClass(), "This should not be happening!", exc);
                }
            }
        }

        ILog.INFO(getClass(), "Loaded " + count + " Website logos");
    }

    /**
     * Generates or retrieves a logo for a given site or email
     *
     * @param site the site (or its url) for which to generate a logo
     * @return the status of the logo generation
     * @throws MalformedURLException when the {@code site} can't be converted
     * @throws IllegalStateException when this instance is disposed of
     */
    public WebLogo requestWebLogo(String site) throws MalformedURLException, IllegalStateException {
        // Lookup, creation and the start of the download all happen under one lock. Concurrent
        // requests for the same site therefore share one WebLogo and at most one download.
        synchronized (logos) {
            if (disposed)
                throw new IllegalStateException("WebLogos instance is disposed of");

            site = stringToSite(site);

            // Return any pending or successful download
            final WebLogo existing = logos.get(site);
            if (existing != null)
                return existing;

            // Check if it exists on disk, if it does, return it - as dormant
            // Otherwise, return the pending download (and start it, if new)
            {
                boolean exists = false;
                IWSFile wsFile = null;

                final String fileName = siteToFileName(site);
                final File file = Utilities.getCanonicalFile(new File(directory, fileName));

                // A non-empty file that cannot be registered counts as missing, and a download is
                // started for it.
                if (file.isFile() && file.length() > 0) {
                    try {
                        wsFile = fileProvider.getFileFromFileName(fileName);
                        if (wsFile == null) {
                            try {
                                wsFile = fileProvider.reserveFile(file, site, null);
                            } catch (NotFoundException exc) {
                            }
                        }
                    } catch (Throwable exc) {
                        ILog.SEVERE(getClass(), "This should not be happening!", exc);
                    }

                    exists = wsFile != null;
                }

                final WebLogo newlyCreatedLogo = new WebLogo(site, file, wsFile);
                // The entry is stored before the download runs, so a failed download is still
                // returned to later requests for the site.
                logos.put(site, newlyCreatedLogo);

                if (!exists) {
                    try {
                        final Runnable task = newlyCreatedLogo.createRetrievalTask(shell, fileProvider);
                        // A null task means no retrieval is queued.
                        if (task != null) {
                            executor.execute(task);
                        }
                    } catch (Throwable exc) {
                        // Once the instance is disposed the executor has been shut down, so a
                        // rejected task is not logged.
                        if (!disposed) {
                            ILog.SEVERE(getClass(), "Failed loading the logo for the Website " + site, exc);
                        }
                    }
                }

                return newlyCreatedLogo;
            }
        }
    }

    void dispose(ServerShell shell) {
        // Only the first caller gets past this block, so a second dispose returns at once.
        synchronized (this) {
            if (disposed)
                return;

            disposed = true;
        }

        // Queued downloads are dropped and running ones are interrupted.
        executor.purge();
        executor.shutdownNow();

        shell.removeDisposeListener(disposeListener);

        final WebLogo[] snapshot;
        // The map is copied and cleared under its lock, and each logo is disposed outside it, so
        // logo disposal never runs while requestWebLogo is blocked.
        synchronized (logos) {
            snapshot = logos.values().toArray(new WebLogo[logos.size()]);
            logos.clear();
        }

        for (WebLogo logo : snapshot) {
            logo.dispose();
        }
    }
}
