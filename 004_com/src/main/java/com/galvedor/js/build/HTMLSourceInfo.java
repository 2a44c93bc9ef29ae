/*
 * Tracks the build outputs of one HTML page in four configurations (local or remote, development
 * or production). Each configuration either reuses prebuilt files in the HTML's directory or
 * derives CSS, JS and AMD source lists and settings from the HTML through TransformHTMLSource and
 * InfoFromSources. The outer class caches one Config per combination and cleans all of them up
 * when the HTML file's timestamp or length changes. For a production Config that is not prebuilt,
 * CSS and JS are compressed lazily into temp files, recompressed when a tracked source timestamp
 * changes, and registered as web server redirections. writeOutputs copies these into fixed output
 * names, gzips them, and writes a listing that a later Config reads back once the outputs count as
 * prebuilt.
 */
package com.galvedor.js.build;

import com.galvedor.IWebServerCompression;
import com.galvedor.Utilities;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HTMLSourceInfo {
	/**
	 * One build configuration of the enclosing HTML file; as an inner class it uses the outer
	 * directory, htmlFile, buildPrefix, sourceResolver and webServer.
	 */
	public class Config {
		/**
		 * True if the HTML was configured as local version.
		 */
		public final boolean isLocal;
		/**
		 * True if the HTML was configured as development version.
		 */
		public final boolean isDevel;
		/**
		 * The HTML source (modified as configured).
		 */
		public final String source;
		/**
		 * List of CSS strings or paths.
		 */
		public final List<String> cssList;
		/**
		 * List of JS strings or paths.
		 */
		public final List<String> jsList;
		/**
		 * List of AMD strings or paths.
		 */
		public final List<String> amdList;
		/**
		 * Build settings as defined in the HTML source file.
		 */
		public final Map<String, String> settings;
		/**
		 * Source paths with '$' entries resolved; set only when built from sources with
		 * expectBuild, otherwise null.
		 */
		private List<String> resolvedCssPaths;
		private List<String> resolvedJsPaths;
		/**
		 * Canonical source file mapped to the last-modified time recorded at scan time; compared
		 * later to decide whether recompression is needed.
		 */
		private final HashMap<File, Long> cssTimestamps = new HashMap<File, Long>();
		private final HashMap<File, Long> jsTimestamps = new HashMap<File, Long>();
		private final HashMap<File, Long> amdTimestamps = new HashMap<File, Long>();
		/**
		 * Current minified CSS temp file and a stream kept open on it; both are replaced together
		 * and released by cleanup or closeAndDelete.
		 */
		private File minifiedCssTemp;
		private FileInputStream minifiedCssStream;
		private File compressedJsTemp;
		/**
		 * AMD source file mapped to its separately compressed temp file, reused while the source
		 * timestamp is unchanged.
		 */
		private final HashMap<File, File> compressedJsPerFile = new HashMap<File, File>();
		private FileInputStream compressedJsStream;
		private File compressedHtmlTemp;
		/**
		 * True when the compressed HTML output already exists at construction; then the getters
		 * return the fixed output files and no compression runs.
		 */
		final boolean prebuilt;
		/**
		 * For "index.html", local and production, this is "index-build-local-prod.", giving
		 * outputs such as "index-build-local-prod.css" and "index-build-local-prod.css.gz".
		 */
		final String namePrefix;
		private File minifiedCssFile;
		private File gzipCssFile;
		private File compressedJsFile;
		private File gzipJsFile;
		private File compressedHtmlFile;
		private File gzipHtmlFile;
		private File listingFile;
		
		/**
		 * With expectBuild false and no prebuilt outputs, every list and the settings stay empty
		 * and source stays null; with prebuilt outputs, only the two output names are added to the
		 * lists.
		 */
		private Config(boolean isLocal, boolean isDevel, boolean expectBuild) throws IOException {
			ArrayList<String> cssList = new ArrayList<String>();
			ArrayList<String> jsList = new ArrayList<String>();
			ArrayList<String> amdList = new ArrayList<String>();
			HashMap<String, String> settings = new HashMap<String, String>();
			String source = null;
			this.isLocal = isLocal;
			this.isDevel = isDevel;
			this.namePrefix = buildPrefix + (isLocal? "local" : "remote") + "-" + (isDevel? "dev" : "prod") + ".";
			this.minifiedCssFile = new File(directory, namePrefix + "css");
			this.gzipCssFile = new File(directory, namePrefix + "css.gz");
			this.compressedJsFile = new File(directory, namePrefix + "js");
			this.gzipJsFile = new File(directory, namePrefix + "js.gz");
			this.compressedHtmlFile = new File(directory, namePrefix + "html");
			this.gzipHtmlFile = new File(directory, namePrefix + "html.gz");
			this.listingFile = new File(directory, namePrefix + "dat");
			// Only the compressed HTML decides prebuilt; the other outputs are then required, and
			// a missing one throws instead of falling back to a source build.
			prebuilt = compressedHtmlFile.isFile();
			if (prebuilt) {
				File f;
				// The chained assignments leave f on the first missing file, so the exception
				// names it.
				if ((f = minifiedCssFile).isFile() && (f = compressedJsFile).isFile() && (f = compressedHtmlFile).isFile() && (f = listingFile).isFile()) {
					// A full build also requires the three gzip files next to the outputs.
					if (expectBuild && (
						(f = gzipCssFile) == null || !f.isFile() ||
						(f = gzipJsFile) == null || !f.isFile() ||
						(f = gzipHtmlFile) == null || !f.isFile())
					) {
						throw new IOException("Inconsistencies in web resources: missing compressed/minified/GZip file " + (f == null? "Can't happen" : f.getAbsolutePath()));
					}
					if (expectBuild) {
						readListing(cssList, jsList, amdList, settings);
					}
					// After the listed sources, the lists end with the output file names, so a
					// prebuilt CSS list is its listed sources followed by the minified file.
					cssList.add(minifiedCssFile.getName());
					jsList.add(compressedJsFile.getName());
				} else {
					throw new IOException("Inconsistencies in web resources: missing compressed/minified file " + f.getAbsolutePath());
				}
			} else if (expectBuild) {
				try {
					// Development version of the HTML, used to obtain the source lists.
					String html = TransformHTMLSource.getInstance().transform(htmlFile, isLocal, true, false);
					BufferedReader br = new BufferedReader(new StringReader(html));
					// This first pass fills all three lists and the settings; the AMD list and the
					// settings keep these values for both development and production.
					InfoFromSources.getInstance().getSources(html, br, jsList, amdList, cssList, settings);
					// Paths are resolved and timestamped from the development lists, which name
					// the individual sources to compress and watch.
					this.resolvedCssPaths = resolvePaths(cssList);
					this.resolvedJsPaths = resolvePaths(jsList);
					// addFileTimestamp throws when a source is missing or appears twice in one
					// list, so construction fails instead of building from incomplete sources.
					for (String path : cssList) {
						addFileTimestamp(cssTimestamps, path);
					}
					for (String path : jsList) {
						addFileTimestamp(jsTimestamps, path);
					}
					for (String path : amdList) {
						addFileTimestamp(amdTimestamps, path);
					}
					// HTML source final.
					html = TransformHTMLSource.getInstance().transform(htmlFile, isLocal, isDevel, true);
					// Production lists are taken from the final HTML.
					if (!isDevel) {
						cssList = new ArrayList<String>();
						jsList = new ArrayList<String>();
						ArrayList<String> amdUnused = new ArrayList<String>();
						br = new BufferedReader(new StringReader(html));
						// Passing null keeps the settings from the first pass; the AMD entries of
						// the final HTML are discarded, and only the CSS and JS lists, which end
						// up in the listing, are replaced.
						InfoFromSources.getInstance().getSources(htmlFile.getAbsolutePath(), br, jsList, amdUnused, cssList, null);
					}
					// The stored source is the compressed final HTML, later written by
					// getCompressedHTML and writeOutputs.
					source = Compressor.compressHTML(html);
				} catch (ParseException x) {
					throw new IOException("Failed processing file " + htmlFile.getAbsolutePath(), x);
				}
			}
			this.source = source;
			this.cssList = Collections.unmodifiableList(cssList);
			this.jsList = Collections.unmodifiableList(jsList);
			this.amdList = Collections.unmodifiableList(amdList);
			this.settings = Collections.unmodifiableMap(settings);
		}

		/**
		 * Clean up temp files created from minification or compression.
		 */
		synchronized void cleanup() {
			// Each field is cleared before its file is deleted, so a later getter call creates
			// fresh temp files instead of returning deleted ones.
			File minifiedTemp = null;
			FileInputStream fis = null;
			minifiedTemp = minifiedCssTemp;
			minifiedCssTemp = null;
			fis = minifiedCssStream;
			minifiedCssStream = null;
			// The stream is closed before deletion because an open file may not be deletable;
			// deleteOnExit is the fallback when delete fails.
			if (fis != null)
				try { fis.close(); } catch (IOException x) { }
			if (minifiedTemp != null && minifiedTemp.isFile() && !minifiedTemp.delete()) {
				minifiedTemp.deleteOnExit();
			}
			minifiedTemp = compressedJsTemp;
			compressedJsTemp = null;
			fis = compressedJsStream;
			compressedJsStream = null;
			if (fis != null)
				try { fis.close(); } catch (IOException x) { }
			if (minifiedTemp != null && minifiedTemp.isFile() && !minifiedTemp.delete()) {
				minifiedTemp.deleteOnExit();
			}
			for (File f : compressedJsPerFile.values()) {
				if (f.isFile() && !f.delete())
					f.deleteOnExit();
			}
			minifiedTemp = compressedHtmlTemp;
			if (minifiedTemp != null && minifiedTemp.isFile() && !minifiedTemp.delete()) {
				minifiedTemp.deleteOnExit();
			}
		}

		/**
		 * Entries without '$' are kept as written; each entry containing '$' is replaced by the
		 * path sourceResolver returns for it.
		 */
		private List<String> resolvePaths(List<String> sources) {
			ArrayList<String> noDollars = new ArrayList<String>();

			for (String path : sources) {
				noDollars.add(path.indexOf('$') < 0? path : sourceResolver.resolveSourcePath(path).getPath());
			}
			return Collections.unmodifiableList(noDollars);
		}
		/**
		 * The canonical file is the key, so two spellings of the same source count as a duplicate;
		 * lastModified returns 0 for a missing file, hence the two checks.
		 */
		private void addFileTimestamp(HashMap<File, Long> list, String fileName) throws IOException {
			File f = sourceResolver.resolveSourcePath(fileName).getCanonicalFile();
			long timeStamp = f.lastModified();
			if (!f.exists() || timeStamp <= 0)
				throw new FileNotFoundException("File " + f.getAbsolutePath() + " is not found");
			if (list.putIfAbsent(f, timeStamp) != null) {
				throw new IOException("File " + f.getAbsolutePath() + " is added twice");
			}
		}
		/**
		 * Close errors are ignored; when the file cannot be deleted now, it is scheduled for
		 * deletion at JVM exit.
		 */
		private void closeAndDelete(FileInputStream fis, File f) {
			if (fis != null)
				try { fis.close(); } catch (IOException x) { }
			if (f != null && f.isFile() && !f.delete()) {
				f.deleteOnExit();
			}
		}
		/**
		 * Stores the current time of every entry; a file whose lastModified is 0 or less (gone)
		 * throws FileNotFoundException.
		 */
		private void refreshTimestamps(HashMap<File, Long> list) throws FileNotFoundException {
			for (Map.Entry<File, Long> entry : list.entrySet()) {
				File f = entry.getKey();
				long timeStamp = f.lastModified();
				if (timeStamp <= 0)
					throw new FileNotFoundException("File " + f.getAbsolutePath() + " not found anymore");
				entry.setValue(timeStamp);
			}
		}

		/**
		 * Any difference counts as modified, including an older time. On the first mismatch, the
		 * whole map is refreshed, so the next call returns false until another edit.
		 */
		private boolean hasModifiedFiles(HashMap<File, Long> list) throws FileNotFoundException {
			for (Map.Entry<File, Long> entry : list.entrySet()) {
				File f = entry.getKey();
				if (f.lastModified() != entry.getValue()) {
					if (InfoFromSources.debugEnabled) {
						System.err.println("File " + f.getAbsolutePath() + " has been modified");
					}
					refreshTimestamps(list);
					return true;
				}
			}
			return false;
		}

		/**
		 * Invoke the CSS compressor for the requested HTML. If a compressed version already exists in memory,
		 * return that one (except if a source timestamp has been changed). If missing or a timestamp has
		 * changed, add a redirection in the Web Server.
		 * @return The file where the compressed CSS has been stored.
		 */
		public synchronized File getMinifiedCSS() throws IOException {
			if (prebuilt)
				return minifiedCssFile;
			if (isDevel)
				throw new IOException("Configuration is Development and will not produce minified CSS");
			File minifiedTemp = null;
			FileInputStream fisTemp = null;
			// Checking also refreshes the stored timestamps, so each change triggers exactly one
			// recompression.
			boolean modC = hasModifiedFiles(cssTimestamps);
			if (modC) {
				// The old temp file and stream are set aside and deleted only after the new file
				// is registered, so the redirection never points at a deleted file.
				minifiedTemp = minifiedCssTemp;
				fisTemp = minifiedCssStream;
			}
			// Compresses on the first call, when no temp file exists yet, or after any CSS source
			// changed.
			if (minifiedCssTemp == null || modC) {
				minifiedCssTemp = Compressor.getInstance(directory).invokeCSSCompressor(htmlFile, resolvedCssPaths);
				minifiedCssStream = new FileInputStream(minifiedCssTemp);
				webServer.addFileRedirection(minifiedCssFile.getName(), minifiedCssTemp);
			}
			closeAndDelete(fisTemp, minifiedTemp);
			return minifiedCssTemp;
		}

		/**
		 * Invoke the JS compressor for the requested HTML. If a compressed version already exists in memory,
		 * return that one (except if a source timestamp has been changed). If missing or a timestamp has
		 * changed, add a redirection in the Web Server.
		 * @return The file where the compressed JS has been stored.
		 */
		public synchronized File getCompressedJS() throws IOException {
			if (prebuilt)
				return compressedJsFile;
			if (isDevel)
				throw new IOException("Configuration is Development and will not produce compressed JS");
			File compressedTemp = null;
			FileInputStream fisTemp = null;
			// Only the bundled JS sources are checked here; AMD sources are checked one by one
			// below.
			boolean modC = hasModifiedFiles(jsTimestamps);
			if (modC) {
				compressedTemp = compressedJsTemp;
				fisTemp = compressedJsStream;
			}
			if (compressedJsTemp == null || modC) {
				ArrayList<String> jsFiles = new ArrayList<String>(resolvedJsPaths);
				// The Dojo environment and loader are left out of the compressed bundle.
				jsFiles.remove("iz/dojoenv.js");
				jsFiles.remove("common/dojo.js");
				compressedJsTemp = Compressor.getInstance(directory).invokeJSCompressor(htmlFile, jsFiles, Compressor.Level.SIMPLE);
				webServer.addFileRedirection(compressedJsFile.getName(), compressedJsTemp);
			}
			// Each AMD source is compressed separately.
			HashSet<File> toRemove = new HashSet<File>(compressedJsPerFile.values());
			for (Map.Entry<File, Long> entry : amdTimestamps.entrySet()) {
				File amdFile = entry.getKey();
				long timeStamp = amdFile.lastModified();
				File amdCompressed;
				// Recompresses when the timestamp changed, no temp file exists yet, or the temp
				// file has vanished; amdCompressed is assigned only when the timestamp matches,
				// which the else branch relies on.
				if (timeStamp != entry.getValue() || (amdCompressed = compressedJsPerFile.get(amdFile)) == null || !amdCompressed.isFile()) {
					ArrayList<String> thisFileOnly = new ArrayList<String>();
					thisFileOnly.add(amdFile.getAbsolutePath());
					amdCompressed = Compressor.getInstance(directory).invokeJSCompressor(amdFile, thisFileOnly, Compressor.Level.SIMPLE);
					entry.setValue(timeStamp);
					compressedJsPerFile.put(amdFile, amdCompressed);
					// AMD redirections are keyed by the source File, while bundle redirections use
					// the output file name.
					webServer.addFileRedirection(amdFile, amdCompressed);
				} else {
					toRemove.remove(amdCompressed);
				}
			}
			for (File removeFile : toRemove) {
				if (removeFile.isFile() && !removeFile.delete())
					removeFile.deleteOnExit();
			}
			closeAndDelete(fisTemp, compressedTemp);
			return compressedJsTemp;
		}

		/**
		 * The source is fixed at construction, so the temp file is written once per Config; an
		 * edited HTML produces a new Config through getCachedConfig instead.
		 */
		public File getCompressedHTML() throws IOException {
			if (prebuilt)
				return compressedHtmlFile;
			if (isDevel)
				throw new IOException("Configuration is Development and will not produce compressed HTML");
			if (source == null)
				throw new IOException("HTML source is null");
			File compressedTemp = null;
			if (compressedHtmlTemp == null) {
				String name = compressedHtmlFile.getName();
				// The output name is used as the temp file suffix.
				compressedTemp = File.createTempFile("iiziCompress", name);
				try (FileWriter fw = new FileWriter(compressedTemp)) {
					fw.write(source);
					fw.close();
					compressedHtmlTemp = compressedTemp;
					// Clearing compressedTemp after success means the finally block deletes the
					// temp file only when writing or registering failed.
					compressedTemp = null;
					webServer.addFileRedirection(name, compressedHtmlTemp);
				} finally {
					closeAndDelete(null, compressedTemp);
				}
			}
			return compressedHtmlTemp;
		}

		/**
		 * Write minified, compressed, gzipped outputs, and the listing file.
		 * @param debug True if output messages should be printed to System.out (for each file).
		 */
		void writeOutputs(boolean debug) throws IOException {
			if (debug) System.out.println(" - Minifying CSS");
			File f0 = getMinifiedCSS();
			// f1 tracks the path being converted, so an InvalidPathException reports the offending
			// one.
			File f1 = f0;
			try {
				Files.copy(f0.toPath(), (f1 = minifiedCssFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (InvalidPathException x) {
				throw new IOException("Invalid path \"" + f1.getPath() + "\"", x);
			}
			if (debug) System.out.println(" - Creating CSS Gzip");
			// When expectBuild is set, the constructor's prebuilt check requires these gzip files,
			// so skipping this step makes the next build fail.
			Utilities.createOrUpdateGzip(f1);

			if (debug) System.out.println(" - Compressing JS");
			f0 = getCompressedJS();
			f1 = f0;
			try {
				f0.toPath();
				Files.copy(f0.toPath(), (f1 = compressedJsFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (InvalidPathException x) {
				throw new IOException("Invalid path \"" + f1.getPath() + "\"", x);
			}
			if (debug) System.out.println(" - Creating JS Gzip");
			Utilities.createOrUpdateGzip(f1);
			if (debug) System.out.println(" - Compressed HTML");
			File fout = compressedHtmlFile;
			if (source == null)
				throw new IOException("HTML source is null: " + fout);
			// println appends a line separator after the compressed HTML.
			try (PrintWriter pw = new PrintWriter(fout)) {
				pw.println(source);
			}
			if (debug) System.out.println(" - Creating HTML Gzip");
			Utilities.createOrUpdateGzip(fout);

			// Write listing
			if (debug) System.out.println(" - Writing AMD and settings information");
			// Format read back by readListing: each header line is followed by one entry per line
			// and a blank line; settings are written as alternating key and value lines, e.g.
			// "#Settings", "name", "value".
			fout = listingFile;
			try (PrintWriter pw = new PrintWriter(fout)) {
				pw.println("#CSS");
				for (String css : cssList) {
					pw.println(css);
				}
				pw.println();
				pw.println("#JS");
				for (String js : jsList) {
					pw.println(js);
				}
				pw.println();
				pw.println("#AMD");
				for (String amd : amdList) {
					pw.println(amd);
				}
				pw.println();
				pw.println("#Settings");
				for (Map.Entry<String, String> entry : settings.entrySet()) {
					pw.println(entry.getKey());
					pw.println(entry.getValue());
				}
			}
		}

		/**
		 * Replace the original HTML source file with the processed, compressed, final, remote version.
		 * @param debug True if output messages should be printed to System.out (for each file).
		 */
		void replaceOriginalHtml(boolean debug) throws IOException {
			// Only the remote production configuration replaces the original; writeOutputs must
			// have produced the compressed and gzip HTML first.
			if (!isDevel && !isLocal) {
				File orig = htmlFile;
				if (debug) System.out.println(" - Replacing original HTML with remote production version in " + orig);
				// Overwriting htmlFile changes its timestamp and length, so the next
				// getCachedConfig call discards all cached Configs.
				Files.copy(compressedHtmlFile.toPath(), orig.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The gzip copy is placed next to the original as its canonical path plus ".gz",
				// e.g. "index.html.gz".
				File gzHTML = new File(htmlFile.getCanonicalPath() + ".gz");
				if (debug) System.out.println(" - Adding Gzip HTML file " + gzHTML);
				Files.copy(gzipHtmlFile.toPath(), gzHTML.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}

		/**
		 * Read the 4 file listings of a HTML file (CSS, JS, AMD, and settings).
		 * @param cssList The CSS source paths.
		 * @param jsList The JavaScript source paths.
		 * @param amdList The AMD source paths.
		 * @param settings The build switch names and their corresponding values.
		 */
		private void readListing(List<String> cssList, List<String> jsList, List<String> amdList, Map<String, String> settings) throws IOException {
			try (BufferedReader br = new BufferedReader(new FileReader(listingFile))) {
				String line;

				if ((line = br.readLine()) == null)
					throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " no CSS's found");
				if (!line.trim().equals("#CSS"))
					throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " (#CSS not found)");
				for (;;) {
					if ((line = br.readLine()) == null)
						throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " no CSS's found");
					// List entries are trimmed, while setting keys and values below are kept
					// exactly as read.
					if ((line = line.trim()).isEmpty())
						break;
					if (cssList.contains(line))
						throw new IOException("CSS " + line + " is defined twice in " + listingFile);
					cssList.add(line);
				}
				if ((line = br.readLine()) == null)
					throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " no JS's found");
				if (!line.trim().equals("#JS"))
					throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " (#JS not found)");
				for (;;) {
					if ((line = br.readLine()) == null)
						throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " no JS's found");
					if ((line = line.trim()).isEmpty())
						break;
					if (jsList.contains(line))
						throw new IOException("JavaScript source " + line + " is defined twice in " + listingFile);
					jsList.add(line);
				}
				if ((line = br.readLine()) == null)
					throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " no AMD's found");
				if (!line.trim().equals("#AMD"))
					throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " (#AMD not found)");
				for (;;) {
					if ((line = br.readLine()) == null)
						throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " no AMD's found");
					if ((line = line.trim()).isEmpty())
						break;
					if (amdList.contains(line))
						throw new IOException("JavaScript AMD source " + line + " is defined twice in " + listingFile);
					amdList.add(line);
				}
				if (!br.readLine().trim().equals("#Settings"))
					throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " (#Settings not found)");
				for (;;) {
					String setting = br.readLine();
					// The settings section ends at the end of the file or at an empty line; a key
					// without a following value line is rejected.
					if (setting == null || setting.isEmpty())
						break;
					String value = br.readLine();
					if (value == null) {
						throw new EOFException("Invalid file format in " + htmlFile.getAbsolutePath() + " (missing value setting)");
					}
					// A repeated key throws instead of overwriting, and the message includes both
					// values.
					String old = settings.put(setting, value);
					if (old != null) {
						throw new IOException("Setting " + setting + " = \"" + value + "\" is defined twice (old = \"" + old + "\") in " + listingFile);
					}
				}
			}
		}

		/**
		 * Delete generated files (.css, .js, .html, .gz, .dat).
		 * 
		 * @param debug
		 *            True if the deleted files should be printed out.
		 */
		void deleteOutputs(boolean debug) throws IOException {
			deleteFiles(minifiedCssFile, gzipCssFile, "Minified CSS", debug);
			deleteFiles(compressedJsFile, gzipJsFile, "Compressed JS", debug);
			deleteFiles(compressedHtmlFile, gzipHtmlFile, "Compressed HTML", debug);
			deleteFiles(minifiedCssFile, gzipCssFile, "Minified CSS", debug);
			deleteFiles(listingFile, null, "Files listing and settings", debug);
		}

		/**
		 * b may be null for outputs without a gzip companion; each existing file is deleted
		 * independently.
		 */
		private void deleteFiles(File a, File b, String errorMsg, boolean debug) throws IOException {
			if (a.exists()) {
				boolean ok = a.delete();
				if (debug)
					System.out.println(" - " + errorMsg + ": delete --> " + a + " --> OK = " + ok);
				if (!ok)
					System.err.println("Failed deleting file " + a.getCanonicalPath());
			}
			if (b != null && b.exists()) {
				boolean ok = b.delete();
				if (debug)
					System.out.println(" - " + errorMsg + ": delete --> " + b + " --> OK = " + ok);
				if (!ok)
					System.err.println("Failed deleting file " + b.getCanonicalPath());
			}
		}
	}

	private final IWebServerCompression webServer;
	private final ISourceResolver sourceResolver;
	private final String buildPrefix;
	/**
	 * Timestamp and length of the HTML file the cached configs were built from; a change in either
	 * discards them.
	 */
	private long lastModified;
	private long length;
	private final File directory;
	private final File htmlFile;
	/**
	 * Four slots indexed by getCachedConfig's offset; null until first use and after invalidation.
	 */
	private Config[] configs;

	/**
	 * Rejects a missing HTML file up front; the build outputs live in the HTML file's own
	 * directory.
	 */
	HTMLSourceInfo(IWebServerCompression webServer, ISourceResolver sourceResolver, File htmlFile)
			throws FileNotFoundException {
		if (!htmlFile.isFile()) {
			throw new FileNotFoundException("File " + htmlFile.getAbsolutePath() + " is not found");
		}
		this.webServer = webServer;
		this.sourceResolver = sourceResolver;
		this.htmlFile = htmlFile;
		this.directory = htmlFile.getParentFile();
		String name = htmlFile.getName();
		// Uses the name up to its first dot: "index.html" gives "index-build-", "a.b.html" gives
		// "a-build-"; a name without a dot makes substring throw StringIndexOutOfBoundsException.
		this.buildPrefix = name.substring(0, name.indexOf('.')) + "-build-";
	}

	/**
	 * Public access always asks for a full build, so missing sources or outputs raise IOException.
	 */
	public Config getConfig(boolean isLocal, boolean isDevel) throws IOException {
		return getCachedConfig(isLocal, isDevel, true);
	}

	synchronized Config getCachedConfig(boolean isLocal, boolean isDevel, boolean expectBuild) throws IOException {
		// lastModified is 0 for a missing file, so the file must still exist.
		long timestamp = htmlFile.lastModified();
		if (timestamp <= 0) {
			throw new FileNotFoundException("File " + htmlFile.getAbsolutePath() + " is not found");
		}
		long newLength = htmlFile.length();
		if (this.lastModified != timestamp || newLength != this.length) {
			this.lastModified = timestamp;
			this.length = newLength;
			if (this.configs != null) {
				for (Config config : this.configs) {
					if (config != null)
						config.cleanup();
				}
				this.configs = null;
			}
		}
		if (this.configs == null)
			this.configs = new Config[4];
		// Slots: local dev 0, remote dev 1, local prod 2, remote prod 3.
		int offset = (isLocal ? 0 : 1) | (isDevel ? 0 : 2);
		Config cfg = this.configs[offset];
		// The cache key ignores expectBuild, so the first request for a combination decides how
		// its Config is built.
		if (cfg == null) {
			cfg = this.configs[offset] = new Config(isLocal, isDevel, expectBuild);
		}
		// Production configs built from sources compress eagerly, so the web server redirections
		// exist before the Config is returned.
		if (expectBuild && !cfg.prebuilt && !isDevel) {
			cfg.getMinifiedCSS();
			cfg.getCompressedJS();
		}
		return cfg;
	}

	/**
	 * Checks only the production outputs and the listing for the given locality; gzip files are
	 * not checked.
	 */
	public boolean isCompressedConfigPresent(boolean isLocal) {
		String prefix = buildPrefix + (isLocal? "local" : "remote") + "-prod.";
		File css = new File(directory, prefix + "css");
		File js = new File(directory, prefix + "js");
		File html = new File(directory, prefix + "html");
		File dat = new File(directory, prefix + "dat");
		return css.isFile() && js.isFile() && html.isFile() && dat.isFile();
	}
}
