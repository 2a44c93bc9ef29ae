package com.galvedor.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Common view of the Jar files the application server loads applications and modules from, either
 * from a file ({@link XJarFile}) or from memory ({@link MemoryJarFile}).
 *
 * <p>Both implementations extend {@link java.util.jar.JarFile}, which supplies most of the reader methods
 * declared here. The entries are addressed by URLs of the jar's own protocol, opened by the jar's
 * {@link #getHandler() URL stream handler}.
 */
public interface IJarFile extends Closeable {

    /**
     * Gets the name of the Jar file, normally its path.
     *
     * @return the name
     */
    String getName();

    /**
     * Gets the canonical file the Jar file was read from.
     *
     * @return the file, or <code>null</code> if the Jar file does not come from a file of its own
     */
    File getJarFile();

    /**
     * Gets the time the Jar file was last modified.
     *
     * @return the time in milliseconds since the epoch
     */
    long lastModified();

    /**
     * Determines whether the underlying file has changed since the Jar file was read.
     *
     * <p>The default compares the modification time of the {@link #getJarFile() file} with the time of
     * this Jar file: a Jar file without a file of its own never changes.
     *
     * @return <code>true</code> if the file has changed
     */
    default boolean hasChanged() {
        File file = getJarFile();
        return file != null && file.lastModified() != lastModified();
    }

    /**
     * Gets the manifest of the Jar file.
     *
     * @return the manifest, or <code>null</code> if there is none
     * @throws IOException if the manifest cannot be read
     */
    Manifest getManifest() throws IOException;

    /**
     * Enumerates the entries of the Jar file.
     *
     * @return the entries
     */
    Enumeration<JarEntry> entries();

    /**
     * Gets all the entries of the Jar file.
     *
     * @return the entries, maybe empty
     */
    JarEntry[] getJarEntries();

    /**
     * Gets an entry by its name.
     *
     * @param name the name of the entry
     * @return the entry, or <code>null</code> if not found
     */
    JarEntry getJarEntry(String name);

    /**
     * Opens an input stream to read the data of an entry.
     *
     * @param entry the entry
     * @return the input stream
     * @throws IOException if the entry cannot be read
     */
    InputStream getInputStream(ZipEntry entry) throws IOException;

    /**
     * Gets the data of an entry kept in memory.
     *
     * @param name the name of the entry
     * @return the data, or <code>null</code> if the entry is not found or its data is not held in memory
     */
    byte[] getEntryData(String name);

    /**
     * Gets the data of an entry kept in memory.
     *
     * @param entry the entry, maybe <code>null</code>
     * @return the data, or <code>null</code> if the entry is <code>null</code> or its data is not held in memory
     */
    byte[] getEntryData(ZipEntry entry);

    /**
     * Gets the URL stream handler opening the URLs of this Jar file.
     *
     * @return the handler
     */
    URLStreamHandler getHandler();

    /**
     * Gets the URL of the Jar file itself, the base of the URLs of its entries.
     *
     * @return the URL
     */
    URL getURL();

    /**
     * Gets the URL of an entry.
     *
     * @param entry the entry
     * @return the URL
     */
    URL getURL(ZipEntry entry);

    /**
     * Gets the URL of an entry.
     *
     * @param name the full path of the entry in the Jar file
     * @return the URL
     */
    URL getURL(String name);
}
