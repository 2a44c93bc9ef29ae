/*
 * Loads a module project from an Eclipse project directory into one tree of property containers.
 * The name from the `.project` file is validated, and a module subfolder must exist. The project
 * settings and the optional push and PWA files are then attached to a new project container. Next,
 * each base module and each plug-in listed in the settings gets its own subfolder walked
 * recursively. Folders and unparsed files are added to the tree right away, while files to be
 * parsed are queued as jobs in a shared list. All queued jobs run on the loader's executor, and
 * the project is marked loaded only after that, so each job attaches its result into a container
 * that already exists.
 */
package com.galvedor.server.devel;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.PWAProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PushProps;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.app.HotDeploy;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.xml.sax.SAXException;

/**
 * Development helper class for loading IIZI Module projects.
 */
public class ModuleProject {
	public static final String MODULE_DIRECTORY_NAME = "iiziModule";
	public static final String MODULE_PROJECT_FILE_NAME = ".iiziModuleProject";
	/**
	 * Accepted classes for folder setting files; because `PropCnr` itself is listed, a loaded
	 * setting file of any container type is attached.
	 */
	private static final Class<PropCnr>[] propCnrClasses = new Class[]{ PropCnr.class };

	/**
	 * Loads an IIZI Module project from its Eclipse project directory.
	 * The project name is taken from the Eclipse project file {@code .project}.
	 * The properties of the base modules and of the plug-ins listed in the project settings
	 * are loaded from the module directory.
	 * 
	 * @param loader the application loader used to load the files
	 * @param file the Eclipse project directory
	 * @param deploy a hot deploy object to use for watching modules (optional)
	 * @param verbose set to {@code true} to log information on the loading
	 * @return the loaded module project
	 * @throws IOException if some I/O error occurred
	 * @throws PropException if parsing some setting had a problem
	 */
	public static ModuleProjectPropCnr loadModuleProject(final IAppLoader loader, final File file, final HotDeploy deploy, final boolean verbose) throws IOException, PropException {
		// Start time for the elapsed milliseconds reported in the final verbose log.
		final long started = System.currentTimeMillis();
		// The directory name is only a default; the name read from `.project` replaces it.
		String projectName = file.getName();
		
		final File projectFolder = file.getCanonicalFile();
		final File projectFile = new File(projectFolder, ".project");
		try {
			// Takes the text of the first `name` element in document order. If there is no such
			// element, `item(0)` yields null and the resulting NullPointerException is reported
			// below as an IOException naming the file.
			final String embeddedProjectName = XMLUtilities.loadXMLDocument(projectFile).getElementsByTagName("name").item(0).getTextContent();
			if (!embeddedProjectName.equals(projectName)) {
				projectName = embeddedProjectName;
			}
		} catch (final NullPointerException e) {
			throw new IOException("Failed parsing Eclipse project file '" + projectFile.getAbsolutePath() + "'", e);
		} catch (final SAXException e) {
			throw new IOException("Failed loading '" + projectFile.getAbsolutePath() + "'", e);
		}
		if (verbose) {
			ILog.INFO(ModuleProject.class, "Loading IIZI Module project '" + projectName + "' from " + projectFolder.getPath());
		}
		// `validateName` returns null for an acceptable name, otherwise a description that is
		// appended after "name" in the message.
		String problem = Atom.validateName(projectName);
		if (problem != null) {
			throw new IOException("Failed loading project '" + projectFolder.getPath() + "', name " + problem);
		}
		
		final File moduleFolder = new File(projectFolder, MODULE_DIRECTORY_NAME);
		if (!moduleFolder.isDirectory()) {
			throw new FileNotFoundException("Module directory '" + moduleFolder.getPath() + "' does not exist");
		}

		final PropCnr moduleProjectSettings = loader.loadFile(new File(projectFolder, MODULE_PROJECT_FILE_NAME));
		// The settings container is renamed to the settings atom before it is attached to the
		// project.
		moduleProjectSettings.renameProp(Atom.SETTINGS);

		final ModuleProjectPropCnr project = new ModuleProjectPropCnr(Atom.get(projectName), projectFolder, loader.getPropertyManager());
		project.addProp(moduleProjectSettings);
		project.getSettings();
		
		// The optional push file must load as a `PushProps` or loading fails with a PropException.
		// It is renamed to the push atom and made read-only before being attached; the PWA file
		// below follows the same steps.
		final File pushEntryFile = new File(projectFolder, ".iiziPush");
		if (pushEntryFile.isFile()) {
			final PropCnr pushProps = loader.loadFile(pushEntryFile);
			if (!(pushProps instanceof PushProps)) {
				throw new PropException(pushProps, "File \"" + pushEntryFile + "\" is not a " + PushProps.class.getName() + " instance but " + pushProps.getClass().getName());
			}
			pushProps.renameProp(PushProps.ATOM);
			pushProps.setPropReadOnly(true);
			project.addProp(pushProps);
		}
		final File pwaEntryFile = new File(projectFolder, ".iiziPWA");
		if (pwaEntryFile.isFile()) {
			final PropCnr pwaProps = loader.loadFile(pwaEntryFile);
			if (!(pwaProps instanceof PWAProps)) {
				throw new PropException(pwaProps, "File \"" + pwaEntryFile + "\" is not a " + PWAProps.class.getName() + " instance but " + pwaProps.getClass().getName());
			}
			pwaProps.renameProp(PWAProps.ATOM);
			pwaProps.setPropReadOnly(true);
			project.addProp(pwaProps);
		}
		
		// Hot deploy watches the project folder, which holds the settings files, and the module
		// folder; subfolders and files are registered during the walk.
		if (deploy != null) {
			deploy.addDirectory(projectFolder);
			deploy.addDirectory(moduleFolder);
		}
		
		// Base modules come first, then the plug-ins named by the plugins setting, which defaults
		// to an empty string when absent. Each entry in this list needs its own subfolder, or
		// loading fails.
		final ArrayList<IPluginDescriptor> moduleList = new ArrayList<>(BaseModules.getBaseModulesList());
		final List<IPluginDescriptor> plugins = loader.loadPlugins(moduleProjectSettings.getString(Atom.PLUGINS, ""));
		moduleList.addAll(plugins);
		
		final ExecutorService executor = loader.getExecutorService();
		final ArrayList<PropFileLoader> fileLoaders = new ArrayList<>();
		
		// Load the properties of each base module and plug-in
		for (final IPluginDescriptor<?> plugin : moduleList) {
			// The walk runs on this thread and only fills `fileLoaders`; no file has been parsed
			// yet when the loop ends.
			final PropCnr moduleProps = loadModulePropCnr(loader, plugin, moduleFolder, deploy, fileLoaders);
			project.addProp(moduleProps);
		}

		// Execute all pending load jobs
		try {
			// `invokeAll` blocks until every job has finished. A job that throws an exception
			// other than IOException or PropException has that exception held in its unexamined
			// future, and loading still succeeds.
			executor.invokeAll(fileLoaders);
		} catch (final InterruptedException e) {
			throw new IOException("Failed loading files, interruped", e);
		}
		
		if (verbose) {
			ILog.INFO(ModuleProject.class, "Loaded IIZI Module project '" + projectName + "' @" + (System.currentTimeMillis() - started) + "ms");
		}
		// Called only after all queued jobs have completed, so the tree is complete when marked
		// loaded.
		project.setLoaded();
		return project;
	}

	/**
	 * Resolves the plug-in's module directory under the module folder, failing if it is not a
	 * directory, and returns a container named after that directory holding the walked contents.
	 */
	private static PropCnr loadModulePropCnr(final IAppLoader loader, final IPluginDescriptor<?> plugin, final File moduleFolder, final HotDeploy deploy, ArrayList<PropFileLoader> fileLoaders) throws IOException, PropException {
		final String moduleDirectory = plugin.getModuleDirectory();
		final File pluginFolder = new File(moduleFolder, moduleDirectory);
		if (!pluginFolder.isDirectory()) {
			throw new FileNotFoundException("Directory " + pluginFolder.getAbsolutePath() + " is not found");
		}
		final PropCnr moduleProps = new PropCnr(Atom.get(moduleDirectory));
		
		loadDirectoryProps(loader, plugin, pluginFolder, deploy, moduleProps, fileLoaders);
		return moduleProps;
	}
	
	/**
	 * Recursively adds one folder's entries to `parent`. `length` is used to strip the plug-in's
	 * file extension: with extension ".form", "start.form" maps to "start".
	 */
	private static void loadDirectoryProps(final IAppLoader loader, final IPluginDescriptor<?> plugin, final File folder, final HotDeploy deploy, final PropCnr parent, final ArrayList<PropFileLoader> fileLoaders) throws PropException {
		final String extension = plugin.getModuleFileExtension();
		final int length = extension != null ? extension.length() : 0;
		// `listFiles` returns null when the folder cannot be listed; then nothing is added and
		// nothing is watched.
		File[] list = folder.listFiles();
		if (list != null) {
			if (deploy != null) {
				// The folder is registered with hot deploy together with the listing just read.
				deploy.addDirectory(folder, list);
			}
			for (final File file : list) {
				final String name = file.getName();
				// Marker files are skipped here; a folder's `.iiziFolder` is queued as that
				// folder's settings below.
				if (!(name.equals(".iiziFolder")) && !name.equals(".empty")) {
					final boolean isDirectory = file.isDirectory();
					final String fileType = isDirectory ? "Directory '" : "File '";
					String fileName = name;
					// The extension rule also applies to directories: a subdirectory whose name
					// lacks the extension is skipped with a warning.
					if (extension != null) {
						if (!name.endsWith(extension)) {
							ILog.WARNING(ModuleProject.class, fileType + file.getPath() + "' is not loaded, name does have the extension '" + extension + "'");
							continue;
						}
						fileName = name.substring(0, name.length() - length);
					}
					String problem = Atom.validateName(fileName);
					if (problem != null) {
						ILog.WARNING(ModuleProject.class, fileType + file.getPath() + "' is not loaded, name " + problem);
					} else {
						final Atom mapping = Atom.get(fileName);
						
						if (isDirectory) {
							// The folder container is added before recursing, so the whole subtree
							// lands under it, and its setting file is attached to it under the
							// settings atom.
							final FolderURIPropCnr sub = new FolderURIPropCnr(mapping, file.toURI());
							parent.addProp(sub);
							final File settingFile = new File(file, ".iiziFolder");
							if (settingFile.isFile()) {
								fileLoaders.add(new PropFileLoader(loader, sub, settingFile, propCnrClasses, Atom.SETTINGS));
							}
							loadDirectoryProps(loader, plugin, file, deploy, sub, fileLoaders);
						} else {
							// Without property classes, the file is added by reference and not
							// parsed. With them, a job later parses it and attaches it to `parent`
							// under the file's name without its extension.
							final Class<? extends PropCnr>[] classes = plugin.getPropertyClasses();
							if (classes == null) {
								parent.addProp(new FileURIPropCnr(mapping, file));
							} else {
								fileLoaders.add(new PropFileLoader(loader, parent, file, classes, mapping));
							}
							if (deploy != null) {
								deploy.addFile(file);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Job that loads one file, checks the result against the accepted classes, and attaches it
	 * under `atom` to `parentCnr`; several jobs may attach to the same parent from executor
	 * threads.
	 */
	private static class PropFileLoader implements Callable<Void> {
		private final IAppLoader loader;
		private final Class<? extends PropCnr>[] propClasses;
		private final PropCnr parentCnr;
		private final File file;
		private final Atom atom;
	
		private PropFileLoader(final IAppLoader loader, final PropCnr parentCnr, final File file, final Class<? extends PropCnr>[] propClasses, final Atom atom) {
			this.loader = loader;
			this.parentCnr = parentCnr;
			this.file = file;
			this.propClasses = propClasses;
			this.atom = atom;
		}
		
		public Void loadAndAttach() throws Exception {
			try {
				final PropCnr propCnr = loader.loadFile(file);
				for (final Class clazz : propClasses) {
					// The first accepted class decides the outcome; `PropCnr.class` accepts any
					// loaded container without an instance check.
					if ((clazz == PropCnr.class) || clazz.isInstance(propCnr)) {
						propCnr.renameProp(atom);
						parentCnr.addProp(propCnr);
						return null;
					}
				}
				// Joins the accepted class names with " or " for the warning, for example "A or
				// B".
				String classes = "";
				for (final Class clazz : propClasses) {
					if (!classes.isEmpty()) {
						classes += " or ";
					}
					classes += clazz.getName();
				}
				ILog.WARNING(ModuleProject.class, "File '" + file.getPath() + "' is not loaded, property class is " + propCnr.getClass().getName() + " but should have been " + classes);
			} catch (final IOException | PropException e) {
				ILog.WARNING(ModuleProject.class, "File '" + file.getPath() + "' is not loaded", e);
			}
			return null;
		}
	
		@Override
		public Void call() throws Exception {
			return loadAndAttach();
		}
	}
}
