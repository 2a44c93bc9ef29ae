package com.galvedor.app.builder;

import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.SystemConfig;
import com.galvedor.XMLUtilities;
import com.galvedor.app.CancelException;
import com.galvedor.license.IAppBuilderLicenseSystem;
import com.galvedor.license.ILicenseCallback;
import com.galvedor.license.LicenseSystem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClasspathEntry;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.app.prop.ServerAppDistributionProps;
import com.galvedor.server.devel.ModuleProject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.TransformerException;

/**
 * The Application Distributor creates a binary distribution (Jar file) of plain
 * Module projects.
 */
public class ApplicationDistributor
		implements IAppLoader, Serializable
{
	private static final long serialVersionUID = 6401495405578254211L;

	public static final String FILENAME = ".iiziApp";

	public static final String CREATED_BY;

	static {

		CREATED_BY = SystemConfig.VERSION + "." + SystemConfig.BUILD + " (com.iizigo)";
	}

	private final boolean verbose;

	private final ExecutorService executorService;

	private final ArrayList<IOperation> operations = new ArrayList<IOperation>();

	/**
	 * The distribution properties
	 */
	protected ServerAppDistributionProps dist;

	/**
	 * The application property container
	 */
	protected AppPropCnr appCnr = new AppPropCnr(Atom.APPS);

	/**
	 * The Module projects
	 */
	protected ModuleProjectPropCnr[] modules;

	/**
	 * The property factory to use
	 */
	protected final PropFactory propFactory;

	/**
	 * The property manager
	 */
	private final PropMgr propertyManager;

	private final PluginLoader pluginLoader;

	private IAppBuilderLicenseSystem licenseSystem;

	/**
	 * Creates a new application distributor.
	 * 
	 * @param propMgr
	 *                        the property manager to use
	 * @param pluginloader
	 * @param executorService
	 */
	public ApplicationDistributor(PropFactory propFactory, PropMgr propMgr, PluginLoader pluginloader, ExecutorService executorService, boolean verbose)
	{
		propertyManager = propMgr;
		this.propFactory = propFactory;
		pluginLoader = pluginloader;
		this.executorService = executorService;
		this.verbose = verbose;

		// The environment properties are set before the property manager is assigned.
		this.appCnr.initialize(null, new EnvProps(Atom.ENV));
		this.appCnr.initialize(propertyManager);
	}

	public String initializeLicenseSystem()
	{
		return initializeLicenseSystem(null);
	}

	/**
	 * Initializes the licensing of the Application Distributor.
	 * 
	 * @param callback
	 * @return an error message when something goes wrong, otherwise (successfull)
	 *                 {@code null}
	 */
	public String initializeLicenseSystem(ILicenseCallback callback)
	{
		if (callback == null) {
			// The default callback ends the JVM with status 9 when the license system demands a
			// shutdown.
			callback = reason -> {
				ILog.log(1, "<License System>",
						"The license system must shut down the iiziApp Distribution product, reason: " + reason);
				System.exit(9);
			};
		}

		String msg = null;
		// Only the first successful caller installs the license system. Once it is set, later
		// calls return null without touching the callback.
		if (licenseSystem == null) {
			synchronized (this) {
				if (licenseSystem == null) {
					ServerShell.updateWebServerRoot(null);
					LicenseSystem licenseSystem2 = LicenseSystem.getInstance();
					try {
						licenseSystem2.prepare(this);
						licenseSystem = licenseSystem2.getInstanceImplementation(licenseSystem2,
								IAppBuilderLicenseSystem.class);
						licenseSystem.assignCallback(callback);
					} catch (ClassNotFoundException x) {
						msg = "Failed loading license system, the IIZI Application Distributor product cannot start: the license implementation \"" + x.getMessage() + "\" is not found";
					} catch (Throwable t) {
						msg = "Failed loading license system, the IIZI Application Distributor product cannot start: " + t;
					}
				}
			}
		}

		// Guarantees a non-null message whenever no license system is present, even if no
		// exception was caught.
		if (licenseSystem == null && msg == null) {
			msg = "Failed loading license system, the IIZI Application Distributor product cannot start";
		}

		if (msg != null)
			ILog.SEVERE(getClass(), msg);

		return msg;
	}

	/**
	 * Disposes this application.
	 */
	public void dispose()
	{
		try {
			appCnr.removeAllProps();
		} catch (PropException e) {
			// Removing all properties is not expected to fail, so a failure is treated as an
			// internal error.
			throw new InternalError("Shouldn't be", e);
		}
		appCnr.dispose();
		// After dispose, every method that uses appCnr fails.
		appCnr = null;

		final IAppBuilderLicenseSystem lsys = licenseSystem;
		if (lsys != null) {
			lsys.dispose();
		}
	}

	/**
	 * Returns the property manager.
	 * 
	 * @return the property manager
	 */
	@Override
	public PropMgr getPropertyManager()
	{
		return propertyManager;
	}

	/**
	 * Loads the distribution definition.
	 * 
	 * @param directory
	 *                      the directory to get the definitions from
	 * @exception IOException
	 *                                if something goes wrong with the files
	 * @exception PropException
	 *                                if something goes wrong with the file content
	 */
	public void loadApplicationDefinition(File directory) throws IOException, PropException, CancelException
	{
		final long t0 = System.nanoTime();

		// Must run first: getDestinationJar and all later steps read dist.
		dist = loadFile(new JavaFile(new File(directory, FILENAME)), ServerAppDistributionProps.class, null);

		final File destDir;
		{
			File dest = getDestinationJar(directory);
			if (dest == null) {
				throw new IOException("Destination Jar is undefined");
			}

			// The destination is checked before any Module is loaded, so a bad path fails fast.
			destDir = dest.getParentFile();
			if (destDir == null || !destDir.isDirectory()) {
				throw new IOException("Destination directory for Jar file name '" + dest.getPath() + "' does not exist");
			}
		}

		if (verbose)
			System.out.println(" - Loading Module project '" + directory.getName() + "' from '" + directory.getPath() + "'");

		//Load the one project we are building...
		loadModule(new JavaDirectory(directory));

		//Load the other Modules to add... 
		for (String others : dist.getOtherModules()) {
			others = others.trim();
			// Other Modules are looked up as siblings of the project directory, by trimmed name.
			final File f = new File(directory.getParentFile(), others);
			if (verbose)
				System.out.println(" - Loading other Module project '" + others + "' from '" + f.getPath() + "'");
			if (!f.isDirectory())
				throw new FileNotFoundException("Module project '" + others + "' is not found in '" + f.getPath() + "'");

			loadModule(new JavaDirectory(f));
		}

		// Taken after all loads, so the array also holds the other Modules.
		modules = appCnr.getModuleProjects();

		if (verbose) {
			String sProjs = "";
			for (ModuleProjectPropCnr m : modules) {
				if (!sProjs.isEmpty()) {
					sProjs += ", ";
				}
				sProjs += m.getPropName();
			}
			// Nanoseconds are truncated to milliseconds, then shown as seconds, e.g. 1234567890 ns
			// gives 1.234s.
			System.out.println(" - Completed loading required Module project" + (modules.length > 1 ? "s" : "") + " " + sProjs + ": @" + ((System.nanoTime() - t0) / 1000000) / 1000.0 + "s");
		}
	}

	public File getDestinationJar(File srcDir)
	{
		final String destFileName = dist.getDestinationJar();
		try {
			// A relative name is resolved against the absolute source directory, while an absolute
			// name is used as given. A null or empty name gives null.
			return destFileName == null || destFileName.isEmpty() ? null : srcDir.getAbsoluteFile().toPath().resolve(destFileName).toFile();
		} catch (InvalidPathException x) {
			// An unparsable name is logged and reported as undefined (null).
			ILog.SEVERE(getClass(), "Destination Jar \"" + destFileName + "\": " + x.getMessage());
			return null;
		}
	}

	/**
	 * Resolves all references. The <code>warnings</code> and <code>errors</code>
	 * lists do not have to be empty; only appending occurs.
	 * 
	 * @param warnings
	 *                     the warning list
	 * @param errors
	 *                     the error list
	 */
	public void resolveReferences(List<String> warnings, List<String> errors)
	{
		appCnr.resolveReferences(false);
		ArrayList<PropErrorItemOrigin> errlog = new ArrayList<PropErrorItemOrigin>();
		appCnr.getErroredPropItems(errlog, true);
		for (PropErrorItemOrigin pei : errlog) {
			final String msg = pei.property.getReferencePropName() + "\t" + pei.errorItem.getMessage();
			// Severity 2 is an error and 1 a warning. Any other severity is not reported.
			switch (pei.errorItem.getSeverity()) {
				case 2:
					errors.add(msg);
					break;
				case 1:
					warnings.add(msg);
					break;
			}
		}
	}

	/**
	 * Returns a message for the first PROJECT dependency not loaded into appCnr, or null when
	 * every one resolves.
	 */
	public String verifyModules()
	{
		for (ModuleProjectPropCnr modProj : modules) {
			for (ClasspathEntry cpe : modProj.getSettings().getClasspathEntries()) {
				if (cpe.type == ClasspathEntry.Type.PROJECT) {
					if (appCnr.getProp(cpe.path, ModuleProjectPropCnr.class) == null) {
						return "Classpath dependency in project '" + modProj.getPropName() + "' to project '" + cpe.path + "' is not resolved: add the project '" + cpe.path + "' to the Modules to include when building the distribution";
					}
				}
			}
		}

		return null;
	}

	/**
	 * Read-only is lifted on each container while children are removed, then set to true on
	 * return, whatever the prior state was.
	 */
	private static void stripProps(PropCnr props)
	{
		props.setPropReadOnly(false);
		for (GProp child : props.getProps()) {
			if (child instanceof FileURIPropCnr) {
				FileURIPropCnr file = (FileURIPropCnr) child;
				file.setPropReadOnly(false);
				for (GProp childProp : file.getProps()) {
					System.err.println("Removing property in assets: " + childProp);
					childProp.setPropReadOnly(false);
					file.removeProp2(childProp);
				}
				file.setPropReadOnly(true);
			} else if (child instanceof FolderURIPropCnr) {
				stripProps((FolderURIPropCnr) child);
			} else {
				System.err.println("Removing property in assets: " + child);
				child.setPropReadOnly(false);
				props.removeProp2(child);
			}
		}
		props.setPropReadOnly(true);
	}

	/**
	 * Creates the operations for the resources in the Modules: copy operations of
	 * files and empty folders.
	 * 
	 * @param pgm
	 *                    progress monitor
	 * @return the number of operations
	 * @exception IOException
	 *                                if something goes wrong with the files
	 */
	public int createResourceOperations(Object pgm) throws IOException, CancelException
	{
		//The relative locations in the Jar for external library/directories
		final LinkedHashMap<File, String> externals = new LinkedHashMap<File, String>();

		//Create the project resources:
		for (ModuleProjectPropCnr modProj : modules) {
			final String modName = modProj.getPropName();

			//Add the project directory
			addOperation(new DirectoryOperation(modName));

			//Add assets:
			PropCnr assets = modProj.getProp("assets", PropCnr.class);
			if (assets == null)
				throw new FileNotFoundException("Assets folder not found for Module '" + modProj.getPropName() + "'");
			addFolderOperations(assets, modName);

			// Runs after addFolderOperations has captured the file locations. It empties the asset
			// tree of all properties except folders and files, so none of them are serialized into
			// iiziApp.xml.
			stripProps(assets);

			//Add classpath:
			addClasspathOperations(modProj, externals, pgm);
		}

		//Add external libraries/directories
		if (!externals.isEmpty()) {
			// The $ext directory entry precedes every external entry.
			addOperation(new DirectoryOperation("$ext"));
			for (Map.Entry<File, String> en : externals.entrySet()) {
				final File ext = en.getKey();
				if (ext.isDirectory()) {
					//Directories
					DirectoryOperation dirOp = new DirectoryOperation(new JavaDirectory(ext), en.getValue());
					addOperation(dirOp);
					dirOp.addContentOperations(this, pgm);
				} else {
					//Standard libraries
					addOperation(new FileOperation(new JavaFile(ext), en.getValue()));
				}
			}
		}

		return operations.size();
	}

	private void addFolderOperations(PropCnr parentProp, String relativeTo) throws IOException, CancelException
	{
		final String rPath;
		final String fName = parentProp.getPropName();
		if (relativeTo != null) {
			// For example, relativeTo "mod" and folder "assets" give "mod/assets".
			rPath = relativeTo + "/" + fName;
		} else {
			rPath = fName;
		}

		//Create a directory
		addOperation(new DirectoryOperation(rPath));

		// The folder's own directory entry is added first, then its subfolders, then its files.
		for (FolderURIPropCnr f : parentProp.getProps(FolderURIPropCnr.class)) {
			addFolderOperations(f, rPath);
		}

		try {
			for (FileURIPropCnr res : parentProp.getProps(FileURIPropCnr.class)) {
				// Resources must be addressable as file URIs. A malformed URI is reported as an
				// IOException.
				addOperation(new FileOperation(new JavaFile(new File(res.getURL().toURI())), rPath + "/" + res.getPropName()));
			}
		} catch (URISyntaxException x) {
			throw new IOException("Resource error", x);
		}
	}

	/**
	 * Creates the operations for the classpath entries: copy operations of files
	 * and empty folders. Also updates the Module projects with the changed
	 * classpath.
	 * <p>
	 * This method changes the project properties.
	 * 
	 * @param progressMonitor
	 *                    the monitor to use
	 * @param externals
	 *                    list of external files mapping the name to use to the one
	 *                    it uses
	 * @exception IOException
	 *                                if something goes wrong with the files
	 */
	private void addClasspathOperations(ModuleProjectPropCnr modProj, LinkedHashMap<File, String> externals, Object progressMonitor) throws IOException, CancelException
	{
		final ModuleProjectSettings modProps = modProj.getSettings();
		final ArrayList<ClasspathEntry> updCpe = new ArrayList<ClasspathEntry>();

		final boolean fIncExt = dist.doIncludeExternals();
		final boolean fIncSrc = dist.doIncludeAppSource();
		// A project directory or library listed more than once is copied once and kept once in the
		// classpath.
		final HashSet<String> used = new HashSet<String>();

		// Directory entries already created under this Module's classpath folder. A Jar must not
		// contain the same entry twice.
		final HashSet<String> dirs = new HashSet<String>();
		final String classpathFile = modProj.getPropName() + "/" + "classpath";

		//Create the classpath folder
		addOperation(new DirectoryOperation(classpathFile));
		dirs.add(classpathFile);

		for (ClasspathEntry cpe : modProps.getClasspathEntries()) {
			final String cFile = cpe.path;

			switch (cpe.type) {
				//---------------------- Module specific classpath ----------------------
				case PROJECT_DIRECTORY:
				case PROJECT_LIBRARY:
					if (used.add(cFile)) {
						final File toAdd = new File(modProj.getDevelopmentDirectory(), cFile);
						IOperation op;
						String cp = classpathFile + "/" + cFile;
						if (cpe.type == ClasspathEntry.Type.PROJECT_DIRECTORY) {
							//Project directories
							if (!toAdd.isDirectory())
								throw new FileNotFoundException("Classpath entry with project directory '" + cFile + "' is not found in Module '" + modProj.getPropName() + "'");

							//Create parent folders for the project directory
							addParentOperations(cFile, classpathFile, dirs);

							// An empty path means the project directory itself, which maps onto
							// the classpath folder. For "" addParentOperations adds nothing.
							cp = cFile.isEmpty() ? classpathFile : cp;
							op = new DirectoryOperation(new JavaDirectory(toAdd), cp);
						} else {
							//Libraries
							if (!toAdd.isFile())
								throw new FileNotFoundException("Classpath entry with project library '" + cFile + "' is not found in Module '" + modProj.getPropName() + "'");

							//Create parent folders for the libraries
							addParentOperations(cFile, classpathFile, dirs);

							op = new FileOperation(new JavaFile(toAdd), cp);
						}
						addOperation(op);
						if (op instanceof DirectoryOperation) {
							((DirectoryOperation) op).addContentOperations(this, progressMonitor);
						}
						updCpe.add(cpe);
					}
					break;

				//----------------------- Source directories (not always added) ----------------------
				case SOURCE_DIRECTORY:
					// Source directories are copied only when requested and are never kept in the
					// rewritten classpath.
					if (fIncSrc) {
						final File toAdd = new File(modProj.getDevelopmentDirectory(), cFile);
						if (!toAdd.isDirectory())
							throw new FileNotFoundException("Classpath entry with source directory '" + cFile + "' is not found in Module '" + modProj.getPropName() + "'");
						final String cp = cFile.isEmpty() ? classpathFile : classpathFile + "/" + cFile;
						DirectoryOperation op = new DirectoryOperation(new JavaDirectory(toAdd), cp);
						addOperation(op);
						op.addContentOperations(this, progressMonitor);
					}
					break;

				//--------------------- Projects are kept as they are -------------
				case PROJECT:
					updCpe.add(cpe);
					break;

				//---------------------- Containers are kept as they are ----------------
				case CONTAINER:
					updCpe.add(cpe);
					break;

				//---------------------- External libraries and directories ($ext folder when included) -------
				case EXTERNAL_LIBRARY:
				case EXTERNAL_DIRECTORY: {
					final File toAdd = new File(cFile);
					if (cpe.type == ClasspathEntry.Type.EXTERNAL_DIRECTORY) {
						if (!toAdd.isDirectory())
							throw new FileNotFoundException("Classpath entry with external library '" + cFile + "' is not found in Module '" + modProj.getPropName() + "'");

						// When externals are included, the entry is rewritten to point inside the
						// distribution. For example, external directory /x/conf becomes a
						// PROJECT_DIRECTORY entry "$ext/conf".
						if (fIncExt) {
							String cp = "extdir";
							cp = "$ext/" + uniqueExternalName(toAdd, cp, externals);
							updCpe.add(new ClasspathEntry(ClasspathEntry.Type.PROJECT_DIRECTORY, cp));
						} else {
							//Keep the entry unchanged
							updCpe.add(cpe);
						}
					} else {
						if (!toAdd.isFile())
							throw new FileNotFoundException("Classpath entry with external library '" + cFile + "' is not found in Module '" + modProj.getPropName() + "'");

						if (fIncExt) {
							String cp = "extlib";
							cp = "$ext/" + uniqueExternalName(toAdd, cp, externals);
							updCpe.add(new ClasspathEntry(ClasspathEntry.Type.PROJECT_LIBRARY, cp));
						} else {
							//Keep the entry unchanged
							updCpe.add(cpe);
						}
					}
				}
					break;

				//---------------------- unknown class entries ---------------
				default:
					break;
			}
		}

		//Alter the project classpath
		modProps.setClasspath(updCpe);
	}

	/**
	 * Creates the folder operations for parent folders of class path entries.
	 * 
	 * @param entry
	 *                   the entry to create parent folders for
	 * @param parent
	 *                   the base location
	 * @param dirs
	 *                   the existing folders
	 */
	private void addParentOperations(String entry, String parent, HashSet<String> dirs)
	{
		// Only the parent segments are created. For example, entry "lib/ext/a.jar" with parent
		// "m/classpath" adds "m/classpath/lib" and "m/classpath/lib/ext", but not the last
		// segment.
		final String[] dir = entry.split("/");
		final int cnt = dir.length - 1;
		String crt = parent;
		for (int i = 0; i < cnt; i++) {
			crt += "/" + dir[i];
			if (dirs.add(crt)) {
				//New one
				addOperation(new DirectoryOperation(crt));
			}
		}
	}

	/**
	 * Assigns a unique name in the externals folder (root) for a new external.
	 * 
	 * @param f
	 *                         the external file or directory
	 * @param preName
	 *                         the prefix for that
	 * @param externalNames
	 *                         the current names
	 * @return the unique name
	 */
	private String uniqueExternalName(File f, String preName, LinkedHashMap<File, String> externalNames)
	{
		// An external already mapped keeps its earlier name, so Modules sharing it point at one
		// copy.
		for (File g : externalNames.keySet()) {
			if (f.equals(g)) {
				return externalNames.get(g);
			}
		}

		String name = f.getName();
		String baseName = name;
		int cnt = 0;
		// For three different files all named a.jar with prefix "extlib", the names are "a.jar",
		// then "extlib_a.jar", then "extlib_2_a.jar".
		while (externalNames.containsValue(name)) {
			//Name taken, try a prefixed one
			if (cnt++ == 0) {
				name = preName + "_" + baseName;
			} else {
				name = preName + "_" + cnt + "_" + baseName;
			}
		}

		//Not in folder, return that name
		externalNames.put(f, name);
		return name;
	}

	@Override
	public ExecutorService getExecutorService()
	{
		return executorService;
	}

	@Override
	public PropCnr loadFile(final String fileName, final InputStream in) throws IOException, PropException
	{
		try (BufferedInputStream bis = new BufferedInputStream(in)) {
			return propFactory.loadPropTree(getPropertyManager(), fileName, bis, true);
		}
	}

	@Override
	public PropCnr loadFile(final File file) throws IOException, PropException
	{
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
			return propFactory.loadPropTree(getPropertyManager(), file.getAbsolutePath(), bis, true);
		}
	}

	@Override
	public List<IPluginDescriptor<?>> loadPlugins(final String namespaces) throws IOException
	{
		if (pluginLoader != null) {
			// Plugin namespaces use the "com.iizigo." prefix in settings and are mapped to the
			// "com.galvedor." packages. There are no plugins without a loader.
			return pluginLoader.loadPlugins(namespaces.replace("com.iizigo.", "com.galvedor."));
		}
		return null;
	}

	/**
	 * Invoked to load a file
	 * 
	 * @param <PC>
	 * @param f
	 *                  the file
	 * @param clazz
	 *                  the class to accept
	 * @param pgm
	 *                  the monitor
	 * @return the property
	 * @exception IOException
	 *                                if something goes wrong with the files
	 * @exception PropException
	 *                                if the property cannot be created
	 */
	protected <PC extends PropCnr> PC loadFile(IIFile f, Class<PC> clazz, Object pgm) throws IOException, PropException
	{
		try (BufferedInputStream bis = new BufferedInputStream(f.openInputStream(pgm))) {
			final PropCnr rc = propFactory.loadPropTree(getPropertyManager(), f.getFullPath(), bis, true);
			// The file must hold the requested container type, otherwise a PropException is
			// thrown.
			if (clazz.isInstance(rc)) {
				return clazz.cast(rc);
			}
			throw new PropException(rc, "File '" + f.getFullPath() + "' contained a property of class '" + rc.getClass().getCanonicalName() + "' but '" + clazz.getCanonicalName() + "' was expected");
		}
	}

	/**
	 * Adds a copy operation.
	 * 
	 * @param cpy
	 *                the operation to add
	 */
	public void addOperation(IOperation cpy)
	{
		operations.add(cpy);
	}

	/**
	 * Adds a Module project to the modules to include in the distribution.
	 * 
	 * @param modDir
	 *                    the directory to load
	 * @exception IOException
	 *                                if something goes wrong with the files
	 * @exception PropException
	 *                                if something goes wrong with the property
	 *                                file
	 */
	protected void loadModule(IIDirectory modDir) throws IOException, PropException
	{
		final File dir = modDir.getFile(null);
		ModuleProjectPropCnr prop = ModuleProject.loadModuleProject(this, dir, null, verbose);
		//Adapt the name to the real one
		prop.renameProp(Atom.get(dir.getName()));
		appCnr.addProp(prop);

		//Allow modifications
		prop.getSettings().getMainPropCnr().setPropReadOnly(false);
		PropCnr props = prop.getPushProps();
		if (props != null) {
			props.setPropReadOnly(false);
		}
		props = prop.getPWAProps();
		if (props != null) {
			props.setPropReadOnly(false);
		}

		//Remove all properties that are not used in a distribution
		removeEditorProps(prop);
	}

	/**
	 * Removes the properties that does not apply to a distributed app. Recursively
	 * removes all properties that have an editor.
	 * <p>
	 * This method also clears all errors.
	 * 
	 * @param parent
	 *                   the parent property
	 * @exception PropException
	 *                              if something goes wrong with the property file
	 */
	private void removeEditorProps(PropCnr parent) throws PropException
	{
		// Errors are cleared while descending, so only the remaining properties reach the
		// distribution without errors.
		parent.setPropError(null);
		for (GProp p : parent.getProps()) {
			// Editor-only properties are removed with their whole subtree.
			if (p.isPropForEditor()) {
				//Remove the editor only properties, does not apply to a distributed app
				parent.removeProp(p);
			} else {
				if (p instanceof PropCnr) {
					//Recurse
					removeEditorProps((PropCnr) p);
				}
				//Clear the error
				p.setPropError(null);
			}
		}
	}

	/**
	 * Builds the distributable file.
	 * 
	 * @param pgm
	 *                    the monitor to use, can be <code>null</code>
	 * @return the generated distributable
	 * @exception IOException
	 *                                if something goes wrong when creating the
	 *                                Jar
	 */
	public File createJar(Object pgm) throws IOException
	{
		//Generate header information:
		Manifest man = new Manifest();
		Attributes atts = man.getMainAttributes();
		atts.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		atts.putValue("Created-By", CREATED_BY);

		atts.putValue("Application-Name", "iiziApp");
		atts.putValue("iiziApp-File", "iiziApp.xml");

		// Requires the Modules to be loaded.
		atts.putValue("IIZI-Plugins", collectPlugins());

		atts.putValue("Codebase", "*");
		atts.putValue("Permissions", "all-permissions");
		atts.putValue("Trusted-only", "true");

		// A sealed Jar requires all classes of a package to come from this Jar.
		if (dist.doJarSeal()) {
			atts.putValue("Sealed", "true");
		}

		String someAtts = dist.getName();
		if (someAtts != null && !someAtts.isEmpty()) {
			atts.putValue("iiziApp-Name", someAtts);
		}
		someAtts = dist.getDescription();
		if (someAtts != null && !someAtts.isEmpty()) {
			atts.putValue("iiziApp-Description", someAtts);
		}

		//Create temporary file for the Jar
		final File jarFile = File.createTempFile("iizi-dist", ".jar");
		if (verbose)
			System.out.println("\nJAR:");

		try (FileOutputStream fos = new FileOutputStream(jarFile)) {
			//jos must be released, even if something goes wrong
			JarOutputStream jos = new JarOutputStream(fos, man);

			final boolean compress = dist.doJarCompression();
			jos.setLevel(compress ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);
			// With compression on, entries are DEFLATED and no CRC is needed. With compression
			// off, entries are STORED, and ZipOutputStream requires size, compressed size and CRC
			// to be set before putNextEntry. That is why a CRC32 exists only in the uncompressed
			// case.
			CRC32 crc32 = compress ? null : new CRC32();

			//Generate and copy the "iiziApp.xml" resource
			byte[] appDef = serializeAppXml();
			JarEntry je = new JarEntry("iiziApp.xml");
			je.setSize(appDef.length);
			je.setTime(System.currentTimeMillis());

			if (crc32 == null) {
				je.setMethod(ZipOutputStream.DEFLATED);
			} else {
				//Stored method, calculate CRC32 of the data
				crc32.update(appDef);
				je.setMethod(ZipOutputStream.STORED);
				je.setCompressedSize(appDef.length);
				je.setCrc(crc32.getValue());
			}

			jos.putNextEntry(je);
			jos.write(appDef);
			// Shared by the CRC pass and the copy pass below.
			byte[] buf = new byte[8192];
			jos.closeEntry();

			if (verbose)
				System.out.println(" F - " + "iiziApp.xml" + " (" + appDef.length + ")");

			try {
				//Now, for all entries in the list of operations copy the folders/directories
				for (IOperation op : operations) {
					checkCanceled(pgm);

					if (op instanceof FileOperation) {
						//Grab parameters
						FileOperation fo = (FileOperation) op;

						// STORED entries need the CRC before the entry is opened, so each file is
						// read twice. This first pass only computes the CRC, and the second pass
						// copies the data.
						if (crc32 != null) {
							crc32.reset();
							try (BufferedInputStream is = new BufferedInputStream(fo.file.openInputStream(pgm))) {
								//Calculate CRC32
								int rd;
								while ((rd = is.read(buf)) >= 0) {
									crc32.update(buf, 0, rd);
								}
							}
						}

						//We must close the stream so that the next file can be operated on :-)
						try (BufferedInputStream is = new BufferedInputStream(fo.file.openInputStream(pgm))) {
							je = new JarEntry(fo.entryName);
							final long size = fo.file.getFileSize();
							final long time = fo.file.getLastModified();

							je.setSize(size);
							// A zero or negative time means the modification time is unknown, and
							// the entry then keeps its default time.
							if (time > 0) {
								je.setTime(time);
							}

							if (crc32 == null) {
								je.setMethod(ZipOutputStream.DEFLATED);
							} else {
								//Stored method, using the CRC32 of the data
								je.setMethod(ZipOutputStream.STORED);
								je.setCompressedSize(size);
								je.setCrc(crc32.getValue());
							}

							jos.putNextEntry(je);
							if (verbose)
								System.out.println(" F - " + fo.entryName + " (" + size + ")");

							long cnt = 0;
							try {
								//Read to end of stream and write to operation output stream
								int rd;
								while ((rd = is.read(buf)) >= 0) {
									jos.write(buf, 0, rd);
									cnt += rd;
								}
							} finally {
								jos.closeEntry();
							}

							// The entry size was declared from getFileSize before copying. A
							// different byte count means the file changed between the two reads or
							// its reported size was wrong, so the entry cannot be trusted.
							if (cnt != size) {
								throw new IOException("Different byte count written " + cnt + ", should be " + size + ", file " + fo.file.getFullPath());
							}
						}

					} else {
						DirectoryOperation dirOp = (DirectoryOperation) op;
						// The trailing slash is what marks a Zip entry as a directory.
						JarEntry entry = new JarEntry(dirOp.entryName + "/");
						jos.putNextEntry(entry);
						jos.closeEntry();
						if (verbose)
							System.out.println(" D - " + dirOp.entryName + "/");
					}

					worked(pgm, 1);
				}

				//Finish the Jar
				jos.finish();
				jos.close();
				jos = null;

			} catch (IOException x) {
				//Close/cleanup Zip
				jos.finish();
				jos.close();
				jos = null;
				throw x;
			} finally {
				// Reached with jos still set only for exceptions other than IOException. Here the
				// stream is closed quietly so the original exception propagates.
				if (jos != null) {
					try {
						jos.finish();
					} catch (Exception x) {
						//Ignore
					}
					try {
						jos.close();
					} catch (Exception x) {
						//Ignore
					}
				}
			}
		}

		return jarFile;
	}

	/**
	 * Serializes the application property tree to XML. All property errors are
	 * cleared first.
	 * 
	 * @return the serialized XML tree of the app
	 * @exception IOException
	 *            if errors remain or the XML cannot be created
	 */
	private byte[] serializeAppXml() throws IOException
	{
		// Errors are cleared so the XML holds no error state. If any remain after clearing, the
		// build stops instead of writing them.
		ArrayList<PropErrorItemOrigin> errors = new ArrayList<PropErrorItemOrigin>();
		appCnr.getErroredPropItems(errors, true);
		int cnt = errors.size();

		//Remove all errors
		for (PropErrorItemOrigin error : errors) {
			error.property.setPropError(null);
		}
		if (cnt > 0) {
			//Verify if it was successfull
			errors.clear();
			appCnr.getErroredPropItems(errors, true);
			cnt = errors.size();
			if (cnt > 0) {
				throw new IOException("Cloned property tree still contains " + cnt + " errors");
			}
		}

		//Set the Push and PWA properties read-only again
		for (ModuleProjectPropCnr mpp : appCnr.getModuleProjects()) {
			PropCnr push = mpp.getPushProps();
			if (push != null) {
				push.setPropReadOnly(true);
			}
			PropCnr pwa = mpp.getPWAProps();
			if (pwa != null) {
				pwa.setPropReadOnly(true);
			}
		}

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		try {
			XMLUtilities.saveXMLDocument(propFactory.createDocument(appCnr), xml);
		} catch (TransformerException x) {
			throw new IOException("Failed creating application XML", x);
		}

		return xml.toByteArray();
	}

	/**
	 * Collect the plugins of the Module projects.
	 * 
	 * @return the collected plugins
	 */
	private String collectPlugins()
	{
		// Duplicates across Modules collapse to one, and the output order is not defined. Entries
		// are not trimmed, so "a" and " a" count as different plugins.
		HashSet<String> plugs = new HashSet<String>();
		for (ModuleProjectPropCnr proj : modules) {
			String ids = proj.getSettings().getPlugins();
			if (ids != null) {
				plugs.addAll(List.of(ids.split(",")));
			}
		}
		//To string, mapping "com.iizigo." names to "com.galvedor."
		StringBuilder sb = new StringBuilder();
		for (String plug : plugs) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(plug.replace("com.iizigo.", "com.galvedor."));
		}
		return sb.toString();
	}

	/**
	 * Hook called before each operation in createJar. It does nothing here.
	 */
	protected void checkCanceled(Object pgm) throws CancelException
	{

	}

	/**
	 * Hook called with one unit after each operation in createJar. It does nothing here.
	 */
	protected void worked(Object pgm, int units)
	{
	}

}
