package com.galvedor.js;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.license.LicenseSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.HashMap;
import java.util.List;

/**
 * This class assists acquiring files and directories in the JavaScript files root directory.
 * The root directory is the given directory or, in absence, the "js/root" or "root" subdirectory
 * of the parent directory of the code bundle, or, if the code is loaded from a Jar file,
 * the "root" or "../root" directory of the current directory.
 */

public class JSFiles {	
	/** This plugin's ID */
	public static final String PLUGIN_ID = "com.galvedor.js";
	
	public static final String ROOT = "root";
	public static final String DOJO_ROOT = "dojo.root";
	public static final String JQUERY_FILE = "jquery.file";
	public static final String IIZI_RUN_DEVEL_ROOT = "iiziRunDevel.root";
	public static final String IIZI_RUN_CUSTOM_ROOT = "iiziRunCustom.root";
	
	/**
	 * Development mode also allows the unreleased Dojo and jQuery name files.
	 */
	private static final List<String> devRootFileNames =
			List.of(ROOT, DOJO_ROOT, "release." + DOJO_ROOT, JQUERY_FILE,
					"release." + JQUERY_FILE, IIZI_RUN_DEVEL_ROOT, IIZI_RUN_CUSTOM_ROOT);
	
	private static final List<String> rootFileNames =
			List.of(ROOT, "release." + DOJO_ROOT, "release." + JQUERY_FILE, IIZI_RUN_DEVEL_ROOT, IIZI_RUN_CUSTOM_ROOT);
	
	/**
	 * Get the list of names of root files that may exist.
	 * For development mode, include ROOT, DOJO_ROOT, JQUERY_FILE, their release variants, IIZI_RUN_DEVEL_ROOT and IIZI_RUN_CUSTOM_ROOT.
	 * Otherwise, include ROOT, the release variants, IIZI_RUN_DEVEL_ROOT and IIZI_RUN_CUSTOM_ROOT.
	 * @return the list of file names
	 */
	public static List<String> getRootFiles () {
		if (SystemConfig.isDevelopmentMode)
			// Any root file:
			return devRootFileNames;
		else
			return rootFileNames;
	}
	
	// Resolves class resource URLs to files, set by setFileLocator()
	private static IGenericFileLocator fileLocator;
	
	/**
	 * Assign file locator to resolve jar file URL to files
	 * @param fileLocator to use
	 */
	public static void setFileLocator (IGenericFileLocator fileLocator) {
		JSFiles.fileLocator = fileLocator;
	}
	
	/**
	 * Filled lazily on first use and never cleared.
	 */
	private static File rootDirectory;
	private static File dojoRootFile;
	private static File jqueryFile;
	
	// The cache used by getFile() method
	private static final HashMap<String,File> fileCache = new HashMap<>();
	
	/**
	 * Resolve the root location from the specified directory, if any, once; later calls return the cached root.
	 * @param rootFromHigherModule to test, or null
	 * @return specified rootFromHigherModule or the root found 
	 */
	public static File getRoot (File rootFromHigherModule) {
		// The first call fixes the root; arguments to later calls are ignored.
		if (rootDirectory == null) {
			File root = rootFromHigherModule;
			// An argument that is null or not an existing directory falls back to locating the
			// root from where this class was loaded.
			if (root == null || !root.isDirectory()) {
				Class<?> cl = JSFiles.class;
				String thisClassResourcePath = cl.getName().replace('.', '/') + ".class";
				URL thisClassResourceURL = cl.getClassLoader().getResource(thisClassResourcePath);
				if (thisClassResourceURL == null)
					throw new InternalError("URL to \"" + cl.getName() + "\" in bundle " + PLUGIN_ID + " is not found");

				String thisClassResourceUrl = thisClassResourceURL.toExternalForm();
				if (!thisClassResourceUrl.startsWith("jar:")) {
					// Jar URL always start with "jar:".

					try {
						// Be ready for non-standard java URL:
						IGenericFileLocator locator = fileLocator;
						File classFile = locator != null ? locator.toFileURL(thisClassResourceURL)
								: new File(thisClassResourceURL.toURI());
						// For .../X/com/galvedor/js/JSFiles.class, four parent steps reach X. In
						// development mode, or when X ends with "bin", one more step is taken.
						File bundleDirFile = classFile.getParentFile().getParentFile().getParentFile().getParentFile();
						if (SystemConfig.isDevelopmentMode || bundleDirFile.getPath().endsWith("bin"))
							bundleDirFile = bundleDirFile.getParentFile();
						File parentDirFile = bundleDirFile.getCanonicalFile();
						File parentRootDir = new File(parentDirFile, "js");
						if (parentRootDir.isDirectory())
							root = new File(parentRootDir, ROOT);
						else
							root = new File(parentDirFile, ROOT);

						if (!root.isDirectory()) {
							throw new InternalError(
									"Directory \"js/root\" or \"root\" in bundle " + PLUGIN_ID + " is not found, bundle root = "
									+ (parentRootDir.isDirectory() ? root : parentDirFile));
						}
					} catch (IllegalArgumentException | URISyntaxException | IOException | NullPointerException e) {
						throw new InternalError("URI to \"" + ROOT + "\" directory \"" + thisClassResourceURL.toExternalForm()
								+ "\" in bundle " + PLUGIN_ID + " is not found in file system: " + e.getMessage(), e);
					}
				} else {
					// For a jar, the root is looked up from the working directory: "root" first,
					// then "../root".
					root = new File(ROOT);
					if (!root.isDirectory()) {
						root = new File("../" + ROOT);
						if (!root.isDirectory())
							throw new InternalError("Directory \"" + ROOT + "\" in bundle or Jar file \"" + PLUGIN_ID 
									+ "\" is not found from current directory \"" +
									Utilities.getCanonicalFile(new File(".")).getPath()
									+ "\" or its parent");
					}
				}
			}
			
			// The license system receives the root before it is made canonical.
			LicenseSystem.assignWebServerRoot(root);
			rootDirectory = Utilities.getCanonicalFile(root);
			ILog.INFO(JSFiles.class, "JavaScript root directory is \"" + rootDirectory.getPath() + "\"");
		}
		
		return rootDirectory;
	}
	
	/**
	 * Get a file from the system property of the given name or, in absence, from the file of that name
	 * in the root directory, whose first line not starting with ";" names the file or directory.
	 * @param fileName file name relative to the root directory
	 * @return the file, or null if the iiziRun developer or custom root is not found
	 */
	public static File getFile (String fileName) {
		// The whole lookup runs under the fileCache lock. A null result is stored, but get then
		// still returns null, so the next call tries again.
		synchronized (fileCache) {
			File file = fileCache.get(fileName);
			if (file == null) {
				if (fileName.equals(ROOT)) {
					file = getRoot(null);
				} else {
					// A system property with the same name takes priority and must name an
					// existing file.
					String property = System.getProperty(fileName);
					if (property != null) {
						file = new File(property);
						if (!file.exists())
							throw new InternalError("\"" + fileName + "\" system property is not set to an existing file or directory");
					} else {
						File propertiesFile = new File(getRoot(null), fileName);
						try (BufferedReader br = new BufferedReader(new FileReader(propertiesFile))) {
							for (;;) {
								// Lines starting with ";" are skipped and the first other line is
								// used. "/x" is absolute, while "lib/x" becomes root/lib/x.
								String rootPath = br.readLine();
								if (rootPath == null)
									throw new InternalError("\"" + fileName + "\" file does not contain a file or directory name");
								else if (!rootPath.startsWith(";")) {
									File foundFile;
									if (rootPath.startsWith("/"))
										foundFile = new File(rootPath);
									else
										foundFile = new File(rootDirectory, rootPath);
									if (foundFile.exists()) {
										file = foundFile;
										break;
									}
									// This error is caught below: for the devel and custom roots
									// it is only logged in development mode and null is returned,
									// while for other names it is logged and rethrown.
									throw new InternalError("\"" + fileName + "\" file specified the file or directory \""
											+ rootPath + "\" that does not exist for root \"" + rootDirectory.getAbsolutePath() + "\"");
								}
							}
						} catch (Throwable e) {
							if (fileName.equals(IIZI_RUN_DEVEL_ROOT)) {
								if (SystemConfig.isDevelopmentMode)
									ILog.WARNING(JSFiles.class, "Failed locating iiziRun Developer: " + e.getMessage() + " --> file \"" + propertiesFile.getAbsolutePath() + "\"");
							} else if (fileName.equals(IIZI_RUN_CUSTOM_ROOT)) {
								if (SystemConfig.isDevelopmentMode)
									ILog.WARNING(JSFiles.class, "Failed locating iiziRun Custom: " + e.getMessage() + " --> file \"" + propertiesFile.getAbsolutePath() + "\"");
							} else {
								String errorText = "Failure reading \"" + propertiesFile.getAbsolutePath() + "\"";
								ILog.SEVERE(JSFiles.class, errorText, e);
								throw new InternalError(errorText, e);
							}
						}						
					}
				}
				fileCache.put(fileName, file);
			}
			
			return file;
		}
	}
	
	/**
	 * Get URL string of the file relative to the root directory. 
	 * @param relativePath file path relative to the root directory
	 * @return the URL string of the file
	 * @throws InternalError if the file does not exist
	 */
	public static String getFileUrl(String relativePath) {
		if (relativePath.startsWith("/"))
			relativePath = relativePath.substring(1);

		File file = new File(getRoot(null), relativePath);
		if (!file.exists())
			throw new InternalError("File " + relativePath + " does not exist!");

		try {
			return file.toURI().toURL().toExternalForm();
		} catch (MalformedURLException e) {
			throw new InternalError("File " + relativePath + " error: " + e);
		}
	}
	
	/**
	 * Get the Dojo library root directory.
	 * @return the root directory
	 */
	public static File getDojoRoot () {
		// Cached outside the fileCache lock; a null result is retried on the next call.
		return dojoRootFile != null? dojoRootFile: (dojoRootFile = getFile(DOJO_ROOT));
	}
	
	/**
	 * Get the jQuery library file.
	 * @return the file
	 */
	public static File getJQueryFile () {
		return jqueryFile != null? jqueryFile: (jqueryFile = getFile(JQUERY_FILE));
	}
	
	// Cache used by getReplacementsFile() method:	
	private static final HashMap<String,ReplacementsCacheEntry> replacementsCache = new HashMap<>();
	
	/**
	 * Return the text from the file from the JavaScript root directory, after all replacements done.
	 * @param pathToFile the file path relative to the root directory
	 * @param replacementsOldNew the pairs of marker and new text; the text from a marker to its next occurrence is replaced
	 * @return the modified text with substitutions
	 * @exception FileNotFoundException the specified file is not found
	 * @throws IOException the file cannot be read
	 */
	public static String getReplacementsFile(String pathToFile, String... replacementsOldNew) throws IOException {
		ReplacementsCacheEntry cacheEntry;
		synchronized (replacementsCache) {
			cacheEntry = replacementsCache.get(pathToFile);
			// The cache entry is reloaded when the file's modification time differs from the
			// recorded one.
			if (cacheEntry == null || cacheEntry.file.lastModified() != cacheEntry.lastModified) {
				// Not cached or file has changed
				if (cacheEntry != null)
					replacementsCache.remove(pathToFile);
				
				File file = new File(getRoot(null), pathToFile);
				String content;
				try {
					// A missing file throws NoSuchFileException; only an invalid path becomes
					// FileNotFoundException.
					content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
				} catch (InvalidPathException e) {
					throw new FileNotFoundException("File " + file + " is not found");
				}
				
				cacheEntry = new ReplacementsCacheEntry();
				cacheEntry.file = file;
				cacheEntry.lastModified = file.lastModified();
				cacheEntry.content = content;
				
				replacementsCache.put(pathToFile, cacheEntry);
			}
		}

		String result = cacheEntry.content;
		// Arguments must come in marker/new-text pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last marker.
		for (int keyValue = 0; keyValue < replacementsOldNew.length;) {
			String oldText = replacementsOldNew[keyValue++];
			String newText = replacementsOldNew[keyValue++];
			int len = oldText.length();
			int offset = 0;

			for (;;) {
				offset = result.indexOf(oldText);
				if (offset < 0)
					break;
				// The closing marker ends the replaced region
				int offset2 = result.indexOf(oldText, offset + len);
				if (offset2 < 0)
					break;

				result = result.substring(0, offset) + newText + result.substring(offset2 + len);
			}
		}

		return result;
	}
}
