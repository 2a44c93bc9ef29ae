/*
 * Reads a whole jar from a stream into memory and serves its entries, data, manifest and memjar
 * URLs from maps instead of from a file. The factories form a chain: a path becomes a canonical
 * File, the File becomes an InputStream, the stream is buffered and, with a stream decrypter, read
 * completely and decrypted as one block, then parsed as a JarInputStream by the private
 * constructor, which can also decrypt each entry after decompression. Because JarFile needs a real
 * file, the constructor opens a shared placeholder jar in the temp directory and closes it at
 * once. With ignoreCase, lookup keys are upper-cased.
 */
package com.galvedor.util;

import com.galvedor.Utilities;
import com.galvedor.util.memjar.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;

/**
 * {@link JarFile} implementation that load data from streams and decrypt them after decompression.
 *
 * <p>All data will be loaded into memory so you must be carefully.
 */
public class MemoryJarFile extends JarFile implements IJarFile {
    /**
     * The placeholder jar shared by every instance; together with its recorded modification time
     * it shows whether the file has been replaced or removed.
     */
    private static File emptyJarFile;
    private static long emptyJarFileTime;

    /**
     * Keeps the entries in stream order, directories included; it backs entries(), stream(),
     * getJarEntries() and size().
     */
    private final LinkedHashMap<String, JarEntry> entriesByName = new LinkedHashMap<>();
    /**
     * Filled only when ignoreCase is set, with upper-cased names as keys.
     */
    private final HashMap<String, JarEntry> entriesByUpperName = new HashMap<>();
    /**
     * Holds data for non-directory entries only, keyed by upper-cased names when ignoreCase is
     * set.
     */
    private final HashMap<String, byte[]> entryData = new HashMap<>();
    private final boolean ignoreCase;
    private final Manifest manifest;
    private final long lastModifiedTime;
    /**
     * Built from this object's hash code, for example "memjar:file:/12345!/" for hash 12345.
     */
    private final String baseUrl = "memjar:file:/" + hashCode() + "!/";
    private final Handler urlHandler = new Handler(this);

    private String fileName;
    private boolean closed;
    private URL url;

    private static synchronized File getEmptyJarFile() throws IOException {
        // The placeholder is recreated when it was never made, is no longer a readable file, or
        // its modification time differs from the one recorded.
        if (emptyJarFile == null || !emptyJarFile.isFile() || !emptyJarFile.canRead() || emptyJarFile.lastModified() != emptyJarFileTime) {
            emptyJarFile = File.createTempFile("iizi-empty", ".jar");
            emptyJarFile.deleteOnExit();
            try (JarOutputStream jarOutputStream = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(emptyJarFile)))) {
                // The placeholder holds a single zero-length entry named "a".
                ZipEntry entry = new ZipEntry("a");
                entry.setCompressedSize(0L);
                entry.setSize(0);
                entry.setTime(System.currentTimeMillis());
                jarOutputStream.putNextEntry(entry);
                jarOutputStream.closeEntry();
                jarOutputStream.close();
            }
            emptyJarFileTime = emptyJarFile.lastModified();
        }
        return emptyJarFile;
    }

    public static MemoryJarFile createJarFile(JarInputStream jarInputStream, long lastModifiedTime) throws IOException {
        return createJarFile(jarInputStream, false, null, lastModifiedTime);
    }

    public static MemoryJarFile createJarFile(JarInputStream jarInputStream, boolean ignoreCase, long lastModifiedTime) throws IOException {
        return createJarFile(jarInputStream, ignoreCase, null, lastModifiedTime);
    }

    public static MemoryJarFile createJarFile(JarInputStream jarInputStream, boolean ignoreCase, MemoryJarFileDecrypter decrypter, long lastModifiedTime) throws IOException {
        File tempFile = getEmptyJarFile();
        // A negative time is replaced by the placeholder file's modification time.
        if (lastModifiedTime < 0) {
            lastModifiedTime = tempFile.lastModified();
        }
        try {
            return new MemoryJarFile(tempFile, jarInputStream, ignoreCase, decrypter, lastModifiedTime);
        }
        finally {
            try {
                jarInputStream.close();
            }
            catch (IOException ignored) {
            }
        }
    }

    public static MemoryJarFile createJarFile(InputStream inputStream, boolean verify, boolean ignoreCase, MemoryJarFileDecrypter streamDecrypter,
                                              MemoryJarFileDecrypter entryDecrypter, long lastModifiedTime) throws IOException {
        try {
            // Wraps the stream in a buffer unless it is already buffered or memory-backed.
            if (!(inputStream instanceof BufferedInputStream) && !(inputStream instanceof ByteArrayInputStream)) {
                inputStream = new BufferedInputStream(inputStream);
            }

            if (streamDecrypter != null) {
                // The whole raw stream is copied into memory and decrypted as a single block with
                // a null entry name before any jar parsing happens.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(8192);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = inputStream.read(buffer)) >= 0) {
                    byteArrayOutputStream.write(buffer, 0, n);
                }
                try {
                    inputStream.close();
                }
                catch (IOException ignored) {
                }
                // Dropping these references leaves only the decrypted array reachable while the
                // jar is parsed.
                inputStream = null;
                byte[] data = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream = null;
                data = streamDecrypter.decryptEntry(null, data);
                inputStream = new ByteArrayInputStream(data);
                data = null;
            }
            // With verify set, JarInputStream checks entry signatures against the manifest.
            try (JarInputStream jarInputStream = new JarInputStream(inputStream, verify)) {
                return createJarFile(jarInputStream, ignoreCase, entryDecrypter, lastModifiedTime);
            }
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    public static MemoryJarFile createJarFile(String filePath, boolean verify, boolean ignoreCase, MemoryJarFileDecrypter streamDecrypter,
                                              MemoryJarFileDecrypter entryDecrypter) throws IOException {
        return createJarFile(new File(filePath), verify, ignoreCase, streamDecrypter, entryDecrypter);
    }

    public static MemoryJarFile createJarFile(File file, boolean verify, boolean ignoreCase, MemoryJarFileDecrypter streamDecrypter,
                                              MemoryJarFileDecrypter entryDecrypter) throws IOException {
        // The canonical path becomes this object's name, and the file's modification time becomes
        // lastModified().
        file = Utilities.getCanonicalFile(file);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            MemoryJarFile memoryJarFile = createJarFile(inputStream, verify, ignoreCase, streamDecrypter, entryDecrypter, file.lastModified());
            memoryJarFile.setName(file.getPath());
            return memoryJarFile;
        }
    }

    private MemoryJarFile(File tempFile, JarInputStream jarInputStream, boolean ignoreCase, MemoryJarFileDecrypter decrypter, long lastModifiedTime) throws IOException {
        // The placeholder is opened only to satisfy the JarFile constructor and is closed right
        // away; entries and data are served from this object's maps.
        super(tempFile, false);
        this.lastModifiedTime = lastModifiedTime;
        try {
            super.close();
        }
        catch (IOException ignored) {
        }

        this.ignoreCase = ignoreCase;
        byte[] buffer = new byte[8192];
        JarEntry entry;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while ((entry = jarInputStream.getNextJarEntry()) != null) {
            String name = entry.getName();

            // A repeated name replaces the earlier entry but keeps its original position in the
            // ordered map.
            entriesByName.put(name, entry);
            if (ignoreCase) {
                // With ignoreCase the upper-cased name is used for the data key and is also what
                // the decrypter receives.
                name = name.toUpperCase();
                entriesByUpperName.put(name, entry);
            }
            if (entry.isDirectory()) {
                continue;
            }

            // Reads the current entry's decompressed bytes until the stream reports its end.
            while (true) {
                int n = jarInputStream.read(buffer);
                if (n < 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, n);
            }
            byte[] data = byteArrayOutputStream.toByteArray();
            // Resetting lets one buffer be reused for every entry.
            byteArrayOutputStream.reset();

            if (decrypter != null) {
                data = decrypter.decryptEntry(name, data);
                if (data == null) {
                    // A decrypter returning null aborts construction with NullPointerException.
                    throw new NullPointerException("data = null after call to decryptEntry");
                }
            }

            entryData.put(name, data);
        }
        // The manifest is not returned as an entry by getNextJarEntry; this is null when the
        // stream has none.
        manifest = jarInputStream.getManifest();
    }

    @Override
    public File getJarFile() {
        // Null signals that no file on disk backs this jar.
        return null;
    }

    @Override
    public long lastModified() {
        return lastModifiedTime;
    }

    @Override
    public com.galvedor.util.memjar.Handler getHandler() {
        return urlHandler;
    }

    @Override
    public URL getURL() {
        if (url == null) {
            try {
                // Built lazily once and cached; a failure becomes InternalError because the base
                // URL always has the same fixed form.
                url = XJarFile.buildUrl(baseUrl, null, urlHandler);
            }
            catch (MalformedURLException | URISyntaxException e) {
                throw new InternalError("Shouldn't be", e);
            }
        }
        return url;
    }

    @Override
    public URL getURL(ZipEntry ze) {
        return getURL(ze.getName());
    }

    @Override
    public URL getURL(String fullPath) {
        try {
            return XJarFile.buildUrl(baseUrl, fullPath, urlHandler);
        }
        catch (MalformedURLException | URISyntaxException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    @Override
    public Enumeration<JarEntry> entries() {
        return new EntryIterator();
    }

    @Override
    public Stream<JarEntry> stream() {
        // The spliterator reports the entry count exactly and describes the entries as distinct,
        // ordered, immutable and non-null.
        return StreamSupport.stream(Spliterators.spliterator(new EntryIterator(), entriesByName.size(),
            Spliterator.DISTINCT | Spliterator.ORDERED | Spliterator.IMMUTABLE | Spliterator.NONNULL), false);
    }

    @Override
    public JarEntry[] getJarEntries() {
        return entriesByName.values().toArray(new JarEntry[entriesByName.size()]);
    }

    @Override
    public InputStream getInputStream(ZipEntry entry) throws FileNotFoundException {
        // The key is normalized the same way as when storing: with ignoreCase, "com\\a.txt"
        // becomes "COM/A.TXT". Directories and unknown names throw FileNotFoundException.
        String name = ignoreCase ? entry.getName().toUpperCase().replace('\\', '/') : entry.getName();
        byte[] data = entryData.get(name);
        if (data == null) {
            throw new FileNotFoundException("Jar entry " + entry.getName() + " is not found!");
        }
        return new ByteArrayInputStream(data);
    }

    public byte[] getByteArray(ZipEntry entry) throws FileNotFoundException {
        String name = ignoreCase ? entry.getName().toUpperCase().replace('\\', '/') : entry.getName();
        byte[] data = entryData.get(name);
        if (data == null) {
            throw new FileNotFoundException("Jar entry " + entry.getName() + " is not found!");
        }
        // Returns the stored array itself, so changing it changes what every later read of that
        // entry returns.
        return data;
    }

    @Override
    public JarEntry getJarEntry(String name) {
        name = ignoreCase ? name.toUpperCase().replace('\\', '/') : name;
        // Only the ignoreCase mode normalizes backslashes; in the other mode the name must match
        // exactly.
        return ignoreCase ? entriesByUpperName.get(name) : entriesByName.get(name);
    }

    @Override
    public ZipEntry getEntry(String name) {
        name = ignoreCase ? name.toUpperCase().replace('\\', '/') : name;
        return ignoreCase ? entriesByUpperName.get(name) : entriesByName.get(name);
    }

    @Override
    public int size() {
        return entriesByName.size();
    }

    @Override
    public Manifest getManifest() {
        return manifest;
    }

    @Override
    public String getName() {
        String name = this.fileName;
        // Falls back to the placeholder file's name when setName was never called.
        return name != null ? name : super.getName();
    }

    /**
     * Change the name of the file set by {@link #createJarFile(String, boolean, boolean, MemoryJarFileDecrypter, MemoryJarFileDecrypter)} methods.
     *
     * @param name new name of the file
     */
    public void setName(String name) {
        this.fileName = name;
    }

    @Override
    public byte[] getEntryData(String entryName) {
        return getEntryData(getEntry(entryName));
    }

    @Override
    public byte[] getEntryData(ZipEntry entry) {
        // Returns null for a null entry and for directories, which have no stored data.
        if (entry == null) {
            return null;
        }
        String name = ignoreCase ? entry.getName().toUpperCase().replace('\\', '/') : entry.getName();
        return entryData.get(name);
    }

    @Override
    public void close() throws IOException {
        // Repeated closes do nothing; the placeholder was already closed during construction and
        // any error is ignored.
        if (closed) {
            return;
        }
        closed = true;
        try {
            super.close();
        }
        catch (IOException ignored) {
        }
    }

    /**
     * Walks the ordered entry map as both an Enumeration and an Iterator; remove() keeps the
     * Iterator default and throws UnsupportedOperationException.
     */
    private class EntryIterator implements Enumeration<JarEntry>, Iterator<JarEntry> {
        private final Iterator<JarEntry> entries = entriesByName.values().iterator();

        @Override
        public boolean hasNext() {
            return entries.hasNext();
        }

        @Override
        public boolean hasMoreElements() {
            return entries.hasNext();
        }

        public JarEntry nextEntry() {
            return entries.next();
        }

        public JarEntry nextEnumerationEntry() {
            return entries.next();
        }

        @Override
        public JarEntry nextElement() {
            return nextEnumerationEntry();
        }

        @Override
        public JarEntry next() {
            return nextEntry();
        }
    }
}
