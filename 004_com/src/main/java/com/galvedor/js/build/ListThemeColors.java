/*
 * Finds which CSS classes of a LESS theme use each color variable, so colors used in the same
 * places can be spotted. For each theme directory, color variables are read from variables.less
 * and each value is replaced by a unique identification color built from primes. Next, the .less
 * files that reference any color name are noted. The parent tree is then copied to a temporary
 * directory with the rewritten variables.less, and the noting files are compiled with lessc. The
 * compiled .l-css output is scanned for identification colors, which are mapped back to the
 * enclosing class selectors; all steps share one ThemeSource and the static prime counter.
 */
package com.galvedor.js.build;

import com.galvedor.prop.GColor;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Utilitaire pour lister les couleurs d'un thème en fonction de l'utilisation des couleurs dans les classes CSS.
 * Permet de voir facilement les couleurs similaires pouvant être fusionnées dans une couleur commune.
 */
public class ListThemeColors {
	/**
	 * Set by -v or -verbose and gates all progress output; because arguments are handled in order,
	 * it only affects themes named after the option.
	 */
	private static boolean verbose = false;

	/**
	 * Set by -l or -list; the per-line trace of compiled CSS also needs verbose.
	 */
	private static boolean traceLines = false;

	/**
	 * The index of each prefix is the case number used in processCssFile: 0 for '#', 1 for rgb(
	 * and 2 for rgba(. "rgb(" cannot match inside "rgba(", so no color is counted twice.
	 */
	private static final String[] COLOR_PREFIXES =
			new String[] {"#", "rgb(", "rgba("};

	/**
	 * 48 primes, each below 256, so any one of them fits in a single color byte.
	 */
	private static final int[] PRIMES =
			new int[] {13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89,
				97, 101, 103, 107, 109, 113, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181,
				191, 193, 197, 199, 211, 223, 227, 229, 233, 239, 241, 251};

	/**
	 * Index of the next unused prime, shared by all themes and reset to 0 by each new ThemeSource,
	 * so a color's code depends on the order colors are defined.
	 */
	private static int primeIndex;

	/**
	 * Calculate the next color ID that will be used for color identification (in another color value)
	 */
	private static int nextColorCode() {
		// Consumes one prime and also reads the following one; the 48th call throws, which limits
		// a theme to 47 colors.
		int code = primeIndex++;
		if (primeIndex == PRIMES.length)
			throw new InternalError("MORE prime numbers needed, too many colors: problem in color identification?");
		// Both outer bytes hold PRIMES[code] and the middle byte holds the next prime, e.g. the
		// first call gives 13 | 17<<8 | 13<<16 = 0x0D110D. With equal outer bytes the hex form
		// reads the same whichever byte is taken as red.
		return PRIMES[code] | PRIMES[primeIndex] << 8 | PRIMES[code] << 16;
	}

	/**
	 * main to get parameter of the themes to analyze
	 * @param args theme directories to process, or options (-v/-verbose, -l/-list)
	 */
	public static void main(String[] args) {
		// Set once a theme directory is processed; options alone end in the failure message.
		boolean okTheme = false;
		try {
			// An argument beginning with '-' or '/' is always read as an option, so a directory
			// argument cannot start with either; any other argument is processed at once with the
			// options seen so far.
			for (String arg : args)
				if (arg.startsWith("-") || arg.startsWith("/"))
					switch (arg.substring(1).toLowerCase())
					{
						case "v":
						case "verbose":
							verbose = true;
							break;
						case "l":
						case "list":
							traceLines = true;
							break;
						default:
							fail("Unknown option '" + arg + "'");
					}
				else
				{
					// The order matters: references are matched against the names collected first,
					// and compileTheme needs both the rewritten variables.less lines and the set
					// of referencing files.
					ThemeSource source = new ThemeSource(new File(arg));
					collectColorDefinitions(source.directory, source);
					collectReferences(source.directory, source);
					if (verbose)
					{
						//Print all references files to compile
						String files = source.referencingFiles.toString();
						System.out.println("Compile LESS files =\n  " + files.replace(", ", ",\n   "));
					}
					compileTheme(source);
					System.out.println("\n------------------------\n");
					source.printSummary();
					System.out.println("\n------------------------\n");
					okTheme = true;
				}
			if (!okTheme)
				fail("No directories specified to process");
		}
		catch (IOException e) {
			// An IOException stops processing of all remaining arguments; it is printed without
			// going through fail.
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Prints to standard error and ends the JVM with status 1, so the caller never continues.
	 */
	private static void fail(String message)
	{
		System.err.println(message);
		System.exit(1);
	}

	/**
	 * Walks the theme tree depth-first; listFiles gives null for a missing or unreadable
	 * directory, which is then skipped. A .less file other than variables.less that defines a new
	 * color aborts the run, since only variables.less is rewritten.
	 */
	private static void collectColorDefinitions(final File dir, final ThemeSource source)
			throws IOException
	{
		final File[] files = dir.listFiles();
		if (files != null)
		{
			if (verbose) {
				System.out.println(" - Processing directory " + dir.getAbsolutePath());
			}
			for (final File file : files) {
				if (file.isDirectory()) {
					collectColorDefinitions(file, source);
				} else if (file.getName().endsWith(".less")) {
					if (readColorDefinitions(source, file)) {
						//No solution to process a theme where there is other files with color definitions
						System.err.println(
								"Major theme problem: color definition(s) found in file \'" + file.getAbsolutePath()
								      + "\' that is not the main \'variables.less\' file");
						throw new IOException("Review the themes *.less files processing to support new format!");
					}
				}
			}
		}
	}

	/**
	 * Reads the color variable definitions of a LESS file. For the main variables.less file, the lines are kept
	 * and each color value is replaced by a generated identification color.
	 *
	 * @return true if new colors were defined in a file that is not the main variables.less file
	 */
	private static boolean readColorDefinitions(final ThemeSource source, final File file)
			throws IOException
	{
		// File.equals compares path strings, so this only matches when the listing yields the same
		// path form as the theme directory argument.
		final boolean isVariablesFile = file.equals(source.variablesFile);
		boolean isNewColor = false;
		if (verbose)
			System.out.println("    - Processing file " + file.getAbsolutePath());
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), "utf-8"))) {
			String line;
			ThemeColor theme;
			while ((line = reader.readLine()) != null) {
				// The raw line is stored before any test, so source.lines mirrors the whole file;
				// a color line is later overwritten at the last index.
				if (isVariablesFile)
					source.lines.add(line);
				line = line.trim();
				// Only trimmed lines of the form "@name: value;" are definitions, with a ':'
				// present and no space in the name.
				if (!line.isEmpty() && line.charAt(0) == '@') {
					final int len = line.length();
					if (line.charAt(len - 1) == ';')
					{
						int p = line.indexOf(':');
						if (p > 0) {
							String name = line.substring(1, p);
							if (name.indexOf(' ') < 0) {
								// s is an index into the trimmed line; the rewrite below keeps
								// everything before it, so "@name: " survives but the original
								// indentation is lost.
								int s = p + 1; //begin of value
								while (s < len && line.charAt(s) == ' ')
									s++;
								String value = null;
								int n = -1; //color type: 0 = hex or named color, 1 = rgb(, 2 = rgba(
								String text = line.substring(s, len - 1).trim();
								// Only a seven-character '#' value takes the hex branch and gives
								// type 0; an rgb( or rgba( value gives type 1 or 2; a name GColor
								// knows as a CSS3 color gives type 0. A value matching none of
								// these leaves value null and the line is not a color.
								if (text.startsWith("#") && text.length() == 7) {
									try {
										GColor.parseGColor(text);
										value = text;
										n = 0;
									}
									catch (ParseException parse) {
										// GColor parses only to validate; a value that looks like
										// a color but fails to parse stops the run.
										throw new InternalError("RGB[A] colors format in error: " + text, parse);
									}
								}
								else if (text.startsWith("rgb(") || text.startsWith("rgba(")) {
									try {
										GColor.parseGColor(text);
										value = text;
									}
									catch (ParseException parse) {
										throw new InternalError("RGB[A] color format in error: " + text, parse);
									}
									n = text.startsWith("rgb(") ? 1 : 2;
								}
								else if (GColor.getRGBColorFromCSS3Name(text) >= 0) {
									value = text;
									n = 0;
								}
								else {
									// A reference such as "@brand" is only taken when that color
									// was collected earlier, reading files and lines in order, and
									// it inherits that color's type.
									ThemeColor tc = source.colorsByName.get(text.substring(1));
									if (text.startsWith("@") && tc != null) { //reference to an already defined color
										value = text;
										n = tc.type;
									}
								}
								if (value != null) {
									if (n < 0)
										throw new InternalError("Unknown color type: color = " + value + ", line = " + line);
									// The first definition of a name wins; later ones are reported
									// and skipped without taking a code.
									if (source.colorsByName.containsKey(name)) {
										System.err.println("       - Color \'" + name + "\' = " + value + " --> ignored already defined!");
									}
									else {
										// Creating the ThemeColor consumes the next code, so even
										// a reference such as "@a: @b;" gets its own
										// identification color, which keeps aliases apart in the
										// compiled CSS.
										theme = new ThemeColor(name, value, n);
										source.colorsByName.put(name, theme);
										isNewColor = true;
										if (verbose)
											System.out.println("       - Color \'" + name + "\' = " + value);
										if (isVariablesFile) {
											//replace the color value by the generated identification color
											line = line.substring(0, s) + theme.toCss() + "; /* REPLACED */";
											source.lines.set(source.lines.size() - 1, line);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// True only for a file other than variables.less that defined a color not seen before; the
		// caller treats that as fatal.
		return isNewColor && !isVariablesFile;
	}

	private static void collectReferences(final File dir, final ThemeSource source) throws IOException {
		final File[] files = dir.listFiles();
		if (files != null) {
			if (verbose)
				System.out.println(" - Processing directory " + dir.getAbsolutePath());
			for (final File file : files) {
				if (file.isDirectory())
					collectReferences(file, source);
				else if (file.getName().endsWith(".less"))
					scanFileForReferences(file, source);
			}
		}
	}

	private static void scanFileForReferences(final File file, final ThemeSource source)
			throws IOException {
		if (verbose)
			System.out.println("    - Processing file " + file.getAbsolutePath());
		// The name array is built once and cached, so collectColorDefinitions must have finished
		// before this first call.
		String[] colors = source.colorNames();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), "utf-8"))) {
			String line;
			// Lines whose first character is '@' are skipped; the test is on the raw line, so an
			// indented '@' line is still scanned.
			while ((line = reader.readLine()) != null)
				if (!line.isEmpty() && line.charAt(0) != '@')
				{
					line = line.trim();
					for (String color : colors)
					{
						// The match may not be at position 0 of the trimmed line and is a plain
						// substring test, so "@brand" also matches "@brand-dark". The first hit
						// marks the file and ends reading it.
						if (line.indexOf("@" + color) > 0) {
							if (verbose)
								System.out.println("       - Refererence: " + line + " --> in file " + file.getAbsolutePath());
							source.referencingFiles.add(file);
							return;
						}
					}
				}
		}
	}

	/**
	 * Holds all state of one theme run: the rewritten variables.less lines, colors by name, files
	 * to compile and the temporary copy.
	 */
	private static class ThemeSource {
		private final File directory;
		private final File variablesFile;
		/**
		 * Every line of variables.less in order, color definitions replaced; written as-is to the
		 * temporary copy.
		 */
		private final ArrayList<String> lines = new ArrayList<>();
		private final HashMap<String, ThemeColor> colorsByName = new HashMap<>();
		private final LinkedHashSet<File> referencingFiles = new LinkedHashSet<>();
		/**
		 * Set by compileTheme; processCssFile strips this prefix from paths in its location tags.
		 */
		private Path tempDir;
		private final ArrayList<String> problems = new ArrayList<>();

		/**
		 * Built on first use and never refreshed; colorsByName must not change after that.
		 */
		private String[] colorNameCache;

		private ThemeColor[] colorCache;

		private ThemeSource(final File dir) {
			directory = dir;
			variablesFile = new File(dir, "variables.less");
			// Resets the shared prime counter so each theme's codes start again at 0x0D110D.
			primeIndex = 0;
		}

		private String[] colorNames() {
			String[] names = colorNameCache;
			if (names == null)
				names = colorNameCache = colorsByName.keySet()
						.toArray(new String[colorsByName.size()]);
			return names;
		}

		private ThemeColor[] colors() {
			ThemeColor[] list = colorCache;
			if (list == null)
				list = colorCache = colorsByName.values()
						.toArray(new ThemeColor[colorsByName.size()]);
			return list;
		}

		/**
		 * Report blocks come in HashMap order, which is unspecified; only the two name lists are
		 * sorted.
		 */
		private void printSummary() {
			System.out.println(
					"\n--- THEME " + directory.getName() + " ---\n\nFound " + colorsByName.size() + " colors.\n");
			final ArrayList<String> found = new ArrayList<>();
			final ArrayList<String> missing = new ArrayList<>();
			final Collection<ThemeColor> values = colorsByName.values();
			for (final ThemeColor color : values)
				color.printReport(found, missing);
			if (!found.isEmpty()) {
				System.out.println("\nReferenced color names:");
				Collections.sort(found);
				for (final String name : found)
					System.out.println(" - " + name);
			}
			if (!missing.isEmpty()) {
				System.out.println("\nUnreferenced color names:");
				Collections.sort(missing);
				for (final String name : missing)
					System.out.println(" - " + name);
			}
		}
	}

	private static void compileTheme(final ThemeSource source) throws IOException {
		// One-element array so the anonymous visitor can record the variables.less file it writes.
		final File[] written = new File[1];
		// createTempFile reserves a unique name; deleting it and creating a directory under that
		// name gives a fresh temporary directory.
		final File base = File.createTempFile("iizi", "theme");
		base.delete();
		base.mkdir();
		final ArrayList<File> toCompile = new ArrayList<>();
		File current = base;
		final Path root;
		try {
			source.tempDir = base.toPath();
			// The copy starts at the theme's parent directory, so the whole parent tree, sibling
			// directories included, is mirrored under the temporary directory.
			current = source.directory.getParentFile();
			root = current.toPath();
		}
		catch (InvalidPathException e) {
			throw new IOException("Invalid path \"" + current.getPath() + "\"", e);
		}
		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// relativize gives an empty path for root itself, so the temporary root is handled
				// too.
				Files.createDirectories(source.tempDir.resolve(root.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// copy .css and .less files with appropriate folder structure
				String name = file.toString();
				if (name.endsWith(".css") || name.endsWith(".less")) {
					Path path = source.tempDir.resolve(root.relativize(file));
					// The theme's own variables.less is regenerated from source.lines instead of
					// copied, so lessc sees identification colors rather than the real ones.
					if (file.toFile().equals(source.variablesFile)) {
						if (written[0] != null)
							throw new InternalError("variables.less already written!");
						else {
							written[0] = path.toFile();
							try (final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(written[0]), "UTF-8"))) {
								for (String line : source.lines) {
									writer.write(line);
									writer.newLine();
								}
							}
							if (ListThemeColors.verbose)
								System.out.println(" - Written new variables.less file: " + written[0].getAbsolutePath());
						}
					}
					else
						Files.copy(file, path);
					// The list holds the copies, so lessc output is written into the temporary
					// tree beside them.
					if (source.referencingFiles.contains(file.toFile()))
						toCompile.add(path.toFile());
				}
				return FileVisitResult.CONTINUE;
			}
		});
		for (File less : toCompile) {
			String lessFile = less.getAbsolutePath();
			// Example: "dark/theme.less" becomes "dark/theme.l-css"; cutting four characters keeps
			// the dot.
			String cssFile = lessFile.substring(0, lessFile.length() - 4) + "l-css"; //.less --> .l-css
			if (verbose)
				System.out.println(" - Compiling " + lessFile);
			// lessc is looked up as lessc.cmd in the npm folder under the APPDATA environment
			// variable; if it is absent the run stops.
			String lessc = System.getenv("APPDATA") + "\\npm\\lessc.cmd";
			if (!new File(lessc).exists())
				throw new InternalError("LESSC not found!");
			// Merging stderr into stdout lets one reader drain all output; output must be read
			// while the process runs, or it can block on a full pipe.
			final ProcessBuilder pb = new ProcessBuilder(lessc, lessFile, cssFile).redirectErrorStream(true);
			final Process p = pb.start();
			// Output is drained on a separate virtual thread while this thread waits for the exit
			// code.
			VirtualThreads.getVirtualThreads().startThread(new StreamPrinter(p.getInputStream()));
			try {
				final int exc = p.waitFor();
				if (exc != 0)
					throw new IOException("Failed execution LESSC " + exc + " for " + lessFile);
			}
			catch (final InterruptedException e) {
				throw new IOException("Failed execution LESSC for " + lessFile, e);
			}
		}
		// Scanning starts from the directory holding the written variables.less in the copy, so
		// only this theme's compiled files are read.
		if (written[0] == null)
			throw new InternalError("No written variables.less file found: review the code and theme!");
		processCssTree(source, written[0].getParentFile());
	}

	private static void processCssTree(final ThemeSource source, final File dir) throws IOException {
		final File[] files = dir.listFiles();
		if (files != null) {
			if (verbose)
				System.out.println(" - Processing directory " + dir.getAbsolutePath());
			for (final File file : files) {
				if (file.isDirectory())
					processCssTree(source, file);
				else if (file.getName().endsWith(".l-css"))
					processCssFile(source, file);
			}
		}
	}

	/**
	 * Line-based scanner of lessc output. It tracks brace nesting and the current selector group,
	 * and credits each identification color found at nesting level 1 to every selector of that
	 * group. One-line rules are rejected, and grouped selectors are expected one per line, each
	 * ending with ',' except the last, which carries '{'.
	 */
	private static void processCssFile(final ThemeSource source, final File file)
			throws IOException
	{
		if (verbose)
			System.out.println("*** Process CSS: " + file.getAbsolutePath());
		int i = 0; //line number
		String cssFile = file.getAbsolutePath();
		String tempPath = source.tempDir.toFile().getAbsolutePath();
		// Makes the location tag relative, e.g. "<temp>/dark/theme.l-css" becomes
		// "dark/theme.l-css"; the +1 drops the separator.
		if (cssFile.startsWith(tempPath))
			cssFile = cssFile.substring(tempPath.length() + 1);
		try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8")))
		{
			String line;
			int comments = -1; //position of an open comment, -1 when outside a comment
			String lastClass = "<none>";
			// 0 outside any rule, 1 inside a class rule, higher inside nested blocks such as
			// @media.
			int nestedLevel = 0;
			int idx;
			int pos, end;
			String class2;
			// Selectors of the current group; cleared when nesting drops back to 0.
			LinkedHashSet<String> classes = new LinkedHashSet<>();
			while (true) {
				if (nestedLevel < 0)
					throw new InternalError("Nesting problem");
				if ((line = reader.readLine()) == null)
					break;
				i++;
				pos = line.length();
				end = pos;
				// The loop only peels trailing spaces; its body runs once per non-blank line and
				// always ends in break, so each break below means "go to the next line". A line of
				// only spaces never reaches the body.
				while (pos != 0) { //skip trailing spaces
					if (line.charAt(pos - 1) == ' ')
						pos--;
					else {
						if (pos != end)
							line = line.substring(0, pos);
						if (verbose && traceLines)
							System.out.println("Line " + i + ": " + line);
						if (comments < 0) {
							comments = line.indexOf("/*");
							if (comments >= 0) {
								pos = line.indexOf("*/", comments + 2);
								if (pos <= 0)
									break;
								line = line.substring(0, comments) + line.substring(pos + 2);
								comments = -1;
							}
						}
						else {
							pos = line.indexOf("*/");
							if (pos < 0)
								break;
							line = line.substring(pos + 2);
							comments = -1;
						}
						line = line.trim();
						if (line.isEmpty())
							break;
						// A closing brace drops one level, and reaching 0 resets the group state;
						// the rest of that line still goes through the color search below.
						if (line.charAt(0) == '}') {
							if (nestedLevel == 0)
								throw new InternalError("Unexpected end of class definition (line#=" + i + "): " + line);
							else if (--nestedLevel == 0) {
								lastClass = "<none>";
								classes.clear();
							}
						}
						else {
							// Selector lines starting with '.' always end with break and never
							// reach the color search.
							if (line.charAt(0) == '.')
							{
								idx = line.indexOf('{');
								pos = line.indexOf(',');
								// Example: ".btn," adds ".btn" without changing nesting; the next
								// line ".btn-lg {" adds ".btn-lg" and opens the rule, so colors
								// inside are credited to both.
								if (pos > 0) { //class followed by other classes
									if (idx < pos && idx > 0)
										throw new InternalError("Unexpected end of class: " + line);
									else if (line.indexOf(',', pos + 1) > 0)
										throw new InternalError("Unexpected begin of second class definition: " + line);
									else if (line.indexOf('}', pos + 1) > 0)
										throw new InternalError("Not well formed class, end of class definition found: " + line);
									else if (nestedLevel > 1)
										throw new InternalError("Not really well formed, unexpected class definition: " + line);
									class2 = line.substring(0, pos).trim();
								}
								else if (idx > 0) {
									if (nestedLevel > 1)
										throw new InternalError("Not well formed class, already inside class definition: " + line);
									else if (line.indexOf('}', idx + 1) > 0)
										throw new InternalError("Not well formed class, end of class definition found: " + line);
									else {
										class2 = line.substring(0, idx).trim();
										// A class rule inside @media reaches level 2, where
										// identified colors stop the run.
										nestedLevel++;
									}
								}
								else
									throw new InternalError("Not understood, line begins with '.' but does not contain comma or \'{\': " + line);
								// The duplicate is only reported; the group keeps one entry.
								if (!classes.add(class2))
									System.out.println("Class " + class2 + " defined multiple times: " + line);
								lastClass = class2;
								break;
							}
							else if (line.indexOf('{') > 0) {
								nestedLevel += 1;
								break;
							}
						}
						// j tracks the prefix index and selects the case below.
						int x, j = -1, strt;
						for (final String prefix : COLOR_PREFIXES) {
							j++;
							searchColor:
							for (x = line.indexOf(prefix); x >= 0; x = line.indexOf(prefix, x + 1)) {
								String color = null;
								switch (j) {
								case 0: //#
									strt = x;
									// A hex color needs seven characters plus a delimiter inside
									// the line, so "color: #0d110d;" yields "#0d110d" while a code
									// ending the line is rejected.
									if (strt + 7 < line.length())
									{
										for (int z = 1; z < 6; z++) {
											char c = line.charAt(strt + z);
											char lower = Character.toLowerCase(c);
											if (!((lower >= '0' && lower <= '9') || (lower >= 'a' && lower <= 'f')))
											{
												System.err.println("Color # code found in strange character (" + c + ") : " + line.substring(strt) + " --> " + line);
												continue searchColor;
											}
										}
										// The character after the seven-character code must be a
										// space, ';', ',' or ')'.
										if (" ;,)".indexOf(line.charAt(strt + 7)) < 0) {
											System.err.println("Color # found, but not a valid delimiter after for hex code: " + line.substring(strt) + " --> " + line);
											continue searchColor;
										}
										color = line.substring(strt, strt + 7);
									}
									else {
										System.err.println("Color # found, but no space for hex code: " + line.substring(strt) + " --> " + line);
										continue searchColor;
									}
									break;
								case 1: //rgb(
								case 2: //rgba(
									// The color runs to the first ')' after the prefix, e.g.
									// "rgb(13, 17, 13)".
									strt = line.indexOf(')', x + 4);
									if (strt < 0) {
										System.err.println("Color " + prefix + " found,  " + line.substring(x) + " --> " + line);
										continue searchColor;
									}
									else
										color = line.substring(x, strt + 1);
									break;
								}
								if (color != null) {
									String classes2 = "[" + cssFile + ":" + i + "]";
									String belonger = nestedLevel > 0 ? lastClass : "<none>";
									ThemeColor p = null;
									boolean found = false;
									for (final ThemeColor each : source.colors()) {
										// A color matches either its exact toCss text or the
										// six-digit hex of its code; because the outer bytes are
										// equal, "#0d110d" equals the hex of rgb(13, 17, 13).
										if (each.toCss().equals(color) || String.format("#%06x", each.code).equals(color)) { //lessc writes rgb() as hex
											found = true;
											p = each;
											break;
										}
									}
									if (found) {
										// An identified color must sit directly inside a class
										// rule; at level 0 or deeper than 1 the run stops.
										if (nestedLevel == 0)
											throw new InternalError("Excepted color inside class definition, line " + i + ": " + line);
										else if (nestedLevel > 1)
											throw new InternalError("Nested @media (?) color inside class definition not supported, line " + i + ": " + line);
										else if (p != null)
											p.addClasses(classes, classes2);
										else
											throw new InternalError("Impossible: " + line);
									}
									else {
										// A color not matching any identification color is
										// recorded with its location tag and enclosing class.
										source.problems.add(classes2 +
												": Unidentified color in class \"" + belonger + "\": " + line.trim());
									}
								}
								else
									System.err.println("Internal error, no color " + prefix + " found: " + line.substring(x) + " --> " + line);
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * One collected color variable with its original value, its identification code and the
	 * selectors found using it.
	 */
	private static class ThemeColor {
		private final String name;
		private final String value;
		private final int type; //0 = hex or named color, 1 = rgb(, 2 = rgba(
		private final int code; //identification color code
		/**
		 * Filled on the first toCss call; the verbose message is printed only then.
		 */
		private String cachedCss;

		private final LinkedHashSet<String> classNames = new LinkedHashSet<>();

		private ThemeColor(final String name, final String value, int type) {
			this.name = name;
			this.value = value;
			this.type = type;
			// Takes the next code from the shared counter, so creation order decides the code.
			code = nextColorCode();
		}

		private String toCss()
		{
			String css = cachedCss;
			if (css == null)
			{
				switch (type)
				{
					case 0:
						// Example: 0x0D110D gives "d110d", padded to "0d110d", so the result is
						// "#0d110d".
						css = Integer.toHexString(code);
						while (css.length() < 6)
							css = "0" + css;
						css = "#" + css;
						break;
					case 1:
						// The low byte comes first: 0x0D110D gives "rgb(13, 17, 13)".
						css = "rgb(" + (code & 255) + ", " + ((code >> 8) & 255) + ", " + ((code >> 16) & 255) + ")";
						break;
					case 2:
						// The alpha is "0." followed by the decimal code, e.g. "0.856333", so it
						// differs for every color.
						css = "rgba(" + (code & 255) + ", " + ((code >> 8) & 255) + ", " + ((code >> 16) & 255) + ", 0." + code + ")";
						break;
				}
				cachedCss = css;
				if (verbose)
					System.out.println("> new color " + css + " created --> " + name + " --> was " + value);
			}
			return css;
		}

		private void addClasses(final Collection<String> classNames, final String file)
		{
			// A color found in a rule opened by a non-class selector reaches here with an empty
			// set and throws.
			if (classNames.isEmpty())
				throw new InternalError(file + ": Add class called with no classes!");
			else
			{
				// The entries are copied, so clearing the parser's set later leaves this color's
				// names intact.
				this.classNames.addAll(classNames);
				if (verbose)
					if (classNames.size() == 1)
						System.out.println(file + ": color definition found in class [" + classNames.iterator().next() + "]");
					else
						System.out.println(file + ": color definitions found in classes " + classNames);
			}
		}

		/**
		 * Example: selectors ".a" and ".b" with value "#337ab7" print ".a,", ".b {", "  #337ab7"
		 * and "}"; a color with no selectors is only listed as unreferenced.
		 */
		private void printReport(final ArrayList<String> found, final ArrayList<String> missing) {
			final int size = classNames.size();
			if (size > 0) {
				found.add(name);
				System.out.println();
				System.out.println("/* COLOR: \"" + name + "\" */");
				int i = 0;
				for (final String className : classNames)
					System.out.println(className + (++i == size ? " {" : ","));
				System.out.println("  " + value);
				System.out.println("}");
			}
			else
				missing.add(name);
		}
	}

	/**
	 * Copies a process's output line by line to standard error until end of stream.
	 */
	private static class StreamPrinter implements Runnable {
		private final BufferedReader reader;

		private StreamPrinter(final InputStream input) throws UnsupportedEncodingException {
			reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
		}

		@Override
		public void run() {
			String message;
			while (true) {
				try {
					// A read error only skips to the next read; the loop ends only when readLine
					// returns null.
					if ((message = reader.readLine()) == null)
						break;
				}
				catch (final IOException e) {
					//read errors are ignored, reading goes on
					continue;
				}
				System.err.println(message);
			}
		}
	}
}
