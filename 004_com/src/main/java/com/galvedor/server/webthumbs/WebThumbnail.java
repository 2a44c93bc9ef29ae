/*
 * Tracks one site's screenshot thumbnail through a state machine (INITIALIZING, PENDING,
 * RETRIEVING, then SUCCESS, ERROR or DISPOSED) guarded by a private lock, whose notifyAll wakes
 * waiting threads on each change. createRetrievalTask moves a fresh instance to PENDING and
 * returns a Runnable that downloads a PNG into the canonical file, reserves it in the file
 * provider, records the outcome and hands the detached listener list the result outside the lock.
 * Listeners can only join while a download is pending or retrieving. An instance constructed with
 * a non-null IWSFile starts in SUCCESS, so no retrieval task is ever created for it.
 */
package com.galvedor.server.webthumbs;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.server.ServerShell;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.wsfile.IWSFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;

public class WebThumbnail {

    private final Object lock = new Object();
    private final String site;

    private final File file;
    private IWSFile wsFile;

    /**
     * Written only while holding lock; starts as INITIALIZING unless the constructor receives an
     * existing IWSFile.
     */
    WebThumbnailState state = WebThumbnailState.INITIALIZING;
    private Throwable exception;

    /**
     * Created lazily by addListener; set to null when dispose or a finished retrieval takes the
     * list for notification.
     */
    private GenericListener<IWebThumbnailListener> listeners;

    WebThumbnail(String site, File file, IWSFile wsFile) {
        this.site = site;
        this.file = Utilities.getCanonicalFile(file);
        this.wsFile = wsFile;
        if (wsFile != null)
            state = WebThumbnailState.SUCCESS;
    }

    public boolean isDisposed() {
        return state == WebThumbnailState.DISPOSED;
    }

    /**
     * Forces DISPOSED whatever the current state, wakes waiters, and notifies the detached
     * listeners outside the lock with a null exception, so a listener can call back into this
     * object without blocking on lock.
     */
    void dispose() {
        final WebThumbnailState result;
        final GenericListener<IWebThumbnailListener> listeners;

        synchronized (lock) {
            result = state = WebThumbnailState.DISPOSED;
            lock.notifyAll();
            listeners = this.listeners;
            this.listeners = null;
        }

        if (listeners != null) {
            listeners.forEach(t -> t.onCompleted(WebThumbnail.this, result, null));
        }
    }

    Runnable createRetrievalTask(ServerShell shell, WSFileProvider fileProvider) {
        synchronized (lock) {
            // Only the first call on a fresh instance gets a task; later calls, or an instance
            // already in SUCCESS, get null and nothing is started.
            if (state != WebThumbnailState.INITIALIZING)
                return null;

            state = WebThumbnailState.PENDING;
            lock.notifyAll();
        }

        return () -> {
            IOException retrievalException = null;
            WebThumbnailState newState = WebThumbnailState.SUCCESS;
            IWSFile wsFile = null;
            final GenericListener<IWebThumbnailListener> listeners;

            // When the provider or this thumbnail is already disposed by the time the task runs,
            // the download is skipped and listeners are told DISPOSED without changing state here.
            if (fileProvider.isDisposed() || isDisposed()) {
                newState = WebThumbnailState.DISPOSED;

                synchronized (lock) {
                    listeners = this.listeners;
                }
            } else {
                // mark as "RETRIEVING"
                synchronized (lock) {
                    state = WebThumbnailState.RETRIEVING;
                    lock.notifyAll();
                }

                // Download first, then reserve; an IOException, NotFoundException or
                // InvalidPathException all end in ERROR, with the non-IO ones wrapped in an
                // IOException for listeners.
                try {
                    fetchThumbnail(shell, site, site);
                    wsFile = fileProvider.reserveFile(file, site, null);

                    ILog.INFO(getClass(), "Generated Website " + site + " thumbnail, size = "
                            + Utilities.getEnglishSize(file.length()) + ", file " + file.getPath());
                } catch (IOException exc) {
                    newState = WebThumbnailState.ERROR;
                    retrievalException = exc;

                    ILog.WARNING(getClass(), "Failed loading thumbnail for Website " + site + ": " + exc.getMessage());
                } catch (NotFoundException | InvalidPathException exc)
                {
                    newState = WebThumbnailState.ERROR;
                    retrievalException = new IOException(exc);
                    ILog.WARNING(getClass(), "Unexpected error loading thumbnail for Website " + site);
                }

                // A dispose that happened during the download wins: state stays DISPOSED and the
                // exception is dropped, but the IWSFile obtained is still stored.
                synchronized (lock) {
                    if (state == WebThumbnailState.DISPOSED) {
                        // it was disposed, keep but indicate it
                        newState = WebThumbnailState.DISPOSED;
                        retrievalException = null;
                    } else {
                        // no dispose, just a state update, new or error
                        state = newState;
                    }

                    this.wsFile = wsFile;
                    exception = retrievalException;
                    lock.notifyAll();
                    listeners = this.listeners;
                    this.listeners = null;
                }
            }

            if (listeners != null) {
                final WebThumbnailState state = newState;
                final IOException exception = retrievalException;
                listeners.forEach(t -> t.onCompleted(WebThumbnail.this, state, exception));
            }
        };
    }

    /**
     * Waits while PENDING or RETRIEVING, rechecking after each notify or 30-second timeout, then
     * runs the callback once a final state is reached; INITIALIZING returns at once without
     * running it. Interrupts are swallowed and the wait continues, and a failing callback is
     * logged rather than thrown.
     */
    public WebThumbnailState waitForCompletion(Runnable runnable) {
        try {
            synchronized (lock) {
                while (true) {
                    switch (state) {
                    case INITIALIZING:
                        return state;

                    case SUCCESS:
                    case DISPOSED:
                    case ERROR:
                        break;

                    case PENDING:
                    case RETRIEVING:
                        try {
                            lock.wait(30000L);
                        } catch (InterruptedException exc) {
                        }
                        continue;
                    default:
                        continue;
                    }
                    break;
                }
            }
            runnable.run();
        } catch (Throwable t) {
            ILog.SEVERE(getClass(), "The \"runnable\" callback failed", t);
        }
        return state;
    }

    /**
     * Unlike waitForCompletion, returns at once without running the callback when the state is
     * INITIALIZING or already final; while PENDING or RETRIEVING it waits just one round (notify
     * or 30 seconds) and then runs the callback whatever the state is by then.
     */
    public WebThumbnailState addCompletionListener(Runnable runnable) {
        try {
            synchronized (lock) {
                while (true) {
                    switch (state) {
                    case INITIALIZING:
                    case SUCCESS:
                    case DISPOSED:
                    case ERROR:
                        return state;

                    case PENDING:
                    case RETRIEVING:
                        try {
                            lock.wait(30000L);
                        } catch (InterruptedException exc) {
                        }
                        break;
                    default:
                        continue;
                    }
                    break;
                }
            }
            runnable.run();
        } catch (Throwable t) {
            ILog.SEVERE(getClass(), "The \"runnable\" callback failed", t);
        }
        return state;
    }

    public File getFile() {
        return file;
    }

    public IWSFile getWSFile() {
        return wsFile;
    }

    public WebThumbnailState getState() {
        return state;
    }

    public Throwable getException() {
        return exception;
    }

    public String getSite() {
        return site;
    }

    /**
     * Builds the request from the configurable base URL, the API key and fixed options (retina
     * PNG, 1280x1024, white background, ads blocked), passing site2 as the target and the local
     * file name as the download name; only a 200 response body is copied over the file.
     */
    private void fetchThumbnail(ServerShell shell, String site, String site2) throws IOException, InvalidPathException {
        // Stays -1 when no response was received, so connection failures are treated like a 4xx
        // and become eligible for the www retry.
        int responseCode = -1;
        try {
            final String theURL = SystemConfig.getSetting(WebThumbs.URLBOX_URL_SETTING, "https://api.urlbox.io") + "/v1/" + WebThumbs.apiKey
                    + "/png?retina=true&block_ads=true&bg_color=white&width=1280&height=1024&url="
                    + URLEncoder.encode(site2, StandardCharsets.UTF_8) + "&download="
                    + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8);
            URL url;
            try {
                url = new URI(theURL).toURL();
            } catch (URISyntaxException | MalformedURLException exc) {
                throw new IOException("The request " + theURL + " is an invalid", exc);
            }

            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            shell.configureProxy(conn);

            responseCode = conn.getResponseCode();
            try (InputStream content = conn.getInputStream()) {
                if (responseCode == 200) {
                    Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException exc) {
            if (site2.startsWith("www.") || (responseCode >= 0 && (responseCode < 400 || responseCode >= 500)))
                throw exc;

            // no response or an HTTP error 400-499, meaning the site may exist as "www.xx.yy"
            final String newSite = "www." + site2;

            ILog.INFO(getClass(), "Failed loading thumbnail for Website '" + site + "', attempting '" + newSite
                    + "': " + exc.getMessage());

            try {
                fetchThumbnail(shell, site, newSite);
            } catch (IOException exc2) {
                // The original failure is rethrown, not the one from the www attempt.
                throw exc;
            }

            /////////////////////
            // The call to fetchThumbnail(site, newSite) has completed successfully as 'www.xx.yy'
            //   try to populate the same thumbnail under the 'www.xx.yy' file name
            final String currentFileName = file.getName();
            // The file name is taken from the original site while the image came from the www
            // form, so a copy is also placed under the www name for later lookups.
            if (currentFileName.startsWith("website-")) {
                final String otherFileName = "website-www." + currentFileName.substring(8);
                final File otherFile = new File(file.getParentFile(), otherFileName);

                // An existing www file is left untouched, and an empty download is not copied.
                if (!otherFile.exists() && file.length() > 0) {
                    try {
                        Files.copy(file.toPath(), otherFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException exc2) {
                        ILog.WARNING(getClass(), "As the thumbnail for the Website \"" + this.site
                                + "\" was found for \"www." + this.site + "\" the thumbnail file \"" + file.getPath()
                                + "\" was copied to \"" + otherFile.getPath() + "\", but failed: " + exc2.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns false outside PENDING and RETRIEVING, meaning no notification will ever arrive and
     * the caller must read the state itself instead.
     */
    public boolean addListener(IWebThumbnailListener listener) {
        synchronized (lock) {
            if (state != WebThumbnailState.PENDING && state != WebThumbnailState.RETRIEVING)
                return false;

            if (listeners == null)
                listeners = new GenericListener<>(IWebThumbnailListener.class);
            return listeners.addListener(listener);
        }
    }

    /**
     * Returns false when no listener has been added yet or the list was already taken for
     * notification.
     */
    public boolean removeListener(IWebThumbnailListener listener) {
        synchronized (lock) {
            return listeners != null ? listeners.removeListener(listener) : false;
        }
    }
}
