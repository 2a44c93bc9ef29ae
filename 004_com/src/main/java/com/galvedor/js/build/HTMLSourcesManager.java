package com.galvedor.js.build;

import com.galvedor.IWebServerCompression;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

/**
 * 
 * A manager for HTML source files (e.g., 'iiziApp.html' and 'iiziVSViewer.html').
 * <p>
 * On call of {@link #compressHTMLFiles(File, IWebServerCompression, boolean)}, the HTML sources are registered
 * for compression, either with their compressed version or with a transformed temporary HTML source.
 * 
 * @see IWebServerCompression
 * @see HTMLSourceInfo
 */
public class HTMLSourcesManager {

	/**
	 * Singleton pattern
	 * @see #getInstance(IWebServerCompression, ISourceResolver)
	 */
	private static HTMLSourcesManager instance;
	
	/** All HTML source informations, indiced by HTML source file */
	private final HashMap<File, HTMLSourceInfo> sourceInfos = new HashMap<>();
	
	/** The compression of HTML sources acts with this server */
	private final IWebServerCompression compression;
	
	/** The resolver of relative resource links, aligned & in alignement on build platform and run platform */
	private final ISourceResolver resolver;
	
	// -------------------------
	// **** public Methods: ****
	// -------------------------
	
	/**
	 * Get the HTML sources manager that the given {@code compression} to use to declare compression of HTML resources.
	 * Only the arguments of the first call are used to create the single instance.
	 * 
	 * @param compression Defines the server (and capacities) to use to declare compression of HTML resources.
	 * @param resolver resolve relative references in source files that belong to other disk locations at build-time and at runtime
	 */
	public static HTMLSourcesManager getInstance (IWebServerCompression compression, final ISourceResolver resolver) {
		// Reads the field once into a local and checks again under the lock, so only the first
		// caller's arguments create the instance; later arguments are ignored.
		HTMLSourcesManager instance = HTMLSourcesManager.instance;
		if (instance == null) {
			synchronized (HTMLSourcesManager.class) {
				if ((instance = HTMLSourcesManager.instance) == null) {
					HTMLSourcesManager.instance = instance = new HTMLSourcesManager(compression, resolver);
				}
			}
		}
		return instance;
	}
	
	public HTMLSourceInfo getHTMLSourceInfo (File htmlSourceFile) throws FileNotFoundException {
		// Keeps one HTMLSourceInfo per file, created on first request. It is built with the
		// manager's own compression and resolver, not the ones passed to compressHTMLFiles.
		synchronized (sourceInfos) {
			HTMLSourceInfo sourceInfo = sourceInfos.get(htmlSourceFile);
			if (sourceInfo == null) {
				sourceInfos.put(htmlSourceFile, sourceInfo = new HTMLSourceInfo(compression, resolver, htmlSourceFile));
			}
			return sourceInfo;
		}
	}
	
	/**
	 * Performs compression on all HTML sources (having config entries).
	 */
	public void compressHTMLFiles (File compressedHTMLDir, IWebServerCompression compression, boolean skipCompression) throws IOException {
		// iiziApp.html is handled twice: first in the normal folder, then in the compressed folder
		// with no compression, so the second pass never registers a redirection.
		compressHTMLFile (compressedHTMLDir, compression, skipCompression, "iiziApp.html", false);
		compressHTMLFile (compressedHTMLDir, null, skipCompression, "iiziApp.html", true);
		compressHTMLFile (compressedHTMLDir, compression, skipCompression, "iiziVSViewer.html", false);
	}
	
	public void compressHTMLFile (File compressedHTMLDir, IWebServerCompression compression, boolean skipCompression, String htmlSourceName, boolean createInCompressedFolder) throws IOException  {
		// The canonical file is the map key, so different paths to the same file share one
		// HTMLSourceInfo.
		final File htmlSourceFile = new File(compressedHTMLDir, htmlSourceName).getCanonicalFile();
		if (htmlSourceFile.isFile() == false) {
			throw new FileNotFoundException(htmlSourceFile.getAbsolutePath());
		}
		final HTMLSourceInfo htmlInfo = getHTMLSourceInfo(htmlSourceFile);
		
		// When compression is skipped or a compressed config already exists, the config's
		// compressed HTML is used. A redirection is registered only for the normal folder.
		if (skipCompression || htmlInfo.isCompressedConfigPresent(createInCompressedFolder)) {
			final HTMLSourceInfo.Config conf = htmlInfo.getConfig(createInCompressedFolder, false);
			final File compressedHTML = conf.getCompressedHTML();
			if (compression != null && createInCompressedFolder == false) {
				compression.addFileRedirection(htmlSourceFile, /*=original uncompressed html source*/compressedHTML);
			}
			InfoFromSources.log("\nNEW HTML SOURCE:\n"+conf.source+"\n");
		} else if (createInCompressedFolder == false) {
			if (htmlSourceName.equals("iiziApp.html") && skipCompression == false) {
				try {
					// Only iiziApp.html gets a transformed temporary source. The " skipcompress"
					// markers are removed from its text before it is written.
					String transformedHTMLSource = TransformHTMLSource.getInstance().transform (htmlSourceFile, false, true, true).replace(" skipcompress", "");
					File  tmpHTMLSourceFile = File.createTempFile("iiziApp-", ".html");
					try (FileWriter w = new FileWriter(tmpHTMLSourceFile)) {
						w.write(transformedHTMLSource);
					}
					InfoFromSources.log("\nNEW HTML SOURCE ("+tmpHTMLSourceFile+"):\n+"+transformedHTMLSource+"\n");
					compression.addFileRedirection(htmlSourceFile, /*=temporary decompressed html source*/tmpHTMLSourceFile);
				} catch (IOException | ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// --------------------------------------------------
	// **** Methods to satisfy 'SINGLETON' pattern: ****
	// --------------------------------------------------
	
	/**
	 * Instances are to be created only via {@link #getInstance(IWebServerCompression, ISourceResolver)}
	 * @param compression Defines the server (and capacities) to use to declare compression of HTML resources.
	 * @param resolver resolve relative references in source files that belong to other disk locations at build-time and at runtime
	 * 
	 */
	private HTMLSourcesManager (IWebServerCompression compression, final ISourceResolver resolver) {
		this.compression = compression;
		this.resolver = resolver;
	}
	
}
