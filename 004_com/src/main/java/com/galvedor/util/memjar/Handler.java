package com.galvedor.util.memjar;

import com.galvedor.util.IJarFile;
import com.galvedor.util.MemoryJarFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.jar.JarEntry;

/**
 * The handler of the <code>memjar:</code> URLs of the entries of one {@link MemoryJarFile},
 * in the form <code>memjar:file:/<i>id</i>!/<i>entry path</i></code>; it also serves the URLs of the other
 * {@link IJarFile} kinds.
 */
public class Handler extends URLStreamHandler {
    private final IJarFile jarFile;

    /**
     * Constructs the handler of the URLs of a Jar file.
     *
     * @param jarFile the Jar file whose entries are opened
     */
    public Handler(IJarFile jarFile) {
        this.jarFile = Objects.requireNonNull(jarFile, "jarFile is null");
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String base = jarFile.getURL().getPath();
        String path = url.getPath();
        if (!path.startsWith(base)) {
            throw new IOException("URL " + url + " does not belong to the Jar file " + jarFile.getName());
        }
        return new EntryConnection(url, URLDecoder.decode(path.substring(base.length()).replace("+", "%2B"), StandardCharsets.UTF_8));
    }

    /**
     * The connection to an entry of the Jar file.
     */
    private final class EntryConnection extends URLConnection {
        private final String entryName;
        private JarEntry entry;

        private EntryConnection(URL url, String entryName) {
            super(url);
            this.entryName = entryName;
        }

        @Override
        public void connect() throws IOException {
            if (connected) {
                return;
            }
            if (entryName.isEmpty()) {
                throw new FileNotFoundException("URL " + url + " denotes the Jar file, not an entry");
            }
            JarEntry jarEntry = jarFile.getJarEntry(entryName);
            if (jarEntry == null) {
                throw new FileNotFoundException("Jar entry " + entryName + " is not found in " + jarFile.getName());
            }
            entry = jarEntry;
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return jarFile.getInputStream(entry);
        }

        @Override
        public long getContentLengthLong() {
            try {
                connect();
            }
            catch (IOException e) {
                return -1;
            }
            byte[] data = jarFile.getEntryData(entry);
            return data != null ? data.length : entry.getSize();
        }

        @Override
        public String getContentType() {
            String type = guessContentTypeFromName(entryName);
            return type != null ? type : "content/unknown";
        }

        @Override
        public long getLastModified() {
            try {
                connect();
            }
            catch (IOException e) {
                return 0;
            }
            long time = entry.getTime();
            return time >= 0 ? time : jarFile.lastModified();
        }
    }
}
