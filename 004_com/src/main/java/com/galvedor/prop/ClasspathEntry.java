package com.galvedor.prop;

import java.util.Objects;

/**
 * One entry of the classpath of a Module project.
 * <p>
 * The Module project settings keep each entry as the string of {@link #toString()}, which is
 * <code>TYPE:path</code>, e.g. <code>PROJECT_LIBRARY:lib/json.jar</code>, read back by {@link #fromString(String)}.
 */
public final class ClasspathEntry {

    /**
     * The kind of a classpath entry.
     */
    public enum Type {
        /** A class directory of the Module project, the path is relative to the project directory. */
        PROJECT_DIRECTORY,
        /** A Jar library of the Module project, the path is relative to the project directory. */
        PROJECT_LIBRARY,
        /** A source directory of the Module project. */
        SOURCE_DIRECTORY,
        /** Another Module project, the path is the name of that project. */
        PROJECT,
        /** A classpath container of the development environment, kept as it is. */
        CONTAINER,
        /** A Jar library outside of the Module project. */
        EXTERNAL_LIBRARY,
        /** A class directory outside of the Module project. */
        EXTERNAL_DIRECTORY
    }

    /** The kind of this entry. */
    public final Type type;

    /** The path of this entry, never <code>null</code>. */
    public final String path;

    /**
     * Constructs a classpath entry.
     *
     * @param type the kind of the entry, not <code>null</code>
     * @param path the path of the entry, not <code>null</code>
     * @throws NullPointerException if <code>type</code> or <code>path</code> is <code>null</code>
     */
    public ClasspathEntry(final Type type, final String path) {
        this.type = Objects.requireNonNull(type, "type is null");
        this.path = Objects.requireNonNull(path, "path is null");
    }

    /**
     * Parses the string form of an entry, as made by {@link #toString()}.
     *
     * @param s the string <code>TYPE:path</code>
     * @return the entry
     * @throws IllegalArgumentException if the string has no known type before the first <code>':'</code>
     */
    public static ClasspathEntry fromString(final String s) {
        final int colon = s.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("Invalid classpath entry '" + s + "': expected TYPE:path");
        }
        final Type type;
        try {
            type = Type.valueOf(s.substring(0, colon));
        } catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid classpath entry '" + s + "': unknown type", e);
        }
        return new ClasspathEntry(type, s.substring(colon + 1));
    }

    /**
     * @return the string form <code>TYPE:path</code> of this entry
     */
    @Override
    public String toString() {
        return type.name() + ':' + path;
    }
}
