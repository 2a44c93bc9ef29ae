package com.galvedor.util;

import java.io.File;
import java.util.Objects;
import java.util.jar.JarEntry;

/**
 * An entry of the class path of a {@link JarClassLoader}: either a Jar file, optionally limited to the
 * sub-directory of the Jar file starting with a prefix, or a directory of the file system.
 */
public class JarFilePath {

    /**
     * The Jar file, <code>null</code> if this path is a directory.
     */
    public final IJarFile jarFile;

    /**
     * The name prefix of the entries in the Jar file (a sub-directory ending with '/'), <code>null</code>
     * for the whole Jar file or if this path is a directory.
     */
    public final String prefix;

    /**
     * The directory, <code>null</code> if this path is a Jar file.
     */
    private final File directory;

    /**
     * Constructs a path to a directory of the file system.
     *
     * @param directory the directory
     * @throws NullPointerException if <code>directory</code> is <code>null</code>
     */
    public JarFilePath(File directory) {
        this.directory = Objects.requireNonNull(directory, "directory is null");
        this.jarFile = null;
        this.prefix = null;
    }

    /**
     * Constructs a path to a Jar file or to a sub-directory of it.
     *
     * @param jarFile the Jar file
     * @param prefix  the sub-directory of the Jar file to load, <code>null</code> or empty to load the whole Jar file
     * @throws NullPointerException if <code>jarFile</code> is <code>null</code>
     */
    public JarFilePath(IJarFile jarFile, String prefix) {
        this.jarFile = Objects.requireNonNull(jarFile, "jarFile is null");
        if (prefix != null) {
            prefix = prefix.replace('\\', '/');
            if (prefix.isEmpty()) {
                prefix = null;
            } else if (!prefix.endsWith("/")) {
                prefix = prefix + '/';
            }
        }
        this.prefix = prefix;
        this.directory = null;
    }

    /**
     * Finds an entry in the Jar file of this path.
     *
     * @param name the name of the resource, relative to the prefix
     * @return the entry, or <code>null</code> if not found or if this path is a directory
     */
    public JarEntry findEntry(String name) {
        if (jarFile == null) {
            return null;
        }
        return jarFile.getJarEntry(prefix != null ? prefix + name : name);
    }

    /**
     * Finds a regular file in the directory of this path.
     *
     * @param name the name of the resource with '/' separators, relative to the directory
     * @return the file, or <code>null</code> if not found, if it is not a file or if this path is a Jar file
     */
    public File findFile(String name) {
        File file = locateFile(name);
        return file != null && file.isFile() ? file : null;
    }

    /**
     * Locates a file or a directory in the directory of this path.
     *
     * @param name the name of the resource with '/' separators, relative to the directory
     * @return the file or directory, or <code>null</code> if it does not exist, if the name leaves the
     *         directory or if this path is a Jar file
     */
    public File locateFile(String name) {
        if (directory == null) {
            return null;
        }
        File file = new File(directory, name.replace('/', File.separatorChar));
        if (!file.exists()) {
            return null;
        }
        // A name with ".." segments must not reach files outside the directory
        if (name.contains("..")) {
            if (!file.toPath().toAbsolutePath().normalize().startsWith(directory.toPath().toAbsolutePath().normalize())) {
                return null;
            }
        }
        return file;
    }

    /**
     * Appends a description of this path to a message.
     *
     * @param sb the buffer to append to
     */
    public void appendDescription(StringBuilder sb) {
        if (jarFile != null) {
            sb.append(jarFile.getName());
            if (prefix != null) {
                sb.append("!/").append(prefix);
            }
        } else {
            sb.append(directory.getPath());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof JarFilePath)) {
            return false;
        }
        JarFilePath path = (JarFilePath) other;
        return jarFile == path.jarFile && Objects.equals(prefix, path.prefix) && Objects.equals(directory, path.directory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(jarFile), prefix, directory);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("JarFilePath[");
        appendDescription(sb);
        return sb.append(']').toString();
    }
}
