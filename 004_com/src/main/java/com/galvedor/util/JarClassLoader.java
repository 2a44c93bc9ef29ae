/*
 * Loads classes and resources from an ordered list of JarFilePath entries, each backed either by
 * an IJarFile with an optional name prefix or by file-system lookups. Entries are added while the
 * loader is new, then initialize() must run exactly once: it defines packages from the manifests
 * of the jar-backed entries and freezes the list. After that, findClass, findResource,
 * findResources and getResourceAsStream search the entries in list order. close() closes every jar
 * file and every non-memory stream handed out by getResourceAsStream, after which lookups find
 * nothing.
 */
package com.galvedor.util;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

/**
 * Implementation of a {@link ClassLoader} that loads classes from a set of configurable Jar files.
 */
public class JarClassLoader extends SecureClassLoader implements Closeable {
    static {
        // Lets the JVM lock class loading per class name instead of on the whole loader; it must
        // run in the static initializer, before any instance exists.
        ClassLoader.registerAsParallelCapable();
    }

    /**
     * Taken from the protection domain of this loader's own class and given to every class defined
     * from a signed jar entry.
     */
    private final static PermissionCollection sealPermissions = JarClassLoader.class.getProtectionDomain().getPermissions();

    /**
     * Searched in insertion order; the first match wins everywhere except findResources, which
     * collects matches from all entries.
     */
    private final ArrayList<JarFilePath> paths = new ArrayList<>();
    /**
     * Used as a weak set, with null values, of streams returned by getResourceAsStream so that
     * close() can close those still reachable; every access synchronizes on the map itself.
     */
    private final WeakHashMap<Closeable, Void> closeables = new WeakHashMap<>();

    /**
     * Set only after initialize() has processed every path; until then all lookups throw
     * IllegalStateException and add() is still allowed.
     */
    private boolean initialized;
    private boolean closed;
    /**
     * Suffix for exception messages, built on the first call to describeLocation and reused
     * afterwards.
     */
    private String cachedLocation;

    /**
     * Constructs a JarClassLoader backed by single Jar file.
     *
     * @param jarFile jar file
     */
    public JarClassLoader(IJarFile jarFile) {
        // With a null prefix the whole jar is loaded, and a null parent falls back to the system
        // class loader.
        this(jarFile, null, null);
    }

    /**
     * Constructs a JarClassLoader backed by single Jar file.
     *
     * @param jarFile jar file
     * @param parent  parent class loader, maybe null to use system class loader
     */
    public JarClassLoader(IJarFile jarFile, ClassLoader parent) {
        this(jarFile, null, parent);
    }

    /**
     * Constructs a JarClassLoader backed by single Jar file.
     *
     * @param jarFile jar file
     * @param prefix  filename prefix inside of Jar file to sub-directory to load, maybe null to load the whole Jar file
     * @param parent  parent class loader, maybe null to use system class loader
     */
    public JarClassLoader(IJarFile jarFile, String prefix, ClassLoader parent) throws IllegalArgumentException {
        // Wraps the jar and prefix in a single JarFilePath and delegates to the varargs
        // constructor.
        this(parent, new JarFilePath(jarFile, prefix));
    }

    /**
     * Constructs a JarClassLoader backed by mix of real or virtual files or directories. Files, directories should
     * be defined in order from most specific to less specific, since it will be checked in order when looking for a resources.
     *
     * @param parent  parent class loader, maybe null to use system class loader
     * @param entries zero or more entries to add to the class loader
     */
    public JarClassLoader(ClassLoader parent, JarFilePath... entries) throws IllegalArgumentException {
        // A null parent is replaced here, so findClass can call getParent() without a null check.
        super(parent != null ? parent : getSystemClassLoader());
        // List.of throws NullPointerException for a null array or any null element, and keeps the
        // given order, which is the search order.
        this.paths.addAll(List.of(entries));
    }

    /**
     * Adds Jar file to this class loader.
     *
     * @param jarFile jar file to add
     * @throws IllegalStateException if class loader is initialized or closed
     */
    public final void add(IJarFile jarFile) {
        add(jarFile, null);
    }

    /**
     * Adds Jar file to this class loader.
     *
     * @param jarFile jar file to add
     * @param prefix  filename prefix inside of Jar file to sub-directory to load, maybe null to load all files in file/directory
     * @throws IllegalStateException if class loader is initialized or closed
     */
    public final void add(IJarFile jarFile, String prefix) {
        // Throws IllegalStateException once the loader is initialized or closed, so the path list
        // cannot change while lookups run.
        checkModifiable();
        paths.add(new JarFilePath(jarFile, prefix));
    }

    /**
     * Adds single file or directory to the class loader.
     *
     * @param jarPath file or directory to add
     * @throws IllegalStateException if class loader is initialized or closed
     */
    public final void add(JarFilePath jarPath) {
        checkModifiable();
        this.paths.add(jarPath);
    }

    /**
     * Initialize the class loader and resolve Jar manifest data for class loader packages.
     *
     * @throws IOException if IO error occurs
     */
    public final void initialize() throws IOException {
        // Calling initialize twice, or after close, throws here because of the same check.
        checkModifiable();

        // Only jar-backed paths define packages; file-system paths are skipped.
        for (JarFilePath path : paths) {
            final IJarFile jarFile = path.jarFile;
            if (jarFile != null) {
                Manifest manifest = null;
                String specTitle = null;
                String specVersion = null;
                String specVendor = null;
                String implTitle = null;
                String implVersion = null;
                String implVendor = null;
                String sealedTxt = null;

                // An unreadable manifest is treated like a missing one: every attribute stays null
                // and the jar counts as unsealed.
                try {
                    manifest = jarFile.getManifest();
                    if (manifest != null) {
                        Attributes mainAttributes = manifest.getMainAttributes();
                        if (mainAttributes != null) {
                            specTitle = mainAttributes.getValue(Name.SPECIFICATION_TITLE);
                            specVersion = mainAttributes.getValue(Name.SPECIFICATION_VERSION);
                            specVendor = mainAttributes.getValue(Name.SPECIFICATION_VENDOR);
                            implTitle = mainAttributes.getValue(Name.IMPLEMENTATION_TITLE);
                            implVersion = mainAttributes.getValue(Name.IMPLEMENTATION_VERSION);
                            implVendor = mainAttributes.getValue(Name.IMPLEMENTATION_VENDOR);
                            sealedTxt = mainAttributes.getValue(Name.SEALED);
                        }
                    }
                }
                catch (IOException ignored) {
                }

                // Boolean.parseBoolean gives true only for "true" in any case, so a null or other
                // value means unsealed.
                boolean sealed = Boolean.parseBoolean(sealedTxt);

                final String filterPrefix = path.prefix;
                // Every entry is visited, but only directory entries define packages, so a jar
                // with no directory entries gets no packages here.
                final Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    final JarEntry jarEntry = entries.nextElement();
                    if (jarEntry.isDirectory()) {
                        String jarPath = jarEntry.getName();
                        // Manifest per-entry sections and the prefix comparison both expect a
                        // trailing slash.
                        if (!jarPath.endsWith("/")) {
                            jarPath = jarPath + '/';
                        }

                        // check filter prefix
                        String packageName;
                        // Example with prefix "lib/": entry "lib/com/acme/" gives package
                        // "com.acme", "lib/" itself gives the unnamed package "", and "other/" is
                        // skipped. Without a prefix, "com/acme/" gives "com.acme".
                        if (filterPrefix != null) {
                            if (!jarPath.startsWith(filterPrefix)) {
                                continue;
                            }
                            if (jarPath.equals(filterPrefix)) {
                                packageName = "";
                            } else {
                                packageName = jarPath.substring(filterPrefix.length(), jarPath.length() - 1).replace('/', '.');
                            }
                        } else {
                            packageName = jarPath.substring(0, jarPath.length() - 1).replace('/', '.');
                        }

                        String pathSealedTxt = null;
                        String pathSpecTitle = null;
                        String pathSpecVersion = null;
                        String pathSpecVendor = null;
                        String pathImplTitle = null;
                        String pathImplVersion = null;
                        String pathImplVendor = null;

                        if (manifest != null) {
                            // The per-directory manifest section is looked up by the
                            // slash-terminated path, for example "com/acme/".
                            final Attributes pathAttrs = manifest.getAttributes(jarPath);
                            if (pathAttrs != null) {
                                pathSpecTitle = pathAttrs.getValue(Name.SPECIFICATION_TITLE);
                                pathSpecVersion = pathAttrs.getValue(Name.SPECIFICATION_VERSION);
                                pathSpecVendor = pathAttrs.getValue(Name.SPECIFICATION_VENDOR);
                                pathImplTitle = pathAttrs.getValue(Name.IMPLEMENTATION_TITLE);
                                pathImplVersion = pathAttrs.getValue(Name.IMPLEMENTATION_VERSION);
                                pathImplVendor = pathAttrs.getValue(Name.IMPLEMENTATION_VENDOR);
                                pathSealedTxt = pathAttrs.getValue(Name.SEALED);
                            }

                            // fall back to the main attributes of the Jar file
                            if (pathSpecTitle == null) {
                                pathSpecTitle = specTitle;
                            }

                            if (pathSpecVersion == null) {
                                pathSpecVersion = specVersion;
                            }

                            if (pathSpecVendor == null) {
                                pathSpecVendor = specVendor;
                            }

                            if (pathImplTitle == null) {
                                pathImplTitle = implTitle;
                            }

                            if (pathImplVersion == null) {
                                pathImplVersion = implVersion;
                            }

                            if (pathImplVendor == null) {
                                pathImplVendor = implVendor;
                            }

                            if (pathSealedTxt == null) {
                                pathSealedTxt = sealedTxt;
                            }
                        }

                        URL pathSealBase = null;
                        // When the jar is sealed, a directory with no Sealed attribute inherits
                        // "true", so only an explicit non-true value reaches the exception. The
                        // exception aborts initialize with the loader still uninitialized.
                        boolean pathSealed = Boolean.parseBoolean(pathSealedTxt);
                        if (sealed) {
                            // directory entry must be sealed as well
                            if (!pathSealed) {
                                throw new IOException("Classpath entry " + jarPath + " is not sealed while Jar file is sealed");
                            }

                            // The seal base is the URL of the directory entry; when the jar is not
                            // sealed it stays null, which defines an unsealed package even if the
                            // directory section says sealed.
                            pathSealBase = jarFile.getURL(jarEntry);
                        }

                        // getPackage also checks ancestor loaders, and definePackage throws
                        // IllegalArgumentException for a package already defined by this loader,
                        // so each package is defined only once.
                        if (super.getPackage(packageName) == null) {
                            super.definePackage(packageName, pathSpecTitle, pathSpecVersion, pathSpecVendor,
                                pathImplTitle, pathImplVersion, pathImplVendor, pathSealBase);
                        }
                    }
                }
            }
        }

        initialized = true;
    }

    @Override
    public void close() throws IOException {
        // Set first, so lookups made after this point return null or throw ClassNotFoundException.
        closed = true;
        // The first IOException is kept and later ones are added as suppressed, so a failure never
        // stops the remaining streams and jars from being closed.
        IOException pending = null;

        // close any outstanding streams
        synchronized (closeables) {
            for (Closeable c : closeables.keySet()) {
                try {
                    c.close();
                }
                catch (IOException e) {
                    if (pending == null) {
                        pending = e;
                    } else {
                        pending.addSuppressed(e);
                    }
                }
            }
            closeables.clear();
        }

        // File-system paths hold no open jar and have nothing to close.
        for (JarFilePath path : this.paths) {
            IJarFile jf = path.jarFile;
            if (jf != null) {
                try {
                    jf.close();
                }
                catch (IOException e) {
                    if (pending == null) {
                        pending = e;
                    } else {
                        pending.addSuppressed(e);
                    }
                }
            }
        }

        if (pending != null) {
            throw pending;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Class<?> findClass(String name) throws ClassNotFoundException {
        // Before initialize this throws IllegalStateException; after close the search is skipped
        // and the final ClassNotFoundException is thrown.
        checkInitialized();
        if (!closed) {
            // first, try the parent class loader
            try {
                // Parent-first delegation: a class the parent can load is never defined by this
                // loader.
                Class<?> clazz = getParent().loadClass(name);
                if (clazz != null) {
                    return clazz;
                }
            }
            catch (ClassNotFoundException ignored) {
            }

            // then load from own paths
            final String resourceName = name.replace('.', '/') + ".class";
            for (JarFilePath path : this.paths) {
                if (path.jarFile != null) {
                    final JarEntry jarEntry = path.findEntry(resourceName);
                    if (jarEntry != null && !jarEntry.isDirectory()) {
                        final byte[] data = path.jarFile.getEntryData(jarEntry);
                        // A matching entry without data ends the search here; later paths are not
                        // tried.
                        if (data == null) {
                            throw new ClassNotFoundException("Class " + name + " does not contain Jar file data");
                        }

                        ProtectionDomain protectionDomain = null;
                        // Signed entries get a protection domain whose code source is the jar URL
                        // with the entry's certificates and whose principals are the certificate
                        // subjects, collected by counting down from the last index. Unsigned
                        // entries pass a null domain, so defineClass uses its default domain.
                        Certificate[] certificates = jarEntry.getCertificates();
                        int numberOfCertificates;
                        if (certificates != null && (numberOfCertificates = certificates.length) > 0) {
                            Principal[] principals = new Principal[numberOfCertificates];
                            while (--numberOfCertificates >= 0) {
                                principals[numberOfCertificates] = ((X509Certificate) certificates[numberOfCertificates]).getSubjectX500Principal();
                            }

                            final CodeSource codeSource = new CodeSource(path.jarFile.getURL(), certificates);
                            protectionDomain = new ProtectionDomain(codeSource, sealPermissions, this, principals);
                        }

                        return defineClass(name, data, 0, data.length, protectionDomain);
                    }
                }
                else {
                    // Reading errors from a file-system path are wrapped in ClassNotFoundException
                    // instead of trying the next path.
                    final File file = path.findFile(resourceName);
                    if (file != null) {
                        try {
                            final byte[] data = Files.readAllBytes(file.toPath());
                            return defineClass(name, data, 0, data.length);
                        }
                        catch (IOException e) {
                            throw new ClassNotFoundException(name + describeLocation(), e);
                        }
                    }
                }
            }
        }

        throw new ClassNotFoundException(name + describeLocation());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final URL findResource(String name) {
        checkInitialized();

        if (!closed) {
            for (JarFilePath path : this.paths) {
                if (path.jarFile != null) {
                    // Unlike getResourceAsStream, a directory entry also matches and yields its
                    // URL.
                    final JarEntry jarEntry = path.findEntry(name);
                    if (jarEntry != null) {
                        return path.jarFile.getURL(jarEntry);
                    }
                }
                else {
                    // Uses locateFile, not findFile as the class and stream lookups do; a file
                    // whose URL cannot be formed is skipped and the search goes on.
                    final File file = path.locateFile(name);
                    if (file != null) {
                        try {
                            return file.toURI().toURL();
                        }
                        catch (MalformedURLException ignored) {
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Enumeration<URL> findResources(String name) {
        checkInitialized();

        if (closed) {
            return Collections.emptyEnumeration();
        }

        Vector<URL> vector = new Vector<>();
        for (JarFilePath path : this.paths) {
            if (path.jarFile != null) {
                final JarEntry jarEntry = path.findEntry(name);
                if (jarEntry != null) {
                    vector.add(path.jarFile.getURL(jarEntry));
                }
            }
            else {
                final File file = path.locateFile(name);
                if (file != null) {
                    try {
                        vector.add(file.toURI().toURL());
                    }
                    catch (MalformedURLException ignored) {
                    }
                }
            }
        }
        // Holds every match across all paths, in path order.
        return vector.isEmpty() ? Collections.emptyEnumeration() : vector.elements();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final InputStream getResourceAsStream(String name) {
        checkInitialized();

        // Only this loader's own paths are searched; the parent is not consulted.
        if (!closed) {
            for (JarFilePath path : this.paths) {
                if (path.jarFile != null) {
                    final JarEntry jarEntry = path.findEntry(name);
                    if (jarEntry != null && !jarEntry.isDirectory()) {
                        try {
                            // Returned streams are registered so close() can close them; an
                            // IOException moves the search on to the next path.
                            return trackStream(path.jarFile.getInputStream(jarEntry));
                        }
                        catch (IOException ignored) {
                        }
                    }
                }
                else {
                    final File file = path.findFile(name);
                    if (file != null) {
                        try {
                            return trackStream(new FileInputStream(file));
                        }
                        catch (IOException ignored) {
                        }
                    }
                }
            }
        }

        return null;
    }

    private void checkModifiable() {
        if (initialized) {
            throw new IllegalStateException("Class loader is already initialized" + describeLocation());
        }
        if (closed) {
            throw new IllegalStateException("Class loader is closed" + describeLocation());
        }
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Class loader is not yet initialized" + describeLocation());
        }
    }

    private InputStream trackStream(InputStream input) {
        // Memory streams hold no system resources, so they are not tracked.
        if (!(input instanceof ByteArrayInputStream)) {
            // only handle streams that are not with pure memory buffer
            synchronized (closeables) {
                closeables.put(input, null);
            }
        }
        return input;
    }

    /**
     * Example: two paths described as A and B give ", in [A, B]"; the flag named first becomes
     * true once the first path has been written, so every later path is preceded by a comma.
     */
    private String describeLocation() {
        if (cachedLocation == null) {
            final StringBuilder sb = new StringBuilder(", in [");
            boolean first = false;

            for (JarFilePath path : this.paths) {
                if (!first) {
                    first = true;
                }
                else {
                    sb.append(", ");
                }

                path.appendDescription(sb);
            }

            cachedLocation = sb.append(']').toString();
            if (closed) {
                sb.append(" - class loader CLOSED");
            }
            else if (!initialized) {
                sb.append(" - class loader NOT INITIALIZED");
            }
        }

        return cachedLocation;
    }
}
