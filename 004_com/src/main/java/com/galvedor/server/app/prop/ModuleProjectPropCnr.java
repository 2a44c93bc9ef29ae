/*
 * Holds the property tree of one Module project and acts as its root. It resolves references by
 * name, maps project names to aliases and back, owns the Module's class loader, and builds the
 * Module's classpath. Settings are read lazily from the SETTINGS child container and then made
 * read-only, and the alias maps are filled in that same step, so alias lookups return null until
 * getSettings has run once. The classpath is built either from entries inside a cached Jar or from
 * a development directory on disk, and the Jar wins when one is given. Loading state, permission
 * to change the tree and reference validity are taken from the parent AppPropCnr, and reference
 * lookups first try the current session's virtualized properties.
 */
package com.galvedor.server.app.prop;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClasspathEntry;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IInitializePropMgr;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.IModuleProjectPropProvider;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PWAProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.TextTable;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.RuntimeApp;
import com.galvedor.util.IJarFile;
import com.galvedor.util.JarClassLoader;
import com.galvedor.util.JarFilePath;
import com.galvedor.util.MemoryJarFile;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Module project property container.
 * <p>
 * Has a {@link ModuleProjectSettings} definition.
 */
public class ModuleProjectPropCnr extends PropCnr
implements IInitializePropMgr, IModuleOwner, IModuleProjectPropProvider, IPropRoot {

    /**
     * Built on the first getSettings call, under the instance lock, and then reused; it is null
     * until then.
     */
    private ModuleProjectSettings settings;

    /**
     * Maps a project name to its alias. It is filled only when the settings enable aliases and
     * stays null otherwise, so getAliasName then returns null for every name.
     */
    private HashMap<String, String> aliasByProject;
    /**
     * Maps an alias back to its project name. If two entries share an alias, the later put
     * overwrites the earlier one.
     */
    private HashMap<String, String> projectByAlias;

    /**
     * Set once through assignClassLoader and closed in onPropDispose.
     */
    private JarClassLoader classLoader;

    /**
     * Development directory, or null if this Module is packaged in an iiziApp
     * Jar file.
     */
    private final File developmentDirectory;

    /**
     * May be null until initialize runs. getPropRootPropMgr then falls back to the server shell's
     * manager.
     */
    private PropMgr propMgr;

    /**
     * Unmodifiable list that is computed once and never rebuilt, so TextTables added later are not
     * reflected in it.
     */
    private List<String> possibleLanguages;

    /**
     * True from construction until setLoaded is called. While it is true, isPropRootLoading
     * returns true whatever the parent reports.
     */
    private boolean loading;

    /**
     * Leaves propMgr null and has no development directory, so the classpath can then only be
     * built from a cached Jar.
     */
    public ModuleProjectPropCnr() {
        this.developmentDirectory = null;
        this.loading = true;
    }

    /**
     * Creates a new property container.
     * 
     * @param atom Atom identifier for this container.
     */
    public ModuleProjectPropCnr(Atom atom) {
        super(atom);
        this.developmentDirectory = null;
        this.loading = true;
    }

    /**
     * Creates a new property container.
     * 
     * @param atom Atom identifier for this container.
     * @param developmentDirectory Development directory, or null if this Module
     * project is packaged inside an iiziApp Jar file.
     */
    public ModuleProjectPropCnr(Atom atom, File developmentDirectory, PropMgr propMgr) {
        super(atom);
        this.developmentDirectory = developmentDirectory;
        this.propMgr = propMgr;
        this.loading = true;
    }

    /**
     * Ends the loading phase for good. No code here sets the flag back to true.
     */
    public void setLoaded() throws SecurityException {
        this.loading = false;
    }

    @Override
    protected final void onPropDispose() {
        // The superclass dispose runs first, then the loader is closed. A close failure is only
        // logged, and the field keeps its reference.
        super.onPropDispose();
        JarClassLoader jarClassLoader = this.classLoader;
        if (jarClassLoader != null) {
            try {
                jarClassLoader.close();
            } catch (IOException e) {
                ILog.WARNING(getClass(), "Class loader close failed for Module '" + getPropName() + "'",
                        e);
            }
        }
    }

    @Override
    public final void initialize(PropMgr propMgr) {
        // Replaces any manager that was passed to the constructor.
        this.propMgr = propMgr;
    }

    public final IJarFile getJarFile() {
        return getParent(AppPropCnr.class).getJarFile();
    }

    public final File getDevelopmentDirectory() {
        return this.developmentDirectory;
    }

    public final JarFilePath getClassPathInfo(IJarFile cachedJarFile, Set<String> moduleNames,
        Set<JarFilePath> classPath, Set<File> fileClassPath, Set<String> dependentModuleNames)
        throws IOException {
        // A local copy of the field, so the Jar case can point it at the Jar's folder without
        // changing the field.
        File developmentDirectory = this.developmentDirectory;
        if (cachedJarFile != null) {
            File jarFile = cachedJarFile.getJarFile();
            // When the Jar exists on disk, the Jar joins the file classpath and its folder becomes
            // the base for external entries. Otherwise the field value is kept.
            if (jarFile != null) {
                fileClassPath.add(jarFile);
                developmentDirectory = jarFile.getParentFile();
            }
        } else {
            // With assertions disabled, a null directory goes on to getCanonicalFile.
            assert (developmentDirectory != null) : "Development directory is null";
            developmentDirectory = Utilities.getCanonicalFile(developmentDirectory);
            fileClassPath.add(developmentDirectory);
        }
        String moduleName = getPropName();
        JarFilePath binaryDirectory = null;
        // Inside a Jar the binaries live under "<module>/classpath/bin/". For a module "core" that
        // is "core/classpath/bin/". If that entry is absent, a path of null is used instead.
        if (cachedJarFile != null) {
            String binariesPath = moduleName + "/classpath/bin/";
            JarEntry binariesDirectory = cachedJarFile.getJarEntry(binariesPath);
            if (binariesDirectory != null) {
                // An entry with that name that is a file rather than a directory is rejected.
                if (!binariesDirectory.isDirectory()) {
                    throw new IOException("Module '" + moduleName + "' Jar file entry '" + binariesPath
                            + "' is not a directory");
                }
                binaryDirectory = new JarFilePath(cachedJarFile, binariesPath);
            } else {
                binaryDirectory = new JarFilePath(cachedJarFile, null);
            }
        } else if (developmentDirectory != null) {
            // On disk the compiled classes must be in the "bin" subfolder of the development
            // directory, and it must exist and be a directory.
            File binaryDirectoryFile = new File(developmentDirectory, "bin");
            if (!binaryDirectoryFile.exists()) {
                throw new IOException("Module '" + moduleName + "' binary directory '"
                        + binaryDirectoryFile.getPath() + "' is not found");
            }
            if (!binaryDirectoryFile.isDirectory()) {
                throw new IOException("Module '" + moduleName + "' binary directory '"
                        + binaryDirectoryFile.getPath() + "' is not a directory");
            }
            binaryDirectory = new JarFilePath(binaryDirectoryFile);
        } else {
            // Reached only when there is no cached Jar and the development directory is still null
            // after canonicalisation.
            throw new IOException("Unexpected internal error in Module '" + moduleName
                    + "' is neither a development project nor an iiziApp Jar");
        }
        ModuleProjectSettings projectSettings = getSettings();
        // Each settings entry is handled by its type. Any failure throws, which leaves the
        // caller's sets partly filled with the entries added before it.
        for (ClasspathEntry classpathEntry : projectSettings.getClasspathEntries()) {
            String testPath = classpathEntry.path;
            // An empty path is only warned about and skipped, so it does not stop the remaining
            // entries.
            if (testPath.isEmpty()) {
                ILog.WARNING(getClass(), "Classpath entry has empty path in Module project '" + moduleName
                        + "'");
                continue;
            }
            switch (classpathEntry.type) {
            case PROJECT_DIRECTORY: {
                if (cachedJarFile != null) {
                    // For module "core" and path "lib" the entry looked up is
                    // "core/classpath/lib/". The trailing slash matches how Jar directory entries
                    // are named.
                    String classpathDirectory = moduleName + "/classpath/" + testPath + "/";
                    JarEntry directoryEntry = cachedJarFile.getJarEntry(classpathDirectory);
                    if (directoryEntry == null) {
                        throw new IOException("Project directory Jar path '" + classpathDirectory
                                + "' used in classpath is not found in classpath entry in Module '"
                                + moduleName + "'");
                    }
                    if (!directoryEntry.isDirectory()) {
                        throw new IOException("Project directory Jar path '" + classpathDirectory
                                + "' used in classpath is not a directory in classpath entry in Module '"
                                + moduleName + "'");
                    }
                    // Only the classpath set gets this entry, because nothing on disk stands
                    // behind a path inside a Jar.
                    classPath.add(new JarFilePath(cachedJarFile, classpathDirectory));
                } else {
                    File classpathDirectory = new File(developmentDirectory, testPath);
                    if (!classpathDirectory.exists()) {
                        throw new IOException("Project directory '" + classpathDirectory
                                + "' used in classpath is not found in classpath entry in Module '"
                                + moduleName + "'");
                    }
                    if (!classpathDirectory.isDirectory()) {
                        throw new IOException("Project directory '" + classpathDirectory
                                + "' used in classpath is not a directory in classpath entry in Module '"
                                + moduleName + "'");
                    }
                    classPath.add(new JarFilePath(classpathDirectory));
                    fileClassPath.add(classpathDirectory);
                }
                break;
            }
            case PROJECT_LIBRARY: {
                if (cachedJarFile != null) {
                    // No trailing slash here, because the library must be a file entry, for
                    // example "core/classpath/libs/x.jar".
                    String classpathLibrary = moduleName + "/classpath/" + testPath;
                    JarEntry libraryEntry = cachedJarFile.getJarEntry(classpathLibrary);
                    if (libraryEntry == null) {
                        throw new IOException("Project library Jar path '" + classpathLibrary
                                + "' used in classpath is not found in classpath entry in Module '"
                                + moduleName + "'");
                    }
                    if (libraryEntry.isDirectory()) {
                        throw new IOException("Project library Jar path '" + classpathLibrary
                                + "' used in classpath is a directory, not a file, in classpath entry in Module '"
                                + moduleName + "'");
                    }
                    long createTime = libraryEntry.getTime();
                    if (createTime < 0) {
                        // Use the Jar container's time for a jarEntry without
                        // modification time
                        createTime = cachedJarFile.lastModified();
                    }
                    // The nested Jar is read through a verifying JarInputStream into memory, and
                    // try-with-resources closes the stream. Any read failure is rethrown with the
                    // library path added.
                    try (JarInputStream jarIn = new JarInputStream(cachedJarFile.getInputStream(libraryEntry),
                            true)) {
                        MemoryJarFile jarFile = MemoryJarFile.createJarFile(jarIn, createTime);
                        classPath.add(new JarFilePath(jarFile, null));
                    } catch (IOException e) {
                        throw new IOException("Failed loading project library '" + classpathLibrary
                                + "' in Module '" + moduleName + "'", e);
                    }
                } else {
                    // Resolved against the development directory. The extension test ignores case,
                    // so "Lib.JAR" passes.
                    File classpathLibrary = new File(developmentDirectory, testPath);
                    if (!classpathLibrary.exists()) {
                        throw new IOException("Project library '" + classpathLibrary
                                + "' used in classpath is not found in classpath entry in Module '"
                                + moduleName + "'");
                    }
                    if (!classpathLibrary.isFile()) {
                        throw new IOException("Project library '" + classpathLibrary
                                + "' used in classpath is not a file in classpath entry in Module '"
                                + moduleName + "'");
                    }
                    if (!classpathLibrary.getName().toLowerCase().endsWith(".jar")) {
                        throw new IOException("Project library '" + testPath
                                + "' does not have a Jar file extension, found in classpath entry in Module '"
                                + moduleName + "'");
                    }
                    try {
                        // The Jar is opened here so that a broken file fails now, named by its
                        // configured path, and is not left for later class loading.
                        IJarFile jarFile = XJarFile.getJarFile(classpathLibrary);
                        classPath.add(new JarFilePath(jarFile, null));
                        fileClassPath.add(classpathLibrary);
                    } catch (IOException e) {
                        throw new IOException("Failed loading project library '" + testPath
                                + "' in Module '" + moduleName + "'", e);
                    }
                }
                break;
            }
            case PROJECT: {
                // Here the path is another Module's name. It is checked against the known modules
                // and only recorded as a dependency, so it adds nothing to the classpath.
                if (testPath.equals(moduleName)) {
                    throw new IOException("Module project '" + testPath + "' has a dependency to itself");
                }
                if (!moduleNames.contains(testPath)) {
                    throw new IOException("Module project '" + moduleName
                            + "' has a dependency to unknown Module project name '" + testPath + "'");
                }
                dependentModuleNames.add(testPath);
                break;
            }
            case EXTERNAL_DIRECTORY: {
                // In the Jar case the base folder is the Jar's parent folder. When no base folder
                // exists, as for a Jar held only in memory, external entries are refused.
                if (developmentDirectory == null) {
                    throw new IOException("External directory '" + testPath
                            + "' used in classpath is not allowed for a memory based application type"
                            + ", found in classpath entry in Module '" + moduleName + "'");
                }
                File directoryFile = new File(developmentDirectory, testPath);
                if (!directoryFile.exists()) {
                    throw new IOException("External directory '" + directoryFile
                            + "' used in classpath is not found in classpath entry in Module '" + moduleName
                            + "'");
                }
                if (!directoryFile.isDirectory()) {
                    throw new IOException("External directory '" + directoryFile
                            + "' used in classpath is not a directory in classpath entry in Module '"
                            + moduleName + "'");
                }
                classPath.add(new JarFilePath(directoryFile));
                fileClassPath.add(directoryFile);
                break;
            }
            case EXTERNAL_LIBRARY: {
                if (developmentDirectory == null) {
                    throw new IOException("External library '" + testPath
                            + "' used in classpath is not allowed for a memory based application type"
                            + ", found in classpath entry in Module '" + moduleName + "'");
                }
                // The same checks as a project library, but resolved against the base folder that
                // may come from the Jar's location.
                File libraryFile = new File(developmentDirectory, testPath);
                if (!libraryFile.exists()) {
                    throw new IOException("External library '" + libraryFile
                            + "' used in classpath is not found in classpath entry in Module '" + moduleName
                            + "'");
                }
                if (!libraryFile.isFile()) {
                    throw new IOException("External library '" + libraryFile
                            + "' used in classpath is not a file in classpath entry in Module '" + moduleName
                            + "'");
                }
                if (!libraryFile.getName().toLowerCase().endsWith(".jar")) {
                    throw new IOException("External library '" + testPath
                            + "' does not have a Jar file extension, found in classpath entry in Module '"
                            + moduleName + "'");
                }
                try {
                    IJarFile jarFile = XJarFile.getJarFile(libraryFile);
                    classPath.add(new JarFilePath(jarFile, null));
                    fileClassPath.add(libraryFile);
                } catch (IOException e) {
                    throw new IOException("Failed loading external library '" + testPath + "' in Module '"
                            + moduleName + "'", e);
                }
                break;
            }
            }
        }
        // The binary folder is returned apart from the sets, which collect the extra classpath
        // entries and the Module names this one depends on.
        return binaryDirectory;
    }

    /**
     * A Module project cannot be cloned.
     *
     * @throws CloneNotSupportedException Always.
     */
    @Override
    public final ModuleProjectPropCnr clone() throws CloneNotSupportedException {
        // Every call throws, so a Module project container is never copied.
        throw new CloneNotSupportedException();
    }

    /**
     * The first call reads the SETTINGS container, locks it read-only and fills both alias maps.
     * An alias row {"base", "b"} gives aliasByProject base→b and projectByAlias b→base.
     */
    public final synchronized ModuleProjectSettings getSettings() {
        if (this.settings == null) {
            PropCnr parameters = getProp(Atom.SETTINGS, PropCnr.class);
            this.settings = new ModuleProjectSettings(parameters);
            // A Module project setting cannot be modified from running
            // application
            parameters.setPropReadOnly(true);
            if (this.settings.useAliases()) {
                ArrayList<String[]> aliases = this.settings.getAliases();
                // Both maps are sized to the number of alias rows, since each row adds one key to
                // each map.
                int capacity = aliases.size();
                this.aliasByProject = new HashMap<>(capacity);
                this.projectByAlias = new HashMap<>(capacity);
                for (String[] values : aliases) {
                    this.aliasByProject.put(values[0], values[1]);
                    this.projectByAlias.put(values[1], values[0]);
                }
            }
        }
        return this.settings;
    }

    /**
     * Returns true if this Module always requires user authentication, as
     * defined in the Module settings.
     *
     * @return True if this Module requires user authentication.
     */
    public final boolean isUserAuthenticationAlwaysRequired() {
        // Loads the settings on first use if no earlier call has loaded them.
        return getSettings().isUserAuthenticationAlwaysRequired();
    }

    @Override
    public final boolean isPropRoot() {
        return true;
    }

    @Override
    public final boolean isPropRootLoading() {
        // Checked in order: the local loading flag, then the run mode, then the parent. Outside
        // any server run mode a loaded Module never reports loading, and with no parent it reports
        // loading.
        if (this.loading) {
            return true;
        }
        if (!RunMode.isAnyServerRunMode()) {
            return false;
        }
        AppPropCnr parent = getParent(AppPropCnr.class);
        return parent == null || parent.isPropRootLoading();
    }

    @Override
    protected boolean isPropRootTreeModificationsAllowed() {
        // With no parent, tree changes are allowed.
        AppPropCnr parent = getParent(AppPropCnr.class);
        return parent == null || parent.isPropRootTreeModificationsAllowed();
    }

    @Override
    public final boolean isPropReferenceTreeValid() {
        // With no parent the reference tree is reported invalid. This is the opposite default to
        // the two checks above.
        PropCnr parent = getParent();
        return parent != null && parent.isPropReferenceTreeValid();
    }

    @Override
    public final PropMgr getPropRootPropMgr() {
        // The first call without a manager caches the server shell's manager, and every later call
        // returns that one.
        if (this.propMgr == null) {
            this.propMgr = ServerShell.getInstance().getPropertyManager();
        }
        return this.propMgr;
    }

    @Override
    public final String getRootName(GProp<?> requester) {
        // A Module named "core" yields "core:".
        return getPropName() + ":";
    }

    @Override
    public final ModuleProjectPropCnr getRootFromName(GProp<?> requester, String rootName) {
        // The name is compared without the trailing colon, so "core" matches this root and any
        // other name is passed to the parent app.
        if (getPropName().equals(rootName)) {
            return this;
        }
        // Ask parent AppPropCnr for other Modules
        AppPropCnr parent = getParent(AppPropCnr.class);
        return parent != null ? parent.getRootFromName(requester, rootName) : null;
    }

    /**
     * Synchronized like getSettings, so a caller sees either no map or a fully filled one. The
     * result is null until settings with aliases have been loaded.
     */
    @Override
    public final synchronized String getProjectName(GProp<?> requester, String alias) {
        // Use of aliases enabled, got alias from reference to base Module
        return this.projectByAlias != null ? this.projectByAlias.get(alias) : null;
    }

    @Override
    public final synchronized String getAliasName(GProp<?> requester, String projectName) {
        // Use of aliases enabled, will use alias in references to base Module
        return this.aliasByProject != null ? this.aliasByProject.get(projectName) : null;
    }

    @Override
    public final GProp<?> getPropFromReference(GProp<?> requester, String reference) {
        // Returns the session's virtualized property for the reference when
        // one exists, otherwise the base property
        if (getParent() != null) {
            RuntimeApp runtimeApp = RuntimeApp.getSessionInstance();
            if (runtimeApp != null) {
                GProp<?> virtualProp = runtimeApp.getVirtualizedPropFromReference(reference);
                if (virtualProp != null) {
                    return virtualProp;
                }
            }
        }
        return getBasePropFromReference(requester, reference);
    }

    /**
     * Resolves through the superclass, skipping session virtualization, for callers in this
     * package.
     */
    final GProp<?> getBasePropFromReference(GProp<?> requester, String reference) {
        return super.getPropFromReference(requester, reference);
    }

    public final void assignClassLoader(JarClassLoader classLoader) {
        // A loader can be assigned only once, and a second call throws even when it passes the
        // same loader. Assigning null leaves the slot open for a later call.
        if (this.classLoader != null) {
            throw new IllegalStateException("Class loader already created");
        }
        this.classLoader = classLoader;
    }

    @Override
    public final ClassLoader getModuleClassLoader() {
        // Null until assignClassLoader has been called.
        return this.classLoader;
    }

    /**
     * Returns all possible Java language codes defined in application
     * components.
     * <p>
     * The default Locale language code cannot be assumed to exist, this
     * language must be added in this check if treating the default Java Locale
     * as a supported language without a {@link TextTable}.
     *
     * @return Possible Java language codes defined in application components.
     */
    public final List<String> getPossibleLanguages() {
        // After the first call the cached list is returned, even if the text tables have changed
        // since.
        if (this.possibleLanguages != null) {
            return this.possibleLanguages;
        }

        ArrayList<String> languageCodes = new ArrayList<>();

        // Collects every TextTable under the text module's folder. Null codes are skipped, and the
        // contains check keeps each code once.
        PropCnr textSpace = getProp(BaseModules.TEXT.getModuleDirectory(), PropCnr.class);
        for (TextTable textTable : textSpace.getAllProps(TextTable.class)) {
            String textLanguage = textTable.getLanguageCode();
            if (textLanguage != null && !languageCodes.contains(textLanguage)) {
                languageCodes.add(textLanguage);
            }
        }

        // Collator order, so ["sv", "en", "de"] becomes ["de", "en", "sv"].
        languageCodes.sort(Utilities.COLLATOR);

        return this.possibleLanguages = Collections.unmodifiableList(languageCodes);
    }

    /**
     * Returns push notification properties in a Module.
     *
     * @return Push notification properties in a Module.
     */
    public PushProps getPushProps() {
        // Looked up by its fixed atom among this Module's properties.
        return getProp(PushProps.ATOM, PushProps.class);
    }

    /**
     * Returns PWA (Progressive Web App) properties in a Module.
     *
     * @return PWA (Progressive Web App) properties in a Module.
     */
    public PWAProps getPWAProps() {
        // Looked up by its fixed atom among this Module's properties.
        return getProp(PWAProps.ATOM, PWAProps.class);
    }

    @Override
    protected void onReferenceEvent(ResolveReferencesEvent event) {
        // The event is re-sourced to this container before the superclass handles it, so handlers
        // see this Module as the source.
        super.onReferenceEvent(event.newSource(this));
    }
}
