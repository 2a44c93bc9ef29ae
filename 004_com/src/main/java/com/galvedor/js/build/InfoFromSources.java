package com.galvedor.js.build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Retrieve information (JavaScript sources, CSS sources and settings) from HTML sources.
 */
public class InfoFromSources {
	/** Additional console messages? */
	static boolean debugEnabled = false;

	private static InfoFromSources instance;

	/**
	 * Singleton pattern.
	 *
	 * @see HTMLSourcesManager#getInstance(IWebServerCompression, ISourceResolver)
	 */
	public static InfoFromSources getInstance () {
		// Same lazy singleton as HTMLSourcesManager: the local copy is read once and checked again
		// under the lock.
		InfoFromSources instance = InfoFromSources.instance;
		if (instance == null) {
			synchronized (InfoFromSources.class) {
				if ((instance = InfoFromSources.instance) == null) {
					InfoFromSources.instance = instance = new InfoFromSources();
				}
			}
		}
		return instance;
	}


	static void log (String msg) {
		if (debugEnabled) System.out.println(msg);
	}

	/**
	 * Search the first quote (either single or double) in the given {@code line},
	 * from position {@code startPos}, and return the string between
	 * that quote and the next occurrence of the same quote.
	 * @throws ParseException in case the quoted string is not closed
	 */
	static String extractQuotedValue (String line, int startPos, int lineNumber) throws ParseException {
		// Uses whichever quote kind comes first from startPos. For example, with a='x' b="y" from
		// 0, the single quote at 2 wins and "x" is returned.
		int quoteIdx = line.indexOf('"', startPos);
		final int iSingle = line.indexOf('\'', startPos);
		if (quoteIdx < 0 || iSingle >= 0 && iSingle < quoteIdx) {
			quoteIdx = iSingle;
		}
		final char quote = line.charAt(quoteIdx);
		final int startIdx = quoteIdx + 1;
		final int endIdx = line.indexOf(quote, startIdx);
		// An unclosed quote is reported with its error offset just after the opening quote.
		if (endIdx < 0) {
			throw new ParseException("Missing end quote (line "+lineNumber+"): "+line, startIdx);
		}
		return line.substring(startIdx, endIdx);
	}

	// --------------------------------------
	// **** HTML parsing specific tools: ****
	// --------------------------------------

	static String findTagValue (String line, String tagName, String attributeName, int lineNumber, StringBuilder skipRemembered) throws ParseException {
		return findFilteredTagValue(line, tagName, attributeName, null, null, lineNumber, skipRemembered);
	}

	private static String findFilteredTagValue (String line, String tagName, String attributeName, String filterName, String filterValue, int lineNumber, StringBuilder skipRemembered) throws ParseException {
		boolean buildSpecific = false;
		final String searchSkip = " skipcompress";
		// The marker has a leading space, and it is removed before the tag is searched. A marked
		// tag is still recognized, but it is flagged as build-specific.
		final int posSkip = line.indexOf(searchSkip);
		if (posSkip > 0) {
			buildSpecific = true;
			line = line.replace(searchSkip, "");
		}
		// The tag must be followed by a space. A filter value must match exactly, otherwise the
		// tag is ignored.
		final int posTag = line.indexOf("<"+tagName+" ");
		if (posTag < 0) return null;
		final int posAttr = line.indexOf(attributeName, posTag);
		if (posAttr < 0) return null;
		if (filterName != null) {
			final int posFilter = line.indexOf(filterName, posTag);
			if (posFilter < 0) return null;
			final String foundValue = extractQuotedValue(line, posFilter, lineNumber);
			if (foundValue == null) return null;
			if (!foundValue.equals(filterValue)) return null;
		}
		final int len = line.length();
		// Spaces and '=' after the attribute name are skipped. The next character must be a quote,
		// so unquoted values yield null. For example, src = "a.js" gives "a.js".
		for (int i = posAttr + attributeName.length(); i < len; i++) {
			final char c = line.charAt(i);
			if (c == ' ' || c == '=') continue;
			if (c != '"' && c != '\'') return null;
			final String srcRef = extractQuotedValue(line, i, lineNumber);
			// A marked value goes into skipRemembered and null is returned, so the caller sees it
			// as skipped rather than found.
			if (buildSpecific && srcRef != null && skipRemembered != null) {
				skipRemembered.append(srcRef);
				return null;
			}
			return srcRef;
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// **** main InfoFromSources: parsing JavaScript and HTML sources for optional infos: ****
	// ---------------------------------------------------------------------------------------

	private static void printUsageAndExit () {
		System.err.println("syntax: [-debug] -op file, where 'op' is -sources");
		System.exit(9);
	}

	public static void main (String[] args) {
		String file = null;
		int operation = -1;        // 0 == sources, ...
		final int LEN = 1;
		final String SOURCES = "-sources";
		// At least two arguments are required. Exit code 9 means a usage error, 5 means a failure,
		// and 0 means success.
		if (args.length < LEN+1) printUsageAndExit();
		for (int i = 0; i < args.length; i++) {
			final String arg = args[i];
			switch (arg) {
				case "-debug" :
					debugEnabled = true;
					break;
				case "-nodebug" :
					debugEnabled = false;
					break;
				case SOURCES :
					operation = 0;
					break;
				default :
					// Only one non-option argument is accepted, and it is the file. A second one
					// ends with a usage error.
					if (file != null) printUsageAndExit();
					file = arg;
			}
		}
		if (file == null) printUsageAndExit();
		try {
			switch (operation) {
				case 0 :
					final List<String> jsSources = new ArrayList();
					final List<String> amdSources = new ArrayList();
					final List<String> cssSources = new ArrayList();
					InfoFromSources.getInstance().getSources(file, jsSources, amdSources, cssSources);
					break;
				default :
					printUsageAndExit();
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			System.exit(5);
		}
		System.exit(0);
	}

	// **** non-public methods of InfoFromSources: ****

	/**
	 * Not accessible from outside, use {@link #getInstance()} to retrieve the instance even singleton
	 */
	private InfoFromSources() {
	}

	/**
	 * Parse all the needed HTML source file {@code htmlFileName} for JavaScript and CSS.
	 *
	 * @param htmlFileName The path of the HTML source file to parse
	 * @param jsSources Output, filled on return, with JavaScript sources (excludes settings from HTML source <code>[SETTING-xyz]</code>, See {@link #getSources(String, BufferedReader, List, List, List, Map)}). The list is not cleared but appended to.
	 * @param amdSources Output, filled on return, with JavaScript AMD sources. The list is not cleared but appended to.
	 * @param cssSources Output, filled on return, with CSS sources. The list is not cleared but appended to.
	 * @throws FileNotFoundException if there is no existing (file) HTML source at the given path
	 * @throws ParseException in exceptions case
	 * @throws IOException in exceptions case
	 */
	public void getSources (String htmlFileName, final List<String> jsSources, final List<String> amdSources, final List<String> cssSources) throws IOException, ParseException {
		// Settings are passed as null here, so [SETTING-...] lines are consumed without being
		// collected.
		try (BufferedReader reader = new BufferedReader(new FileReader(htmlFileName))) {
			getSources(htmlFileName, reader, jsSources, amdSources, cssSources, null);
		}
	}

	/**
	 * Parse the given {@code reader}, extract JavaScript and CSS lists, as well as '[SETTING-xyz]' entries.
	 * <p>
	 * An example of a setting:
	 * <pre>
	 * [SETTING-installDir] = "/usr/share/mxserver/"
	 * </pre>
	 *
	 * @param sourceSimpleName the simple name of the source, e.g., 'iiziApp.html' - used only at logging time.
	 * @param reader The HTML source to parse for JavaScript, AMDJavaScript, CSS and 'settings', an opened stream on the HTML source.
	 * @param jsSources Output, filled on return, with JavaScript sources (excludes settings from HTML source <code>[SETTING-xyz]</code>, See {@link #getSources(String, List, List, List)}. The list is not cleared but appended to.
	 * @param amdSources Output, filled on return, with JavaScript AMD sources (excludes settings from HTML source <code>[SETTING-xyz]</code>, See {@link #getSources(String, List, List, List)}. The list is not cleared but appended to.
	 * @param cssSources Output, filled on return, with CSS sources. The list is not cleared but appended to.
	 * @param settings Optional output map of settings coming from '[SETTING-xyz] = "abcdef"'. Not cleared but appended to. May be given as {@code null} if no collecting needed.
	 * @throws ParseException in exceptions case
	 * @throws IOException in exceptions case
	 */
	public void getSources (final String sourceSimpleName, final BufferedReader reader, final List<String> jsSources, final List<String> amdSources, final List<String> cssSources, Map<String,String> settings) throws IOException, ParseException {
		log("\nParsing HTML file \""+sourceSimpleName+"\" for JavaScript and CSS sources\n");

		String line = null;
		final String theBegin = "[SKIP-build-BEGIN]";
		final String theEnd = "[SKIP-build-END]";
		boolean skipping = false;
		boolean amdSource = false;
		int lineNumber = 0;
		final StringBuilder skipRemembered = new StringBuilder();
		final LinkedHashSet<String> scriptSet = new LinkedHashSet(); // Keeps the order and detects double definitions
		final LinkedHashSet<String> skippedScriptSet = new LinkedHashSet();
		final LinkedHashSet<String> cssSet = new LinkedHashSet();
		final LinkedHashSet<String> skippedCssSet = new LinkedHashSet();
		boolean firstLogEntry = false;
		while ((line = reader.readLine()) != null) {
			String srcRef;
			lineNumber++;
			// The begin-marker line and every following line up to and including the line with the
			// end marker are ignored. Markers do not nest: the first end marker closes the block.
			final int pSkipBegin = line.indexOf(theBegin);
			if (pSkipBegin >= 0) {
				skipping = true;
				continue;
			} else if (skipping) {
				final int pSkipEnd = line.indexOf(theEnd);
				if (pSkipEnd >= 0) {
					skipping = false;
				}
				continue;
			}
			final String settingKey = "[SETTING-";
			final int pKey = line.indexOf(settingKey);
			// Setting lines never reach tag parsing, whether or not settings are collected. The
			// value is the first quoted string after '='. A repeated key overwrites the earlier
			// value.
			if (pKey >= 0) {
				if (settings != null) {
					final int pEqual = line.indexOf('=', pKey);
					if (pEqual < 0) {
						throw new ParseException("Invalid settings definition (line "+lineNumber+"): "+line, pKey);
					}
					String key = line.substring(pKey + settingKey.length(), pEqual).trim();
					String value = extractQuotedValue(line, pEqual + 1, lineNumber);
					settings.put(key, value);
					log(" - setting: "+key+" --> \""+value+"\"");
					firstLogEntry = true;
				}
				continue;

			}
			// Each marker line flips the AMD mode. Script sources between two markers go to
			// amdSources.
			if (line.indexOf("[TRANSFORM-AMD]") > 0) { // Toggles the AMD mode for the following script sources
				amdSource = (amdSource == false);
				continue;
			}
			
			line = line.trim();
			// The buffer is cleared for each line, so a non-empty value means a skip marker was
			// found on this line only.
			skipRemembered.setLength(0);
			if ((srcRef = findTagValue(line, "script", "src", lineNumber, skipRemembered)) != null) {
				if (amdSource) {
					// Duplicate AMD sources are silently ignored, including entries the caller
					// already put in the list. Duplicate plain scripts are an error.
					if (amdSources.contains(srcRef) == false) {
						amdSources.add(srcRef);
						log(" - AMD : "+srcRef);
						firstLogEntry = true;
					}
				} else {
					if (scriptSet.add(srcRef) == false) {
						throw new InternalError("JavaScript source "+srcRef+" in HTML file "+sourceSimpleName+" is added twice");
					}
				}
			} else if (skipRemembered.length() > 0) {
				if (amdSource) {
					// AMD source should NEVER be marked 'skipcompress'... that is an illegal setting
					System.err.println("\n - AMD: "+skipRemembered+"  ==>  *** SKIPPED ***  ==>  ILLEGAL SETTING !!!\n");
					throw new InternalError("Shouldn't be: AMD source "+skipRemembered+" should NEVER be marked with 'skipcompress' in the HTML file "+sourceSimpleName);
				}
				if (skippedScriptSet.add(skipRemembered.toString()) == false) {
					throw new InternalError("JavaScript source "+srcRef+" in HTML file "+sourceSimpleName+" is added twice to skipcompress'ed list");
				}
			} else if ((srcRef = findFilteredTagValue(line, "link", "href", "rel", "stylesheet", lineNumber, skipRemembered)) != null) {
				if (cssSet.add(srcRef) == false) {
					throw new InternalError("CSS "+srcRef+" in HTML file "+sourceSimpleName+" is added twice");
				}
			} else if (skipRemembered.length() > 0) {
				if (skippedCssSet.add(skipRemembered.toString()) == false) {
					throw new InternalError("CSS "+srcRef+" in HTML file "+sourceSimpleName+" is added twice to skipcompress'ed list");
				}
			}
		} // until EOF

		// A source marked skipcompress on any of its lines is removed, even if it also appears
		// unmarked. The remaining entries keep their first-seen order. The AMD list is not
		// filtered.
		cssSet.removeAll(skippedCssSet);
		cssSources.addAll(cssSet);

		scriptSet.removeAll(skippedScriptSet);
		jsSources.addAll(scriptSet);

		if (debugEnabled) {
			// firstLogEntry puts one blank line between groups that actually logged something.
			if (firstLogEntry) {
				log("");
				firstLogEntry = false;
			}
			// Logs the whole output list, including any entries the caller passed in.
			for (String src : cssSources) {
				log(" - CSS: "+src);
				firstLogEntry = true;
			}
			if (firstLogEntry) {
				log("");
				firstLogEntry = false;
			}
			for (String src : skippedCssSet) {
				log(" - CSS: "+src+" ==> *** skipped ***");
				firstLogEntry = true;
			}
			if (firstLogEntry) {
				log("");
				firstLogEntry = false;
			}
			for (String src : jsSources) {
				log(" - JS : "+src);
				firstLogEntry = true;
			}
			if (firstLogEntry) {
				log("");
				firstLogEntry = false;
			}
			for (String src : skippedScriptSet) {
				log(" - JS : "+src+" ==> *** skipped ***");
				firstLogEntry = true;
			}
			if (firstLogEntry) {
				log("");
				firstLogEntry = false;
			}
		}
	}

}
