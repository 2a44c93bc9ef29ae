package com.galvedor.js.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.text.ParseException;
import java.util.List;

/**
 * Transforms an HTML source file (e.g., 'iiziApp.html') into the HTML of a build configuration (local or remote,
 * development or production), using the same line based markers as {@link InfoFromSources}:
 * <ul>
 * <li><code>[SKIP-build-BEGIN]</code> ... <code>[SKIP-build-END]</code>: lines that are no part of a build;</li>
 * <li><code>[TRANSFORM-AMD]</code>: toggles the AMD section for the following script sources;</li>
 * <li><code>[SETTING-xyz] = "value"</code>: a build setting, left for {@link InfoFromSources} to collect;</li>
 * <li>the <code>skipcompress</code> attribute of a script or stylesheet tag: that source is not compressed.</li>
 * </ul>
 *
 * @see HTMLSourceInfo
 * @see HTMLSourcesManager
 */
public class TransformHTMLSource {

	/**
	 * The Dojo environment and loader sources, left out of the compressed bundle (see
	 * {@link HTMLSourceInfo.Config#getCompressedJS()}) and so kept as their own script tags.
	 */
	static final List<String> notBundledSources = List.of("iz/dojoenv.js", "common/dojo.js");

	private static TransformHTMLSource instance;

	/**
	 * Singleton pattern.
	 */
	public static TransformHTMLSource getInstance () {
		TransformHTMLSource instance = TransformHTMLSource.instance;
		if (instance == null) {
			synchronized (TransformHTMLSource.class) {
				if ((instance = TransformHTMLSource.instance) == null) {
					TransformHTMLSource.instance = instance = new TransformHTMLSource();
				}
			}
		}
		return instance;
	}

	/**
	 * Not accessible from outside, use {@link #getInstance()} to retrieve the singleton instance.
	 */
	private TransformHTMLSource() {
	}

	/**
	 * Read and transform the HTML source file {@code htmlFile} (UTF-8) for a build configuration.
	 * The HTML is handled line by line, one tag per line, as {@link InfoFromSources} parses it.
	 * <p>
	 * The <code>skipcompress</code> attributes, the <code>[SETTING-xyz]</code> lines and the
	 * <code>[TRANSFORM-AMD]</code> lines are always kept: the setting and AMD lists are taken from the result
	 * with {@link InfoFromSources}, and {@link HTMLSourcesManager} strips <code>" skipcompress"</code> itself.
	 *
	 * @param htmlFile The HTML source file.
	 * @param isLocal True for the local version, false for the remote version: selects the names of the compressed
	 *            CSS and JS files referenced by the production version (<code>&lt;name&gt;-build-local-prod.css</code>
	 *            and <code>.js</code>, or <code>-build-remote-prod.</code>, as {@link HTMLSourceInfo} writes them).
	 *            It changes nothing in a development version.
	 * @param isDevel True for the development version: every script and stylesheet tag is kept as is. False for the
	 *            production version: the tags of the sources that go into the minified CSS and compressed JS (those
	 *            not marked <code>skipcompress</code>, outside <code>[SKIP-build]</code> blocks, scripts also outside
	 *            AMD sections and other than the Dojo environment and loader) are removed, the first one of each kind
	 *            being replaced by a tag referring to the minified CSS or compressed JS file, marked
	 *            <code>skipcompress</code> since it is no source to compress. AMD scripts keep their tags: each one is
	 *            compressed separately under its own name.
	 * @param isFinal True for the HTML delivered to clients: the <code>[SKIP-build-BEGIN]</code> to
	 *            <code>[SKIP-build-END]</code> blocks, marker lines included, are removed. False for the HTML only used
	 *            to obtain the source lists: the blocks are kept, {@link InfoFromSources} skips them itself.
	 * @return The transformed HTML source.
	 * @throws IOException if the file can't be read
	 * @throws ParseException if a quoted attribute value is not closed
	 */
	public String transform (File htmlFile, boolean isLocal, boolean isDevel, boolean isFinal) throws IOException, ParseException {
		final String theBegin = "[SKIP-build-BEGIN]";
		final String theEnd = "[SKIP-build-END]";
		final String name = htmlFile.getName();
		final String bundlePrefix = name.substring(0, name.indexOf('.')) + "-build-" + (isLocal? "local" : "remote") + "-prod.";
		final StringBuilder html = new StringBuilder();
		boolean skipping = false;
		boolean amdSource = false;
		boolean jsBundleAdded = false;
		boolean cssBundleAdded = false;
		int lineNumber = 0;
		String line;
		try (BufferedReader reader = Files.newBufferedReader(htmlFile.toPath(), StandardCharsets.UTF_8)) {
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				final boolean skipLine = skipping || line.indexOf(theBegin) >= 0;
				if (line.indexOf(theBegin) >= 0) {
					skipping = true;
				} else if (skipping) {
					if (line.indexOf(theEnd) >= 0) {
						skipping = false;
					}
				} else if (line.indexOf("[SETTING-") >= 0) {
					// A setting line is kept as is
				} else if (line.indexOf("[TRANSFORM-AMD]") > 0) { // Toggles the AMD mode for the following script sources
					amdSource = (amdSource == false);
				} else if (!isDevel) {
					final String trimmed = line.trim();
					final String indent = line.substring(0, line.indexOf(trimmed));
					String srcRef = InfoFromSources.findTagValue(trimmed, "script", "src", lineNumber, new StringBuilder());
					if (srcRef != null) {
						if (!amdSource && !notBundledSources.contains(srcRef)) {
							InfoFromSources.log(" - JS : " + srcRef + " ==> " + bundlePrefix + "js");
							if (!jsBundleAdded) {
								html.append(indent).append("<script type=\"text/javascript\" src=\"").append(bundlePrefix).append("js\" skipcompress></script>\n");
								jsBundleAdded = true;
							}
							continue;
						}
					} else if ((srcRef = findStylesheet(trimmed, lineNumber)) != null) {
						InfoFromSources.log(" - CSS: " + srcRef + " ==> " + bundlePrefix + "css");
						if (!cssBundleAdded) {
							html.append(indent).append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(bundlePrefix).append("css\" skipcompress>\n");
							cssBundleAdded = true;
						}
						continue;
					}
				}
				if (!isFinal || !skipLine) {
					html.append(line).append('\n');
				}
			}
		} catch (InvalidPathException x) {
			throw new IOException("Invalid path \"" + htmlFile.getPath() + "\"", x);
		}
		return html.toString();
	}

	/**
	 * Return the <code>href</code> of the stylesheet link tag in the given {@code line}, or null if the line has no
	 * such tag or the tag is marked <code>skipcompress</code>.
	 */
	private static String findStylesheet (String line, int lineNumber) throws ParseException {
		final String href = InfoFromSources.findTagValue(line, "link", "href", lineNumber, new StringBuilder());
		if (href == null) return null;
		final int posRel = line.indexOf("rel", line.indexOf("<link "));
		if (posRel < 0) return null;
		return "stylesheet".equals(InfoFromSources.extractQuotedValue(line, posRel, lineNumber))? href : null;
	}
}
