package com.galvedor.server.app;

import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.util.IJarFile;
import com.galvedor.util.JarClassLoader;
import com.galvedor.util.JarFilePath;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The <code>ClassLoader</code> implementor which loads the application's classes and its module dependencies.
 */
final class AppModuleClassLoader extends JarClassLoader
{
	/**
	 * The <code>ClassLoader</code>s of the module projects, index-matched with the application's module projects.
	 */
	private final ClassLoader[] loaders;

	/**
	 * Instantiate a loader for the application and its modules. This loader is the parent of all module loaders.
	 *
	 * @param factory
	 * {@link AppFactory} owning the application's elements.
	 * @param parent
	 * The parent <code>ClassLoader</code>.
	 * @param jarFiles
	 * Set that receives the jar files used by the application and its modules.
	 *
	 * @throws IOException
	 * If loading fails.
	 */
	AppModuleClassLoader (AppFactory factory, ClassLoader parent, Set<File> jarFiles) throws IOException
	{
		super(parent);

		// loaders keeps the order of the module projects, so loaders[i] belongs to
		// moduleProjects[i].
		ModuleProjectPropCnr[] moduleProjects = factory.getModuleProjects();
		int                    len            = moduleProjects.length;
		loaders = new ClassLoader[len];

		String[]                 propNames     = new String[len]; // Property names of each module project
		Set<String>              moduleNames   = new HashSet<String>(); // The set of module names
		JarFilePath[]            moduleUrls    = new JarFilePath[len]; // Class path of each module project
		Map<String, JarFilePath> moduleUrlsMap = new HashMap<String, JarFilePath>();
		Set<JarFilePath>         relatedUrls   = new LinkedHashSet<JarFilePath>(); // Additional class path entries including the app's JAR
		Set<String>[]            modDeps       = new Set[len]; // Names of the modules each module project depends on
		IJarFile                 jarFile       = factory.getJarFile();

		// When present, the application's jar goes into relatedUrls first, and the LinkedHashSet
		// keeps it ahead of entries the module projects add.
		if (jarFile != null)
		{
			relatedUrls.add(new JarFilePath(jarFile, null));
			jarFiles.add(jarFile.getJarFile());
		}

		// Names first so they can be looked up when analyzing dependencies
		for (int index = 0; index < len; ++index)
		{
			ModuleProjectPropCnr moduleProject = moduleProjects[index];
			String               moduleName    = moduleProject.getPropName();

			moduleNames.add(propNames[index] = moduleName);
		}

		Closeable onFailCloseable = null; // Module loader to close on failure
		try
		{
			for (int index = 0; index < len; ++index)
			{
				ModuleProjectPropCnr moduleProject = moduleProjects[index];

				modDeps[index]                                                        = new LinkedHashSet<String>(len);
				// Each call may add entries to relatedUrls and jarFiles and fills modDeps[index]
				// with the names of the modules it depends on, checked against moduleNames.
				JarFilePath moduleUrl                                                 = moduleProject.getClassPathInfo(jarFile, moduleNames, relatedUrls, jarFiles, modDeps[index]);
				moduleUrlsMap.put(propNames[index], moduleUrls[index] = moduleUrl);
			}

			// All module class paths are added to this loader
			for (JarFilePath moduleUrl : moduleUrls)
				add(moduleUrl);

			// Create a loader per module with this loader as parent, adding the class paths of its dependencies
			for (int index = 0; index < len; ++index)
			{
				ModuleProjectPropCnr moduleProject = moduleProjects[index];

				// Each module loader delegates to this loader and also sees its own class path
				// plus those of its dependencies, in modDeps order.
				JarClassLoader indyLoader = new JarClassLoader(this, moduleUrls[index]);
				loaders[index]            = indyLoader;
				onFailCloseable             = indyLoader;

				Set<String> dependencies = modDeps[index];
				for (String dependency : dependencies)
				{
					JarFilePath dependencyUrl = moduleUrlsMap.get(dependency);
					assert dependencyUrl != null : "Dependency module '" + dependency + "' URL not found";
					indyLoader.add(dependencyUrl);
				}

				indyLoader.initialize();
				moduleProject.assignClassLoader(indyLoader);
			}
			onFailCloseable = null;

			initialize();
		}
		catch (IOException ex)
		{
			// Only the module loader created last is closed here; close() below covers every
			// loader already stored in loaders, and slots never filled stay null and are skipped.
			if (onFailCloseable != null)
				onFailCloseable.close();

			try
			{
				close();
			}
			catch (IOException ex2)
			{
				ex.addSuppressed(ex2);
			}

			throw new IOException("Failed loading application ID '" + factory.getAppID() + "'", ex);
		}
	}

	@Override
	public final void close () throws IOException
	{
		IOException ioException = null;
		try
		{
			super.close();
		}
		catch (IOException ex)
		{
			ioException = ex;
		}

		// Every module loader is closed even when an earlier close fails; the first IOException is
		// thrown, later ones attached as suppressed.
		for (ClassLoader loader : loaders)
		{
			if (loader instanceof Closeable)
			{
				try
				{
					((Closeable)loader).close();
				}
				catch (IOException ex)
				{
					if (ioException == null)
						ioException = ex;
					else ioException.addSuppressed(ex);
				}
			}
		}

		if (ioException != null)
			throw ioException;
	}
}
