package com.galvedor.util;

import com.galvedor.Utilities;
import com.galvedor.util.xjar.Handler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;

/**
 * This is a JarFile that actually supports the xjar protocol.  Knowing this,
 * it can support queries about its URL and reentrant opening.
 * When kept in memory, XJarFiles read the whole zip section from the jar
 * into memory at initialization.
 */
public class XJarFile extends JarFile implements IJarFile
{
        /**
         * Internal management list of opened jars.  This is used to eliminate
         * duplicate openings of jars.
         */
        private static final HashMap<File,LoadState> loadedFiles = new HashMap<>();

        /**
         * Map of entries. This is a list of entries indexed by name.
         */
        private final HashMap<String,JarEntry> entriesByName = new HashMap<>();

        /**
         * Map of entries, in case-insensitive form, if enabled. This
         * is a list of entries indexed by uppercase name.
         */
        private final HashMap<String,JarEntry> entriesByUpperName = new HashMap<>();

        /**
         * Map data of entries.  This is a list of entries indexed by the same
         * keys as in entries.
         */
        private final HashMap<String,byte[]> entryData = new HashMap<>();

        /**
         * true if entries are treated case insensitively,
         * false otherwise.
         */
        private final boolean caseInsensitive;

        /**
         * true if entries are stored in memory and also closed upon
         * opening.
         */
        private final boolean inMemory;

        /**
         * Change checker to notify us of change
         */
        private final FileChangedChecker changeChecker;

        /**
         * Manifest, stored separately from the rest of the entries.
         */
        private final Manifest manifest;

        /**
         * Canonical jar file
         */
        private final File jarFile;

        /**
         * URL Prefix of jar file
         */
        private final String urlPrefix;

        /**
         * Handler for creating URLs
         */
        private final Handler handler;

        /**
         * true if the file is closed
         */
        private boolean closed;

        /**
         * Cached version of the URL for optimisation
         */
        private URL cachedUrl;

        /**
         * Builds the URL of the archive or, if a path is given, of an entry
         * in it.  It's an internal function used both in getURL() (for the
         * base archive) and getURL(String).
         */
        static URL buildUrl(String prefix, String path, URLStreamHandler handler)
                        throws MalformedURLException, URISyntaxException
        {
                // A null path yields the archive URL itself, ending in !/. Otherwise the path,
                // passed through Utilities.encodeAnyPath, is appended after it.
                if (path != null)
                {
                        prefix = prefix + Utilities.encodeAnyPath(path);
                }
                // Passing the handler lets the xjar scheme resolve without a globally registered
                // protocol handler.
                return URL.of(new URI(prefix), handler);
        }

        /**
         * Clears the loaded file list
         */
        public static void clearLoadedFilesList()
        {
                // Only empties the cache. Instances already handed out are untouched, and the next
                // getJarFile call for a file loads a new instance.
                loadedFiles.clear();
        }

        /**
         * Returns an instance of this class for the given file.
         * However, unlike with the constructor, this method will only
         * create a new instance if another unchanged instance with the same
         * filename cannot be found.
         *
         * @param path  Full or relative path to the file
         * @throws FileNotFoundException the file does not exist or was not a file
         * @throws IOException  An I/O error occured.
         */
        public static XJarFile getJarFile(String path) throws IOException
        {
                return getJarFile(new File(path));
        }

        /**
         * Returns an instance of this class for the given file.
         * However, unlike with the constructor, this method will only
         * create a new instance if another unchanged instance with the same
         * filename cannot be found.
         *
         * @param file  File to open
         * @throws FileNotFoundException the file does not exist or was not a file
         * @throws IOException  An I/O error occured.
         */
        public static XJarFile getJarFile(File file) throws IOException
        {
                // The canonical form is the cache key, so different paths to the same file share
                // one LoadState.
                file = Utilities.getCanonicalFile(file);

                // Handle bad files
                if (!file.exists())
                {
                        throw new FileNotFoundException(file.getPath() + " doesn't exist");
                }
                if (!file.isFile())
                {
                        throw new FileNotFoundException(file.getPath() + " is not a file");
                }
                if (!file.canRead())
                {
                        throw new IOException(file.getPath() + " is not readable");
                }

                // Get the loadstate information; loadstate is shared between threads.
                LoadState loadState = null;
                boolean newLoadState = false;
                // The map lock covers only the lookup and insert. The slow load below runs under
                // the per-file LoadState lock, so different files can load at the same time.
                synchronized (loadedFiles)
                {
                        loadState = loadedFiles.get(file);
                        if (loadState == null)
                        {
                                loadState = new LoadState();
                                // Marked as loading before it becomes visible in the map, so any
                                // thread that finds it waits for the result.
                                loadState.loading = true;
                                newLoadState = true;
                                loadedFiles.put(file, loadState);
                        }
                }

                // Separate synchronized block, this may take a long
                // time.
                XJarFile jarFile = null;
                synchronized (loadState)
                {
                        // If this isn't a new loadstate, wait for the
                        // other thread to finish loading the file.
                        if (!newLoadState)
                        {
                                // The creating thread may not yet hold this lock, so a later
                                // caller can arrive while loading is still true. wait() releases
                                // the lock until the notifyAll in the finally block below.
                                if (loadState.loading)
                                {
                                        try
                                        {
                                                loadState.wait();
                                        }
                                        catch (Exception ex)
                                        {
                                                throw new IOException("Wait for load interrupted", ex);
                                        }
                                }
                                // A failed load is rethrown to every waiter, always as an
                                // IOException, with Errors wrapped too. The failed state is
                                // removed from the map, so a later call retries.
                                if (loadState.error != null)
                                {
                                        Throwable cause = loadState.error;
                                        if (cause instanceof IOException)
                                        {
                                                throw new IOException(cause.getMessage(), cause);
                                        }
                                        throw new IOException("Fatal error loading file " + file.getPath() + ": " + cause, cause);
                                }
                                if (loadState.jarRef != null)
                                {
                                        jarFile = loadState.jarRef.get();
                                        // Reused only while the instance has not been collected
                                        // and the file is unchanged. Otherwise the load below runs
                                        // again under the same LoadState.
                                        if (jarFile != null && !jarFile.hasChanged())
                                        {
                                                return jarFile;
                                        }
                                        else
                                        {
                                                loadState.jarRef = null;
                                        }
                                }
                        }

                        try
                        {
                                // work on new loadstate
                                loadState.loading = true;

                                // Create the jar.
                                jarFile = new XJarFile(file, true, false, true);

                                // Cached instances are always built in memory, case sensitive and
                                // verified. The reference is weak so the cache alone does not keep
                                // the jar alive.
                                loadState.jarRef = new WeakReference<>(jarFile);
                        }
                        catch (IOException iex)
                        {
                                // IOException; notify and send.
                                loadState.error = iex;
                                throw iex;
                        }
                        catch (Error err)
                        {
                                // Uh oh Error, send it out!
                                loadState.error = err;
                                throw err;
                        }
                        finally
                        {
                                // Wake up waiting threads; a failed load is forgotten.
                                loadState.loading = false;
                                // Waiters wake only after this thread leaves the synchronized
                                // block, and then see loading as false.
                                loadState.notifyAll();
                                // Locks are taken as LoadState then loadedFiles. The lookup above
                                // never takes a LoadState lock while holding the map.
                                if (loadState.error != null)
                                {
                                        synchronized (loadedFiles)
                                        {
                                                // Removing the failed state lets the next call
                                                // retry. Threads already holding it still see its
                                                // error.
                                                loadedFiles.remove(file);
                                        }
                                }
                        }
                }
                // And finally, return the file.
                return jarFile;
        }

        /**
         * Constructs an in-memory XJarFile with case sensitive entries,
         * verifying the jar.
         *
         * @param path the path of the jar file
         * @throws FileNotFoundException the file was not found
         * @throws IOException the file could not be opened
         */
        public XJarFile(String path) throws IOException
        {
                this(new File(path), true, false, true);
        }

        /**
         * Constructs an in-memory XJarFile with case sensitive entries,
         * verifying the jar.
         *
         * @param file the file to open
         * @throws FileNotFoundException the file was not found
         * @throws IOException the file could not be opened
         */
        public XJarFile(File file) throws IOException
        {
                this(file, true, false, true);
        }

        /**
         * Constructs a XJarFile.  inMemory offers much faster parsing
         * later but it is significantly slower to create and consumes a
         * fair amount of memory.
         *
         * See the full explanations under the main constructor
         *
         * @param path the path of the jar file
         * @param inMemory  whether the jar entries are read into memory and
         *        closed when created.
         * @param ci whether the jar entries are case insensitive
         * @param verify whether to verify the jar
         * @throws FileNotFoundException the file was not found
         * @throws IOException the file could not be opened
         */
        public XJarFile(String path, boolean inMemory, boolean ci, boolean verify) throws IOException
        {
                this(new File(path), inMemory, ci, verify);
        }

        /**
         * Constructs a XJarFile.  inMemory offers much faster parsing
         * later but it is significantly slower to create and consumes a
         * fair amount of memory.
         *
         * @param file the file to open
         * @param inMemory  whether the jar entries are read into memory and
         *        closed when created.
         * @param ci whether the jar entries are case insensitive
         * @param verify whether to verify the jar
         * @throws FileNotFoundException the file was not found
         * @throws IOException the file could not be opened or read
         */
        public XJarFile(File file, boolean inMemory, boolean ci, boolean verify) throws IOException
        {
                // Opens the canonical file, matching the key that getJarFile caches under.
                super(Utilities.getCanonicalFile(file), verify);
                jarFile = Utilities.getCanonicalFile(file);

                // URL prefix of the entries in this jar
                urlPrefix = "xjar:file:" + jarFile.toURI().toURL().getPath() + "!/";
                // For /tmp/a.jar the prefix above is xjar:file:/tmp/a.jar!/, and entry URLs append
                // their path to it.
                handler = new Handler(this);

                changeChecker = new FileChangedChecker(jarFile);
                caseInsensitive = ci;
                this.inMemory = inMemory;

                // The finally below closes in-memory jars even when reading fails, so a failed
                // construction does not leave the file open.
                try
                {
                        // Handle all entries, even if not in-memory, for
                        // potential case insensitive searching.
                        if (caseInsensitive || inMemory)
                        {
                                // When neither flag is set, no maps are filled and every lookup
                                // goes to JarFile directly. super is used because entries() is
                                // overridden to read entriesByName, which is still being filled.
                                Enumeration<JarEntry> entries = super.entries();
                                while (entries.hasMoreElements())
                                {
                                        JarEntry entry = entries.nextElement();
                                        String id = entry.getName();

                                        // Add to the list of entries.
                                        entriesByName.put(id, entry);
                                        if (caseInsensitive)
                                        {
                                                // Names differing only in case share one key, so the
                                                // later entry replaces the earlier one here and in
                                                // entryData.
                                                id = id.toUpperCase();
                                                entriesByUpperName.put(id, entry);
                                        }

                                        // Attempt reading the data.
                                        if (entry.isDirectory())
                                        {
                                                // Directories get no entryData key. In memory,
                                                // getInputStream therefore throws
                                                // FileNotFoundException for them and getEntryData
                                                // returns null.
                                                continue;
                                        }

                                        // super is used because the override reads entryData,
                                        // which has no data for this entry yet.
                                        try (InputStream zis = super.getInputStream(entry))
                                        {
                                                // Find out the size.  If it's 2GB or
                                                // larger or unknown, throw an IOException.
                                                long ssize = entry.getSize();
                                                // getSize returns -1 when the size is unknown, and a
                                                // Java array holds at most Integer.MAX_VALUE bytes.
                                                if (ssize > (long) Integer.MAX_VALUE || ssize < 0)
                                                {
                                                        throw new IOException(getName() + "!" + entry.getName()
                                                                        + ": size invalid: " + ssize);
                                                }
                                                int isize = (int) ssize;

                                                // Read the data.
                                                byte[] data = new byte[isize];
                                                int offs = 0, cnt;
                                                // read may return fewer bytes than asked, so it
                                                // loops until the array is full. A -1 before then
                                                // means the entry is shorter than its recorded size.
                                                while (offs < isize)
                                                {
                                                        cnt = zis.read(data, offs, isize - offs);
                                                        if (cnt < 0)
                                                        {
                                                                throw new IOException("Error reading Zip entry " + entry.getName()
                                                                                + " from " + getName());
                                                        }
                                                        offs += cnt;
                                                }

                                                if (offs != isize)
                                                {
                                                        throw new IOException("Error reading Zip entry " + entry.getName()
                                                                        + " from " + getName() + ": size " + isize + " but only read "
                                                                        + offs);
                                                }
                                                // When caseInsensitive, id is the upper-cased name,
                                                // matching getInputStream and getEntryData, which
                                                // upper-case before looking up.
                                                entryData.put(id, data);
                                        }
                                        catch (Throwable ex)
                                        {
                                                // Every failure here, including the size check,
                                                // becomes an IOException whose message is the full
                                                // stack trace text.
                                                throw new IOException(Utilities.getStackTrace(ex), ex);
                                        }
                                }
                        }

                        // Manifest is separate in XJarFile
                        manifest = super.getManifest();
                } // end try
                finally
                {
                        // In-memory jars don't need the file any more
                        if (inMemory)
                        {
                                // The manifest and all data are read before this point. close() is
                                // the override below, so a later close by the caller does nothing.
                                close();
                        }
                }
        }

        /**
         * Retrieves the last modification time of the jar file.
         *
         * @return  The last modification time.
         */
        @Override
        public long lastModified()
        {
                // Read from the file system on each call, not captured at load.
                return jarFile.lastModified();
        }

        /**
         * Gets this object's canonical jar file.
         *
         * @return  The jar file.
         */
        @Override
        public File getJarFile()
        {
                return jarFile;
        }

        /**
         * Gets the URL stream handler of this jar.
         */
        @Override
        public Handler getHandler()
        {
                return handler;
        }

        /**
         * Gets the URL of this jar file.
         *
         * @return  The URL.
         */
        @Override
        public URL getURL()
        {
                // Built once. The prefix and handler are final, so the cached URL stays valid.
                if (cachedUrl == null)
                {
                        try
                        {
                                cachedUrl = buildUrl(urlPrefix, null, handler);
                        }
                        catch (MalformedURLException | URISyntaxException ex)
                        {
                                throw new InternalError("Shouldn't be", ex);
                        }
                }
                return cachedUrl;
        }

        /**
         * Gets the URL of the given jar entry.
         *
         * @return  The URL.
         */
        @Override
        public URL getURL(ZipEntry entry)
        {
                return getURL(entry.getName());
        }

        /**
         * Gets the URL of the given jar entry name.
         *
         * @return  The URL.
         */
        @Override
        public URL getURL(String name)
        {
                try
                {
                        return buildUrl(urlPrefix, name, handler);
                }
                catch (MalformedURLException | URISyntaxException ex)
                {
                        throw new InternalError("Shouldn't be", ex);
                }
        }

        /* ==============================================================
         * Ownership methods
         * ============================================================== */

        /**
         * Determines whether the file has changed.
         */
        @Override
        public boolean hasChanged()
        {
                return changeChecker.hasChanged();
        }

        /* ==============================================================
         * Reader methods
         * ============================================================== */

        /**
         * Enumeration of JarEntry objects.
         *
         * @return  The JarEntry objects.
         */
        @Override
        public Enumeration<JarEntry> entries()
        {
                // An in-memory jar is closed after construction, so the entries come from
                // entriesByName instead of the file.
                if (!inMemory)
                {
                        return super.entries();
                }

                return new EntryIterator();
        }

        /**
         * Stream of JarEntry objects.
         *
         * @return  The JarEntry objects.
         */
        @Override
        public Stream<JarEntry> stream()
        {
                if (!inMemory)
                {
                        return super.stream();
                }

                // Sized from entriesByName, one entry per distinct name. The order is HashMap
                // iteration order, not the order in the jar.
                return StreamSupport.stream(
                                Spliterators.spliterator(new EntryIterator(),
                                                entriesByName.size(),
                                                Spliterator.IMMUTABLE | Spliterator.NONNULL
                                                                | Spliterator.ORDERED | Spliterator.DISTINCT),
                                false);
        }

        /**
         * Retrieves the entries in a jar file.
         *
         * @return  A list of JarEntry objects for this jar file.
         */
        @Override
        public JarEntry[] getJarEntries()
        {
                if (!inMemory)
                {
                        return super.stream().toArray(JarEntry[]::new);
                }
                // Same HashMap order as entries().
                return entriesByName.values().toArray(new JarEntry[entriesByName.size()]);
        }

        /**
         * InputStream for reading the given entry
         *
         * @return  The InputStream
         */
        @Override
        public synchronized InputStream getInputStream(ZipEntry entry) throws IOException
        {
                // Only in-memory jars read entryData. Otherwise the open JarFile supplies the
                // stream.
                if (!inMemory)
                {
                        return super.getInputStream(entry);
                }

                // Get the name of the entry
                String id = entry.getName();
                if (caseInsensitive)
                {
                        // Matches the upper-case keys written by the constructor. Backslashes
                        // become '/', so a request for dir\a.txt finds an entry named Dir/A.txt.
                        id = id.toUpperCase().replace('\\', '/');
                }
                byte[] data = entryData.get(id);
                if (data == null)
                {
                        throw new FileNotFoundException("Jar entry " + entry.getName()
                                        + " is not found!");
                }
                // Each call returns a new stream over the same stored array.
                return new ByteArrayInputStream(data);
        }

        /**
         * JarEntry for the given file.
         *
         * @return  The JarEntry
         */
        @Override
        public JarEntry getJarEntry(String name)
        {
                String id = name;
                if (caseInsensitive)
                {
                        id = id.toUpperCase().replace('\\', '/');
                }

                JarEntry entry;
                if (inMemory)
                {
                        // In memory, case-insensitive jars use only the upper-case map, so exact
                        // names are looked up through it too.
                        entry = caseInsensitive ? entriesByUpperName.get(id) : entriesByName.get(id);
                }
                else
                {
                        // The exact name is tried first against the open file. The upper-case map
                        // filled in the constructor is only a fallback.
                        entry = super.getJarEntry(name);
                        if (entry == null && caseInsensitive)
                        {
                                entry = entriesByUpperName.get(id);
                        }
                }

                return entry;
        }

        /**
         * JarEntry for the given file.
         *
         * @return  The JarEntry
         */
        @Override
        public ZipEntry getEntry(String name)
        {
                String id = name;
                if (caseInsensitive)
                {
                        id = id.toUpperCase().replace('\\', '/');
                }

                ZipEntry entry;

                if (inMemory)
                {
                        // Same lookup order as getJarEntry.
                        entry = caseInsensitive ? entriesByUpperName.get(id) : entriesByName.get(id);
                }
                else
                {
                        entry = super.getEntry(name);
                        if (entry == null && caseInsensitive)
                        {
                                entry = entriesByUpperName.get(id);
                        }
                }

                return entry;
        }

        /**
         * Retrieves the number of entries in the jar.
         *
         * @return  The number of entries in this jar file.
         */
        @Override
        public int size()
        {
                // In memory this is the number of distinct names in entriesByName.
                return inMemory ? entriesByName.size() : super.size();
        }

        /**
         * Retrieves the manifest.
         *
         * @return  The manifest of this jar
         * @throws IOException if the manifest cannot be read
         */
        @Override
        public Manifest getManifest() throws IOException
        {
                // The file is closed when in memory, so the manifest captured during construction
                // is returned.
                return inMemory ? manifest : super.getManifest();
        }

        /**
         * Retrieves a specific entry's data.
         *
         * @return  The data of the entry as an array of byte.
         */
        @Override
        public byte[] getEntryData(String name)
        {
                return getEntryData(getEntry(name));
        }

        /**
         * Retrieves a specific entry's data.
         *
         * @return  The data of the entry as an array of byte.
         */
        @Override
        public byte[] getEntryData(ZipEntry entry)
        {
                // Data is kept only in memory, so otherwise this returns null and callers must use
                // getInputStream. Also null for unknown names and directories.
                if (entry == null || !inMemory)
                {
                        return null;
                }

                String id = entry.getName();
                if (caseInsensitive)
                {
                        id = id.toUpperCase().replace('\\', '/');
                }

                return entryData.get(id);
        }

        @Override
        public void close() throws IOException
        {
                // The flag turns a second close into a no-op, such as a close after the
                // constructor already closed an in-memory jar.
                if (closed)
                {
                        return;
                }
                closed = true;
                // Failures from JarFile.close are ignored, so this close never throws.
                try
                {
                        super.close();
                }
                catch (IOException ioex2)
                {
                        // ignore
                }
        }

        /**
         * Enumeration of the Jar entries
         */
        private class EntryIterator implements Enumeration, Iterator
        {
                /**
                 * Iterates the live values view of entriesByName. remove() is the Iterator
                 * default, which throws UnsupportedOperationException.
                 */
                private final java.util.Iterator<JarEntry> iterator = entriesByName.values().iterator();

                @Override
                public boolean hasNext()
                {
                        return iterator.hasNext();
                }

                @Override
                public boolean hasMoreElements()
                {
                        return iterator.hasNext();
                }

                public JarEntry nextJarEntry()
                {
                        return iterator.next();
                }

                public JarEntry nextJarEntryElement()
                {
                        return iterator.next();
                }

                @Override
                public Object nextElement()
                {
                        return nextJarEntryElement();
                }

                @Override
                public Object next()
                {
                        return nextJarEntry();
                }
        }
}
