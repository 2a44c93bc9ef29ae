package com.galvedor.js.build;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.googlecode.htmlcompressor.compressor.HtmlCompressor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class Compressor {
	public enum Level {
		
		/**
		 * Just removes comments and whitespace.
		 */
		WHITESPACE_ONLY,
		
		/**
		 * In addition to whitespace removal, local variables are renamed.
		 */
		SIMPLE;
	}
	
	/** Setting only for testing. If true, files are only concatenated (or returned unaltered) without compression. */
	static boolean concatOnly = false;
	
	private static Compressor instance;

	/**
	 * Only the first call constructs the shared instance; later calls return it regardless of
	 * their argument.
	 */
	public static Compressor getInstance(File tmpDir) throws IOException {
		if (instance == null) {
			synchronized (Compressor.class) {
				if (instance == null) {
					instance = new Compressor(tmpDir);
				}
			}
		}
		return instance;
	}
	
	private static String resolveJarPath(String filePath, String what) throws FileNotFoundException {
		try {
			// getResource returns null when the resource is absent. A resource that is not a plain
			// file on disk, such as one inside a jar, makes toURI or new File(URI) throw, and
			// isFile rejects directories. Each of these cases ends in the FileNotFoundException
			// below.
			URL jarResource = Compressor.class.getClassLoader().getResource(filePath);
			if (jarResource != null) {
				URI jarURI = jarResource.toURI();
				File jarFile = new File(jarURI);
				if (jarFile.isFile()) {
					return jarFile.getCanonicalPath();
				}
			}
		} catch (Exception e) {
			// ignore
		}
		throw new FileNotFoundException(what + " Jar file '" + filePath + "' is not found");
	}
	
	private final String cssJarPath;
	private final String jsJarPath;
	
	/**
	 * Both jars are resolved once here, so a missing jar fails getInstance rather than a later
	 * compress call.
	 */
	private Compressor(File tmpDir) throws FileNotFoundException {
		this.cssJarPath = resolveJarPath("load/closure-stylesheets-1.5.0-iizi.jar", "CSS compressor");
		this.jsJarPath = resolveJarPath("load/closure-compiler-v20250820.jar", "JS compressor");
	}
	
	/**
	 * Compress CSS files using an external process running the Closure Stylesheets
	 * compressor.
	 * 
	 * <p>This method is most safe because it uses command argument escaping inherit to the
	 * process APIs.</p> 
	 *  
	 * @param cssFile A CSS file whose parent directory is the base directory and whose name
	 * 	prefix is used for the temporary output file.
	 * @param docRoots One or several CSS file names, relative to the parent directory of
	 * 	<var>cssFile</var>, to be compiled with the CSS compressor process.
	 * @return A temporary file with the compiled version that is minimized in size.
	 * @throws IOException 
	 */
	public File invokeCSSCompressor(File cssFile, List<String> docRoots) throws IOException {
		String fileName = cssFile.getName();
		
		// The name must contain a dot, or indexOf returns -1 and substring throws. For example,
		// "report.min.css" gives the prefix "iiziCompress-report-".
		File cssOutFile = File.createTempFile(
			"iiziCompress-" + fileName.substring(0, fileName.indexOf('.')) + "-",
			".css");

		invokeCSSCompressor(cssFile.getParentFile(), cssOutFile, docRoots);
		return cssOutFile;
	}

	/**
	 * Compress a single CSS using an external process running the Closure Stylesheets compressor.
	 * 
	 * <p>This method is most safe because it uses command argument escaping inherit to the
	 * process APIs.</p> 
	 *  
	 * @param cssFile A single CSS file to be compiled with the CSS compressor process.
	 * @param compactedCSS The output file for the compiled result.
	 * @throws IOException 
	 */
	public void invokeCSSCompressor(File cssFile, File compactedCSS) throws IOException {
		File fc = Utilities.getCanonicalFile( cssFile );
		List<String> docRoots = new ArrayList<>();
		docRoots.add(fc.getName());
		invokeCSSCompressor(fc.getParentFile(), compactedCSS, docRoots);
	}
	
	/**
	 * Compress a list of one or several CSS files.
	 * 
	 * <p>This method is most safe because it uses command argument escaping inherit to the
	 * process APIs.</p> 
	 *  
	 * @param baseDir The base directory of <var>cssFiles</var> and possibly other CSS
	 * 	resources referenced from the resulting CSS.
	 * @param cssOutFile The output file for the compiled result.
	 * @param cssFiles One or several CSS file names relative to <var>baseDir</var>.
	 * @throws IOException 
	 */
	public void invokeCSSCompressor(File baseDir, File cssOutFile, List<String> cssFiles) throws IOException {
		// If concat-only then concatenate the specified files
		if (concatOnly) {
			File cssFile = null;
			try {
				try (FileOutputStream cssOut = new FileOutputStream(cssOutFile)) {
					for (String cssFileName : cssFiles) {
						cssFile = new File(baseDir, cssFileName).getCanonicalFile();
						// Each file is preceded by a comment with its canonical path. The trailing
						// '\n' keeps the next header on its own line when a file lacks a final
						// newline.
						cssOut.write(("/* CSS file " + cssFile.getPath() + " */\n\n").getBytes(Utilities.UTF8));
						cssOut.write(Files.readAllBytes(cssFile.toPath()));
						cssOut.write('\n'); // ensure line-feed at end of file
					}
				}
			} catch (IOException e) {
				throw e;
			} catch (InvalidPathException e) {
				if (cssFile != null) {
					throw new IOException("Invalid path \"" + cssFile.getPath() + "\"", e);
				} else {
					throw new IOException("Invalid path", e);
				}
			}
			
			return;
		}
		
		/*
		 * Invoke the CSS compressor runtime process using the java binary executable inherit to
		 * the VM.
		 */
		
		ArrayList<String> command = new ArrayList<>();
		command.add(	
			System.getProperty("java.home") +
			File.separator + "bin" +
			File.separator + "java"
		);
		command.add("-jar");
		command.add(cssJarPath);
		command.add("--allow-unrecognized-functions");
		command.add("--allow-unrecognized-properties");
		command.addAll(cssFiles);
		
		ILog.INFO( getClass(), "Invoking CSS compressor: " + String.join(" ", command) );

		/*
		 *  Set up the process to redirect stderr to a temporary file,
		 *  and stdout to the output file
		 */
		File stderrTmpFile = File.createTempFile("iiziCompress-CSS-stderr-", ".out");
		try {

			ProcessBuilder pb = new ProcessBuilder(command);
			// The CSS file names on the command line are relative, so the working directory must
			// be baseDir for the compressor to find them.
			pb.directory(baseDir);
			pb.redirectError(stderrTmpFile);
			// The compressor's standard output is the compiled CSS, written straight into
			// cssOutFile.
			pb.redirectOutput(cssOutFile);
			// The child starts with an empty environment. The java executable is given by absolute
			// path from java.home, so no PATH lookup is needed.
			pb.environment().clear();
	
			// start process and wait for it to complete
			Process process = pb.start();
			
			// wait for process to exit
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				// Kill the child and wait again so it has exited before its partial output is
				// deleted and the interruption is reported as an IOException.
				process.destroyForcibly();
				try {
					process.waitFor();
				} catch (InterruptedException e2) {
					// unlikely as it seems to already have been asked to exit above ^
				}
				cssOutFile.delete(); // delete because of clutter
				throw new IOException("Compress process interrupted", e);
			}
			
			int returnCode = process.exitValue();
			logCompressorOutput("CSS", returnCode, stderrTmpFile);
			
			if (returnCode != 0) {
				System.err.println("Errornous CSS output = " + cssOutFile.getAbsolutePath());
				throw new IOException("Failed CSS compression, return code " + returnCode);
			}
		}
		finally {
			stderrTmpFile.delete();
		}
	}

	/**
	 * Compress Java Script files using an external process running the Closure Compiler
	 * compressor.
	 * 
	 * <p>This method is most safe because it uses command argument escaping inherit to the
	 * process APIs.</p> 
	 *  
	 * @param jsFile A JS file whose parent directory is the base directory and whose name
	 * 	prefix is used for the temporary output file.
	 * @param docRoots One or several JS file names, relative to the parent directory of
	 * 	<var>jsFile</var>, to be compiled with the JS compressor process.
	 * @param compilationLevel 		
	 *		<ul>
	 *			<li><b>WHITESPACE_ONLY</b> Just removes comments and whitespace.</li>
	 *			<li><b>SIMPLE</b> In addition to whitespace removal, local variables are renamed.</li>
	 *		</ul>
	 * @return A temporary file with the compiled version that is minimized in size.
	 * @throws IOException 
	 */
	public File invokeJSCompressor(File jsFile, List<String> docRoots, Level compilationLevel) throws IOException {
		String fileName = jsFile.getName();
		
		// Same rule as for CSS: "app.js" gives the prefix "iiziCompress-app-", and a name without
		// a dot throws.
		File jsOutFile = File.createTempFile(
			"iiziCompress-" + fileName.substring(0, fileName.indexOf('.')) + "-",
			".js");
		
		invokeJSCompressor(jsFile.getParentFile(), jsOutFile, compilationLevel, docRoots);
		
		return jsOutFile;
	}
	
	/**
	 * Compress a single Java Script using an external process running the Closure Compiler
	 * compressor.
	 * 
	 * <p>This method is most safe because it uses command argument escaping inherit to the
	 * process APIs.</p> 
	 *  
	 * @param jsFile A single JS file to be compiled with the JS compressor process.
	 * @param compactedJS The output file for the compiled result.
	 * @param compilationLevel 		
	 *		<ul>
	 *			<li><b>WHITESPACE_ONLY</b> Just removes comments and whitespace.</li>
	 *			<li><b>SIMPLE</b> In addition to whitespace removal, local variables are renamed.</li>
	 *		</ul>
	 * @throws IOException 
	 */
	public void invokeJSCompressor(File jsFile, File compactedJS, Level compilationLevel) throws IOException {
		File baseDir = jsFile.getParentFile();
		List<String> files = new ArrayList<>();
		// An absolute path is left unchanged by resolve against baseDir, so the single file is
		// found whatever baseDir is.
		files.add(jsFile.getAbsolutePath());
		invokeJSCompressor(baseDir, compactedJS, compilationLevel, files);		
	}
	
	/**
	 * Compress a list of one or several JS files.
	 * 
	 * <p>This method is most safe because it uses command argument escaping inherit to the
	 * process APIs.</p> 
	 *  
	 * @param baseDir The base directory of <var>jsFiles</var> and possibly other JS resources
	 * 	referenced from the resulting JS.
	 * @param jsOutFile The output file for the compiled result.
	 * @param compilationLevel 		
	 *		<ul>
	 *			<li><b>WHITESPACE_ONLY</b> Just removes comments and whitespace.</li>
	 *			<li><b>SIMPLE</b> In addition to whitespace removal, local variables are renamed.</li>
	 *		</ul>
	 * @param jsFiles One or more file names that will be compiled together into
	 * 	<var>jsOutFile</var>.
	 * @throws IOException 
	 */
	public void invokeJSCompressor(File baseDir, File jsOutFile, Level compilationLevel, List<String> jsFiles) throws IOException {
		
		// If concat only we will produces the output file by concatenating all input files in the order they have been provided
		if (concatOnly) {
			File jsFile = null;
			try {
				if (jsFiles.size() == 1) {
					// optimization when only concat one file
					jsFile = new File(jsFiles.get(0));
					Files.copy(jsFile.toPath(), jsOutFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				else {
					try (FileOutputStream jsOut = new FileOutputStream(jsOutFile)) {
						for (String jsFileName : jsFiles) {
							jsFile = new File(baseDir, jsFileName);
							jsOut.write(("/* JS file " + jsFile.getCanonicalPath() + " */\n\n").getBytes(Utilities.UTF8));
							jsOut.write(Files.readAllBytes(jsFile.toPath()));
							jsOut.write('\n'); // ensure line-feed at end of file
						}
					}
				}
			} catch (IOException e) {
				throw e;
			} catch (InvalidPathException e) {
				if (jsFile != null) {
					throw new IOException("Invalid path \"" + jsFile.getPath() + "\"", e);
				} else {
					throw new IOException("Invalid path", e);
				}
			}
			return;
		}
		
		// With one file the compressor reads the source in place, with no wrapper function and no
		// header comment.
		boolean oneSourceFileOnly = jsFiles.size() == 1;
		File tmpJSFile = null;
		File stderrTmpFile = null;
		File jsFile = null;
		int returnCode = 0;
		try {
			stderrTmpFile = File.createTempFile("iiziCompress-JS-stderr-", ".out");
			StringBuilder filesLists = new StringBuilder();
			
			/*
			 *  If we only have one JS file then simulate that the compressor just took that
			 *  as-is since we're not concatenating any files.
			 */
			if (oneSourceFileOnly) {
				// Just use the only input file "as-is"
				tmpJSFile = Utilities.getCanonicalFile(baseDir.toPath().resolve(jsFiles.get(0)).toFile());
				filesLists.append(tmpJSFile.getPath());
			}
			else {
				/*
				 *  If we have more than one JS file then simulate that the compressor concatenates
				 *  them into one temporary file and compresses that temporary file "as-is".
				 */
				tmpJSFile = Utilities.getCanonicalFile(File.createTempFile("izCompress-", ".js"));
				
				try (FileOutputStream jsOut = new FileOutputStream(tmpJSFile)) {
					// wrap the concatenated code in a function scope
					jsOut.write("(function(window,document,location,navigator){".getBytes(StandardCharsets.US_ASCII));

					for (String jsFileName : jsFiles) {
						jsFile = Utilities.getCanonicalFile(new File(baseDir, jsFileName));
						String jsFilePath = jsFile.getPath();
						filesLists.append("\n - " + jsFilePath);
						jsOut.write(("\n/* JavaScript file \"" + jsFilePath + "\" */\n").getBytes(Utilities.UTF8));
						jsOut.write(Files.readAllBytes(jsFile.toPath()));
						jsOut.write('\n'); // ensure line-feed at end of file
					}
					// close the function scope
					jsOut.write("\n})(window,document,location,navigator);".getBytes(StandardCharsets.US_ASCII));
				}
			}

			/*
			 *  Invoke the JS compressor runtime process using the java binary executable inherit to
			 *  the VM.
			 */
			ArrayList<String> command = new ArrayList<>();
			command.add(
				System.getProperty("java.home") +
				File.separator + "bin" +
				File.separator + "java" + SystemConfig.EXE_EXT);
			// Caps the child compiler's heap at 400 MB.
			command.add("-Xmx400m");
			command.add("-jar");
			command.add(jsJarPath);
			command.add("--charset");
			// Matches the UTF-8 used for the header comments written into the concatenated file.
			command.add("UTF8");
			command.add("--compilation_level");
			command.add(compilationLevel.name());
			command.add("--language_out");
			command.add("ECMASCRIPT5");
			command.add("--js");
			command.add(tmpJSFile.getPath());

			if (oneSourceFileOnly) {
				ILog.INFO( getClass(), "Invoking JS compressor: " + String.join(" ", command) + " for file: " + filesLists );
			}
			else {
				ILog.INFO( getClass(), "Invoking JS compressor: " + String.join(" ", command) + " for files:" + filesLists );
			}

			/*
			 *  Set up the process to redirect stderr to a temporary file,
			 *  and stdout to the output file
			 */

			ProcessBuilder pb = new ProcessBuilder(command);
			// tmpJSFile is passed as a canonical path, so it does not depend on this working
			// directory.
			pb.directory(baseDir);
			pb.redirectOutput(jsOutFile);
			pb.redirectError(stderrTmpFile);
			pb.environment().clear();
	
			// start process and wait for it to complete
			Process process = pb.start();
			
			// wait for process to exit
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				// Kill the child and wait again before reporting. Here the partial output in
				// jsOutFile is left in place.
				process.destroyForcibly();
				try {
					process.waitFor();
				} catch (InterruptedException e2) {
					// unlikely as it seems to already have been asked to exit above ^
				}

				throw new IOException("Compress process interrupted", e);
			}
			
			returnCode = process.exitValue();
			logCompressorOutput("JS", returnCode, stderrTmpFile);

			if (returnCode != 0) {
				// When compiled output exists, stderr is copied next to it as "<output>.err" so it
				// outlives the temp stderr file. Both messages name tmpJSFile, which the catch
				// below keeps on disk.
				if (jsOutFile.length() > 0) {
					String stderrFilePath = jsOutFile.getAbsolutePath() + ".err";
					Files.copy(stderrTmpFile.toPath(), new File(stderrFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
					
					throw new IOException("Failed JS compression, return code " + returnCode +
						", see file contents of stderr in path " + stderrFilePath + " and JS code in " + tmpJSFile);
				}
				else {
					throw new IOException("Failed JS compression, return code " + returnCode +
						", see file contents in temp-file of JS code in " + tmpJSFile);
				}
			}
		}
		catch (IOException e) {
			// A nonzero exit code means the process ran. Nulling both references keeps the stderr
			// and concatenated JS files on disk for diagnosis, because the finally block skips
			// null ones. An interruption or an earlier I/O failure leaves returnCode at 0, so
			// those temp files are still removed.
			if (returnCode != 0) {
				// keep the temp files for diagnosis on failure
				stderrTmpFile = null;
				tmpJSFile = null;
			}
			throw e;
		} catch (InvalidPathException e2) {
			if (jsFile != null) {
				throw new IOException("Invalid path \"" + jsFile + "\"", e2);
			} else {
				throw new IOException("Invalid path", e2);
			}
		}
		finally {
			/*
			 *  Remove the temporary concatenated file if we've used that,
			 *  and the stderr file, so that we don't leave stale
			 *  temporary files around after runs.
			 */
			if ( (!oneSourceFileOnly) && (tmpJSFile != null) ) {
				tmpJSFile.delete();
			}
			if (stderrTmpFile != null) {
				stderrTmpFile.delete();
			}
		}
	}

	/**
	 * Compress an HTML file using the HTML compressor.
	 * 
	 * @param htmlFile A file with HTML source.
	 * @param htmlOutFile The saved version that is compressed.
	 * @param outCharset The character set of <var>htmlFile</var> and used to save
	 * 	<var>htmlOutFile</var>; UTF-8 if null.
	 * @throws IOException If any I/O error occurs.
	 */
	public static void compressHTML(File htmlFile, File htmlOutFile, Charset outCharset) throws IOException {
		if (outCharset == null) {
			outCharset = Utilities.UTF8;
		}
		try {
			// The same charset decodes the input and encodes the output, and an existing output
			// file is truncated.
			String html = Files.readString(htmlFile.toPath(), outCharset);
			html = compressHTML(html);
			Files.writeString(htmlOutFile.toPath(), html, outCharset, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		}
		catch (InvalidPathException e) {
			throw new IOException("Invalid path \"" + htmlFile.getPath() + "\"", e);
		}
	}

	/**
	 * Compresses HTML using the HTML compressor.
	 *
	 * @param html The HTML source to compress.
	 * @return The compressed HTML source.
	 * @throws IOException Thrown if <var>html</var> can't be processed.
	 */
	public static String compressHTML(String html) throws IOException {
		// if concat only then just return the input html unaltered
		if (concatOnly) {
			return html;
		}
		try {
			HtmlCompressor compressor = new HtmlCompressor();
			compressor.setRemoveIntertagSpaces(true);
			compressor.setRemoveQuotes(true);
			compressor.setRemoveScriptAttributes(true);
			compressor.setRemoveStyleAttributes(true);
			compressor.setRemoveLinkAttributes(true);
			compressor.setRemoveFormAttributes(true);
			compressor.setRemoveInputAttributes(true);
			compressor.setSimpleBooleanAttributes(true);
			compressor.setRemoveJavaScriptProtocol(true);
			compressor.setRemoveSurroundingSpaces("br,p");
			compressor.setCompressCss(true);
			compressor.setCompressJavaScript(true);
			// Inline CSS is broken at about column 80, while -1 keeps inline JavaScript free of
			// inserted line breaks.
			compressor.setYuiCssLineBreak(80);
			compressor.setYuiJsDisableOptimizations(true);
			compressor.setYuiJsLineBreak(-1);
			// JavaScript inside the HTML keeps its variable names and all of its semicolons.
			compressor.setYuiJsNoMunge(true);
			compressor.setYuiJsPreserveAllSemiColons(true);
			// This IOException, like any failure inside the compressor, is caught below and
			// rewrapped with the HTML in the message.
			if (html == null) {
				throw new IOException("input HTML source is null");
			}
			String compressedHtml = compressor.compress(html);
			if (compressedHtml == null) {
				throw new IOException("compressedHtml is null");
			}
			return compressedHtml;
		} catch (Throwable t) {
			// Catching Throwable turns even runtime errors from the compressor into an
			// IOException. The message embeds the whole input, so it can be as large as the page.
			throw new IOException("Failed HTML compression:\n\n" + html, t);
		}
	}

	private void logCompressorOutput(String language, int returnCode, File stderrTmpFile) {
		// An empty stderr file leaves nothing to show, so a failure is still logged, with only the
		// return code.
		if (stderrTmpFile.length() > 0) {
			StringBuilder builder = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(stderrTmpFile), Utilities.UTF8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append('\n');
				}
			} catch (IOException err) {
				// If reading fails partway, the separator marks where the partial output stops.
				if (builder.length() > 0) {
					builder.append("...\n---\n");
				}
				builder.append("Error reading stderr file: " + err);
			}

			// Only a positive code counts as failure here; otherwise non-empty stderr is logged as
			// warnings. Each stderr line is indented four spaces under the header.
			if (returnCode > 0) {

				ILog.SEVERE( getClass(),
					"Failed " + language + " compression of file " + stderrTmpFile + ", return code " + returnCode +
					":\n    " + builder.toString().replace("\n", "\n    "));

			} else if (!builder.isEmpty()) {
				ILog.WARNING( getClass(),
					language + " compression resulted in warnings: " + stderrTmpFile + "\n:    " +
					builder.toString().replace("\n", "\n    "));
			}
		}
		else if (returnCode > 0) {
			ILog.SEVERE(
				getClass(),
				"Failed " + language + " compression of file " + stderrTmpFile +
				": return code " + returnCode
			);
		}
	}
	
}
