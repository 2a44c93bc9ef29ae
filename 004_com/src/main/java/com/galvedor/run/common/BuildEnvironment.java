/*
 * Lays out, downloads and checks a private toolchain for mobile app builds under one install root:
 * a JDK, Node.js with npm and Cordova modules, and, when Android is wanted, Gradle and the Android
 * command-line SDK. The host OS and CPU are detected once when the class loads. Instance setup
 * follows a fixed order, driven by getInstance: constructor, getJavaEnvironment (Android only),
 * initialize, getVersions, then checkAndroidEnvironment. Each step reads fields, envVars and the
 * PATH list that earlier steps filled, and later steps pass cachedEnvVars to child processes. Each
 * step returns a BuildReply, and getInstance turns any non-OK reply into an IOException.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.PropProgressMonitor;
import com.galvedor.Utilities;
import com.galvedor.run.RuntimeBuilderSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Static fields describe the host and are shared by every instance. Instance fields point into one
 * build root and are filled step by step by the setup methods, so reading one before its step has
 * run gives null.
 */
public class BuildEnvironment {
	/**
	 * Exactly one of isWindows, isMac and isLinux is true. Any host that is not Windows and whose
	 * os.name does not start with "mac" counts as Linux.
	 */
	public static final boolean isWindows;
	public static final boolean isMac;
	public static final boolean isLinux;
	/**
	 * True when os.arch is "arm64" or "aarch64". On macOS and Linux it selects the ARM Node.js
	 * archive in installNodeJs.
	 */
	public static final boolean isARM64;

	public static final char sep;
	public static final char pathSep;
	/**
	 * Follows the Windows test rather than the line.separator property: CRLF on Windows, LF
	 * elsewhere.
	 */
	public static final String lineSep;
	/**
	 * These extensions are empty strings off Windows, so for example "java" + EXE_EXT names the
	 * bare "java" binary there.
	 */
	public static final String EXE_EXT;
	public static final String BAT_EXT;
	public static final String CMD_EXT;

	/**
	 * On Windows these are "node.exe" and "npm.cmd". Elsewhere they are "node" and "npm", resolved
	 * inside nodeBinDir by initialize.
	 */
	private static final String nodeExeName;
	private static final String npmExeName;

	/**
	 * These are static but are assigned by the instance method initialize, so the last instance
	 * initialized decides the values that cordovaCommand and every other instance see.
	 */
	static String nodeExePath;
	static String npmExePath;
	private static String cordovaExePath;
	/**
	 * Set by initHomebrewEnvironment on macOS only. gemBinDir also marks that the Homebrew setup
	 * has already run.
	 */
	private static String homebrewBinDir;
	private static String homebrewSbinDir;
	private static String rubyDir;
	private static String rubyBinDir;
	private static String gemBinDir;

	/**
	 * Owner read/write/execute and group read/execute. Applied to the generated SDK manager
	 * scripts so they can be run directly on POSIX systems.
	 */
	static final Set<PosixFilePermission> privatePermissions = PosixFilePermissions.fromString("rwxr-x---");

	static {
		// Locals let each branch compute its value first, because every static final field can be
		// assigned only once.
		final boolean _isWindows;
		final boolean _isMac;
		final boolean _isLinux;

		String exe = "", bat = "", cmd = "", nodeExe = "node", npmExe = "npm";

		sep = File.separatorChar;
		pathSep = File.pathSeparatorChar;
		// Windows is recognised by the backslash file separator rather than by os.name.
		_isWindows = sep == '\\';
		lineSep = _isWindows ? "\r\n" : "\n";

		if (_isWindows) {
			exe = ".exe";
			bat = ".bat";
			cmd = ".cmd";
			nodeExe = "node.exe";
			npmExe = "npm.cmd";

			_isMac = _isLinux = false;
		}
		else {
			// For example "Mac OS X" lower-cases to "mac os x", which starts with "mac".
			_isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
			_isLinux = !_isMac;
		}

		isWindows = _isWindows;
		isMac = _isMac;
		isLinux = _isLinux;

		// The empty default keeps toLowerCase from failing when os.arch is missing. Any value
		// other than the two names counts as not ARM.
		String arch = System.getProperty("os.arch", "").toLowerCase();
		isARM64 = arch.equals("arm64") || arch.equals("aarch64");

		EXE_EXT = exe;
		BAT_EXT = bat;
		CMD_EXT = cmd;

		nodeExeName = nodeExe;
		npmExeName = npmExe;
	}


	/**
	 * Builds the argument list for running the Cordova executable with telemetry and update checks
	 * turned off. On Windows the cordova.cmd batch file is started through "cmd.exe /c".
	 * cordovaExePath is set by initialize, so that must run first. Example on Linux:
	 * cordovaCommand("--version") gives [<nodeBin>/cordova, --no-telemetry, --no-update-notifier,
	 * --version].
	 */
	static List<String> cordovaCommand(String... args) {
		final List<String> list = new ArrayList<>();

		if (isWindows) {
			list.add("cmd.exe");
			list.add("/c");
		}

		list.add(cordovaExePath);
		list.add("--no-telemetry");
		list.add("--no-update-notifier");

		for (String arg : args)
			list.add(arg);

		return list;
	}


	public static final String TARGET_IOS_VERSION = "15.0";


	/**
	 * getVersions installs these modules globally, in this order, when the Cordova binary is
	 * missing. macOS adds ios-deploy, and the other hosts add loud-rejection instead. The static
	 * block above has already set isMac, because static initializers run in textual order.
	 */
	private static final String cordovaModules[] = isMac ? new String[] {
		"cordova-custom-config",
		"ios-deploy",
		"cordova@12.0.0",
		"cordova-common@6.0.0",
		"cordova-fetch@5.0.0"
	}
	: new String[] {
		"cordova-custom-config",
		"cordova@12.0.0",
		"cordova-common@6.0.0",
		"cordova-fetch@5.0.0",
		"loud-rejection"
	};


	/**
	 * Finds the Homebrew prefix and its Ruby, then runs gem, ruby and pod with an extended PATH to
	 * find the gem executable directory and log the tool versions. Every failure throws a
	 * RuntimeException. Only getExternalProcessEnvironment calls it, and only on macOS.
	 */
	private static void initHomebrewEnvironment() {
		// gemBinDir is assigned as soon as the gem directory is found, so any later call returns
		// at once without re-running the commands.
		if (gemBinDir != null)
			return;

		String path = System.getenv("PATH");
		File brewDir = new File("/opt/homebrew/opt"); // Look in directory "/opt/homebrew" for *Apple Silicon* Mac OS installation
		// Look in directory "/usr/local" for "Intel" Mac OS
		if (!brewDir.isDirectory() && !(brewDir = new File("/usr/local/opt")).isDirectory())
			throw new RuntimeException("Cannot find homebrew directory: it's neither '/opt/homebrew/opt' (Apple Silicon) or '/usr/local/opt' (Intel)");


		// The prefix is the parent of "opt": for example /opt/homebrew/opt gives /opt/homebrew, so
		// the tools are in /opt/homebrew/bin and /opt/homebrew/sbin.
		File dir = brewDir.getParentFile();

		homebrewBinDir = new File(dir, "bin").getPath();
		homebrewSbinDir = new File(dir, "sbin").getPath();

		// The directories are joined with ':' and placed before the inherited PATH so Homebrew
		// tools are found first.
		String libPath = homebrewBinDir + ':' + homebrewSbinDir + ':' + path;

		// dir is reused. When Ruby's directory is missing, the method skips to the final throw,
		// which names this path.
		dir = new File(brewDir, "ruby");
		if (dir.isDirectory()) {
			rubyDir = dir.getPath();

			rubyBinDir = new File(dir, "bin").getPath();

			// libPath is now rubyBin:ruby:brewBin:brewSbin:<inherited PATH>.
			libPath = rubyBinDir + ':' + rubyDir + ':' + libPath;

			// Both directories are required because getExternalProcessEnvironment later points
			// LDFLAGS and CPPFLAGS at rubyDir/lib and rubyDir/include.
			dir = new File(rubyDir, "lib");
			if (!dir.isDirectory())
				throw new RuntimeException("Cannot find ruby's 'lib' directory: \"" + dir + '"');

			dir = new File(rubyDir, "include");
			if (!dir.isDirectory())
				throw new RuntimeException("Cannot find ruby's 'include' directory: \"" + dir + '"');


			// Each command string is split on single spaces into the executable and its arguments.
			String exec = rubyBinDir + "/gem environment gemdir";
			try {
				Process process;
				byte b[];
				int n;
				String s;
				// Merging stderr into stdout means any error text from the command is also part of
				// what is read below.
				ProcessBuilder pb = new ProcessBuilder(exec.split(" ")).redirectErrorStream(true);
				pb.environment().put("PATH", libPath);
				process = pb.start();

				try (final InputStream in = process.getInputStream()) {
					// The method waits for the process to exit, then keeps only the first read, at
					// most 256 bytes, trimmed. Empty output is treated as a failure.
					process.waitFor();

					b = new byte[256];
					n = in.read(b);
					s = new String(b, 0, n).trim();
					if (s.isEmpty())
						throw new RuntimeException("Found gem's environment directory empty!");

					// If gemdir prints some directory D, the gem executables are expected in
					// D/bin.
					dir = new File(s, "bin");
					if (!dir.isDirectory())
						throw new RuntimeException("Found gem's environment directory \"" + s + "\", but the 'bin' subdirectory is not found: \"" + dir + '"');

					gemBinDir = dir.getPath();

					// The gem directory goes in front so the pod command below resolves through
					// it.
					libPath = gemBinDir + ':' + libPath;

					ILog.WARNING(BuildEnvironment.class, "Gem's environment binary directory = " + gemBinDir);
				}

				exec = rubyBinDir + "/ruby -v";
				pb = new ProcessBuilder(exec.split(" ")).redirectErrorStream(true);
				pb.environment().put("PATH", libPath);
				process = pb.start();

				try (final InputStream in = process.getInputStream()) {
					process.waitFor();

					b = new byte[256];
					n = in.read(b);
					s = new String(b, 0, n).trim();
					if (s.isEmpty())
						throw new RuntimeException("Found Ruby's version empty!");

					ILog.WARNING(BuildEnvironment.class, "Ruby version = " + s);
				}

				exec = rubyBinDir + "/gem -v";
				pb = new ProcessBuilder(exec.split(" ")).redirectErrorStream(true);
				pb.environment().put("PATH", libPath);
				process = pb.start();

				try (final InputStream in = process.getInputStream()) {
					process.waitFor();

					b = new byte[256];
					n = in.read(b);
					s = new String(b, 0, n).trim();
					if (s.isEmpty())
						throw new RuntimeException("Found gem's version empty!");

					ILog.WARNING(BuildEnvironment.class, "Gem version = " + s);
				}

				// pod runs from the gem directory with the extended PATH and with LANG forced to a
				// UTF-8 locale. Its output is read with a larger 1024-byte buffer.
				exec = gemBinDir + "/pod --version";
				pb = new ProcessBuilder(exec.split(" ")).redirectErrorStream(true);
				pb.environment().put("PATH", libPath);
				pb.environment().put("LANG", "en_US.UTF-8");
				process = pb.start();

				try (final InputStream in = process.getInputStream()) {
					process.waitFor();

					b = new byte[1024];
					n = in.read(b);
					s = new String(b, 0, n).trim();
					if (s.isEmpty())
						throw new RuntimeException("Found pod's version empty!");

					ILog.WARNING(BuildEnvironment.class, "Pod (CocoaPods) version = " + s);
				}
				// Success returns here. Falling out of the if block means the Ruby directory was
				// absent.
				return;
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Throwable e) {
				throw new RuntimeException("Failed executing command: \"" + exec + "\"\nPATH = " + libPath);
			}
		}
		throw new RuntimeException("Ruby not installed: cannot find directory \"" + dir + '"');
	}


	/**
	 * Returns the first line that starts with a digit from 1 to 9 once one leading "v" is removed.
	 * If no line qualifies, it returns the last line with any leading "v" removed. The whole
	 * output is trimmed first, so a trailing newline leaves no empty last line. Example:
	 * "Welcome\nv22.1.0" skips "Welcome" and returns "22.1.0". A single-line "v9.2" never enters
	 * the loop and also yields "9.2".
	 */
	public static String getVersionFromCommand(String exeOutput) {
		String v, out = exeOutput.trim();
		for (int x; (x = out.indexOf('\n')) >= 0; ) {
			v = out.substring(0, x).trim();
			if (v.startsWith("v"))
				v = v.substring(1);

			if (!v.isEmpty() && v.charAt(0) >= '1' && v.charAt(0) <= '9')
				return v;

			// The rest after the newline is trimmed, so blank lines and CRLF endings are dropped
			// before the next line is examined.
			out = out.substring(x + 1).trim();
		}

		v = out.trim();
		return v.startsWith("v") ? v.substring(1).trim() : v;
	}

	/*
	 * Constants used for searching and building
	 */

	private static final String windowsEnvVarNames[] = {
		"SystemRoot",
		"SystemDrive",
		"windir",
		"ComSpec",
		"OS",
		"COMPUTERNAME",
		"ALLUSERSPROFILE",
		"NUMBER_OF_PROCESSORS",
		"PROCESSOR_ARCHITECTURE",
		"PROCESSOR_IDENTIFIER",
		"PROCESSOR_LEVEL",
		"PROCESSOR_REVISION",
		"CommonProgramFiles",
		"CommonProgramFiles(x86)",
		"CommonProgramW6432",
		"ProgramData",
		"ProgramFiles",
		"ProgramFiles(x86)",
		"ProgramW6432",
		"PROMPT",
		"PSModulePath"
	};


	/*
	 * Root directories
	 */
	public final File output;
	/**
	 * Named "windows", "mac" or "linux" under the root. Node.js and the Android SDK live inside
	 * it, while temp, home, the npm cache and Gradle sit directly under the root.
	 */
	final File osDir;
	/**
	 * This is the virtual home that HOME and, on Windows, USERPROFILE point at. On Windows it is
	 * home\appdata, the same directory as appDataDir.
	 */
	public final File homeDir;
	public final File tempDir;

	/*
	 * Java directories
	 */
	File jdkHomeDir;
	/**
	 * Both JDK directories stay null until getJavaEnvironment succeeds.
	 */
	File jdkBinDir;

	/*
	 * Java variables
	 */
	String javaExePath;
	/**
	 * Passed to downloadExtractArchive for every archive install. It is null unless
	 * getJavaEnvironment has run.
	 */
	File jarExePath;
	String javaVersion;

	/*
	 * Other files used in building
	 */
	File keytoolExePath;

	/*
	 * Tool versions and directories
	 */
	String nodeVersion;
	final File nodeDir;
	String npmVersion;
	/**
	 * On Windows this is nodeDir itself. Elsewhere it is nodeDir/bin.
	 */
	final File nodeBinDir;
	String cordovaVersion;
	/**
	 * On Windows this is nodeDir/node_modules. Elsewhere it is nodeDir/lib/node_modules.
	 */
	final File nodeModulesDir;
	String gradleVersion;
	/**
	 * gradleDir and androidSdkDir stay null when the constructor gets withAndroid false.
	 * initialize, installGradle, getVersions and getInstance test that null to skip the Android
	 * work.
	 */
	File gradleDir;
	File androidSdkDir;

	/*
	 * Directories and settings for commands
	 */
	private final File appDataDir;
	private final File npmCacheDir;
	/**
	 * Directories for PATH, front first, kept by prependPath without duplicates. On Windows the
	 * system directories are appended after them.
	 */
	private final ArrayList<File> pathEntries = new ArrayList<>();
	/**
	 * Insertion-ordered variables for child processes, filled by the constructor-era steps and by
	 * every setup method. Changes reach children only after cachedEnvVars is rebuilt.
	 */
	private final LinkedHashMap<String, String> envVars = new LinkedHashMap<>();
	private final ICommonJobCreator jobCreator;

	/**
	 * A snapshot of envVars taken by getExternalProcessEnvironment. Null means it must be rebuilt,
	 * and initialize resets it to null.
	 */
	private Map<String, String> cachedEnvVars;


	/**
	 * Constructor with setup
	 *
	 * @param installDir Directory in which to (if necessary) install the build environment
	 * @throws IOException if setting up the environment failed to given directory is invalid
	 */
	public BuildEnvironment(File installDir, boolean withAndroid, boolean withIIZIML, ICommonJobCreator jobCreator, IPrintAdapter out) throws IOException {
		// With no directory given, the default root is used. On Windows a path starting with "/"
		// is relative to the current drive.
		if (installDir == null)
			installDir = isWindows ? new File("/iiziBuildInstall") : new File(System.getProperty("user.home") + "/iiziBuildInstall");

		// output keeps the path as given, while every directory below is derived from the
		// canonical form.
		output = installDir;

		this.jobCreator = jobCreator;

		// Canonicalizing resolves "..", "." and symbolic links, and it can itself throw
		// IOException.
		final File root = installDir.getCanonicalFile();

		try {
			// The root may need missing parents, so createDirectories is used. The folders below
			// use createDirectory because their parent now exists.
			if (!root.isDirectory()) {
				out.println("Creating build root directory " + root);
				Files.createDirectories(root.toPath());
			}

			osDir = new File(root, isWindows ? "windows" : isMac ? "mac" : "linux");
			if (!osDir.isDirectory()) {
				out.println("Creating OS directory " + osDir);
				Files.createDirectory(osDir.toPath());
			}

			tempDir = new File(root, "temp");
			if (!tempDir.isDirectory()) {
				out.println("Creating temporary directory " + tempDir);
				Files.createDirectory(tempDir.toPath());
			}

			File dir = new File(root, "home");
			if (!dir.isDirectory()) {
				out.println("Creating home directory for building " + dir);
				Files.createDirectory(dir.toPath());
			}

			// On Windows the home directory becomes home\appdata, so HOME, USERPROFILE and APPDATA
			// all resolve to the same place.
			if (isWindows) {
				dir = new File(dir, "appdata");
				if (!dir.isDirectory()) {
					out.println("Creating Windows application data directory " + dir);
					Files.createDirectory(dir.toPath());
				}
			}

			appDataDir = dir;
			homeDir = dir;


			nodeDir = new File(osDir, "node").getCanonicalFile();
			if (!nodeDir.isDirectory()) {
				out.println("Creating Node.js directory " + nodeDir);
				Files.createDirectory(nodeDir.toPath());
			}

			// Node's Windows archives keep node.exe at the top level, while other platforms use a
			// bin directory.
			nodeBinDir = isWindows ? nodeDir : new File(nodeDir, "bin").getCanonicalFile();
			if (!nodeBinDir.isDirectory()) {
				out.println("Creating Node binary directory " + nodeBinDir);
				Files.createDirectories(nodeBinDir.toPath());
			}

			nodeModulesDir = (isWindows ? new File(nodeBinDir, "node_modules") : new File(nodeDir, "lib/node_modules")).getCanonicalFile();
			if (!nodeModulesDir.isDirectory()) {
				out.println("Creating Node modules directory " + nodeModulesDir);
				Files.createDirectories(nodeModulesDir.toPath());
			}

			npmCacheDir = new File(root, "npm-cache");
			if (!npmCacheDir.isDirectory()) {
				out.println("Creating NPM cache directory " + npmCacheDir);
				Files.createDirectory(npmCacheDir.toPath());
			}

			// Without Android, gradleDir and androidSdkDir stay null and nothing Android-related
			// is created.
			if (withAndroid) {
				gradleDir = new File(root, "common" + sep + "gradle");
				if (!gradleDir.isDirectory()) {
					out.println("Creating Gradle directory " + gradleDir);
					Files.createDirectories(gradleDir.toPath());
				}

				androidSdkDir = new File(osDir, "android" + sep + "SDK");
				if (!androidSdkDir.isDirectory()) {
					out.println("Creating Android SDK directory " + androidSdkDir);
					Files.createDirectories(androidSdkDir.toPath());
				}
			}
		}
		catch (InvalidPathException e) {
			throw new IOException("Invalid path", e);
		}
	}

	public File getOutputDirectory() {
		return output;
	}


	/*
	 * Methods to setup and validate the various environments
	 */

	/**
	 * Get the environment for executing external processes
	 */
	public BuildReply getExternalProcessEnvironment(Map<String, String> environ, boolean out) {
		// The environment is built only on the first call after construction or after initialize.
		// Later calls only copy the cached map.
		if (cachedEnvVars == null) {
			/*
			 * Setup environment variables
			 */
			final String s = homeDir.getPath(); // The path to the virtual home directory

			// HOME points at the virtual home so tools that read it keep their configuration
			// inside the build root.
			envVars.put("HOME", s);

			if (isWindows) {
				// HOMEDRIVE and HOMEPATH are set only for a drive-letter path. Example:
				// C:\b\home\appdata gives HOMEDRIVE "C:" and HOMEPATH "\b\home\appdata".
				if (s.length() > 3 && s.charAt(1) == ':' && s.charAt(2) == '\\') {
					envVars.put("HOMEDRIVE", s.substring(0, 2));
					envVars.put("HOMEPATH", s.substring(2));
				}

				envVars.put("APPDATA", appDataDir.getPath());
				envVars.put("USERPROFILE", s);
			}

			final Map<String, String> env = System.getenv();
			if (isWindows) {
				String windir;
				// An exact-case lookup is tried first. If it fails, the names are scanned ignoring
				// case.
				if ((windir = env.get("WINDIR")) == null) {
					final Iterator<String> it = env.keySet().iterator();

					while (it.hasNext()) {
						final String k = it.next();
						if (k.equalsIgnoreCase("WINDIR")) {
							windir = env.get(k);
							break;
						}
					}
				}

				if (windir == null)
					return new BuildReply(BuildRC.EnvironmentError, "The Windows system environment variable 'WINDIR' was not found");

				final File f = new File(windir);
				if (!f.isDirectory())
					return new BuildReply(BuildRC.EnvironmentError, "The Windows system environment variable 'windir' was not found: " + f.getAbsolutePath());

				final File g = new File(f, "System32");
				if (!g.isDirectory())
					return new BuildReply(BuildRC.EnvironmentError, "The Windows System32 directory was not found: " + g.getAbsolutePath());

				// add appends these directories after the ones prependPath has already placed at
				// the front, so they end up last in PATH.
				pathEntries.add(Utilities.getCanonicalFile(f));
				pathEntries.add(Utilities.getCanonicalFile(g));
				pathEntries.add(Utilities.getCanonicalFile(new File(g, "wbem"))); // The "WBEM" in the WINDIR = "System32\wbem"

				envVars.put("WINDIR", windir);
				envVars.put("PATHEXT", ".COM;.EXE;.BAT;.CMD;.VBS;.VBE;.JS;.JSE;.WSF;.WSH;.MSC");

				// Copy the common Windows system environment variables, matching their names case-insensitively
				for (String name : windowsEnvVarNames) {
					// key takes the spelling actually found in the process environment, so the
					// copied variable keeps that case.
					String key = name;
					String val = env.get(key);

					if (val == null) {
						final Iterator<String> it = env.keySet().iterator();

						while (it.hasNext()) {
							final String k = it.next();
							if (k.equalsIgnoreCase(name)) {
								key = k;
								val = env.get(k);
								break;
							}
						}
					}
					if (val != null)
						envVars.put(key, val);
				}
			}
			else {
				// Set all current program shell environment variables
				for (Map.Entry<String, String> e : env.entrySet())
					envVars.putIfAbsent(e.getKey().toUpperCase(), e.getValue());
			}

			envVars.put("NODE_HOME", nodeDir.getPath());
			envVars.put("NPM_CONFIG_CACHE", npmCacheDir.getPath());

			// prependPath rewrites PATH from pathEntries alone, so off Windows the inherited PATH
			// copied just above is replaced here and merged back in the block below.
			prependPath(nodeBinDir, nodeModulesDir);

			if (!isWindows) {
				// A LinkedHashSet keeps the first position of each directory and drops repeats.
				final LinkedHashSet<String> set = new LinkedHashSet<>();

				// The tool directories of the build environment come first in the path
				String p = envVars.get("PATH");
				if (p != null)
					set.addAll(Arrays.asList(p.split(":")));

				if (isMac) {
					// Its RuntimeException is not caught here and leaves this method, because the
					// try below starts later.
					initHomebrewEnvironment();

					set.add(gemBinDir);
					set.add(rubyBinDir);
					set.add(rubyDir);
					set.add(homebrewBinDir);
					set.add(homebrewSbinDir);

					// The compiler and linker flags point at the Ruby include and lib directories
					// that initHomebrewEnvironment checked.
					envVars.put("LDFLAGS", "-L" + rubyDir + "/lib");
					envVars.put("CPPFLAGS", "-I" + rubyDir + "/include");
					envVars.put("LC_CTYPE", "UTF-8");
					envVars.put("LANG", "en-US.UTF-8");

					try {
						// /usr/bin is prepended to pathEntries and so to envVars PATH, which the
						// merge below reads again.
						final File xcodeSelect = new File("/usr/bin");
						prependPath(xcodeSelect);

						String xp = "<unknown>";
						final StringBuilder sb = new StringBuilder();
						// xcode-select runs from /usr/bin with the environment built so far. Its
						// output is the active developer directory, which is added to PATH.
						final int rc = new CommonJobs(IPropProgressMonitor.NULL, null, true).exec(true, xcodeSelect, envVars, sb, "/usr/bin/xcode-select", "-print-path");
						xp = sb.toString().trim();

						if (rc != 0)
							return new BuildReply(BuildRC.XCODE_Path, "Failed getting the path to 'xcodebuild' using '/usr/bin/xcode-select -print-path': RC = " + rc + ", xcode-select path: " + xp);

						final File f = new File(xp);
						if (!f.isDirectory())
							return new BuildReply(BuildRC.XCODE_Path, "Failed getting the path to 'xcodebuild' using '/usr/bin/xcode-select -print-path': RC = " + rc + ", xcode-select path: '" + f + "' is not a directory");

						set.add(xp);
					}
					catch (Exception e) {
						return new BuildReply(BuildRC
							.XCODE_Path, "Failed getting the path to 'xcodebuild' using '/usr/bin/xcode-select -print-path': exception: " + e);
					}
				}

				// /bin and /sbin come after the tool directories. The inherited PATH follows, then
				// the current envVars PATH, so for example /usr/bin added above ends up after the
				// system PATH entries.
				set.add("/bin");
				set.add("/sbin");

				String v = System.getenv("PATH");
				if (v != null)
					set.addAll(Arrays.asList(v.split(":")));

				v = envVars.get("PATH");
				if (v != null)
					set.addAll(Arrays.asList(v.split(":")));

				// Each entry is canonicalized and kept only if it is an existing directory, so two
				// spellings of the same directory, such as a symbolic link and its target,
				// collapse into one.
				final LinkedHashSet<String> validPathSet = new LinkedHashSet<>();

				for (String s2 : set) {
					final File f = Utilities.getCanonicalFile(s2);
					if (f.isDirectory())
						validPathSet.add(f.getPath());
				}

				// On Windows this branch is skipped, and PATH holds only the pathEntries joined
				// with ';', without the inherited PATH.
				v = validPathSet.stream().collect(Collectors.joining(":"));

				envVars.put("PATH", v);
			}

			// Remove the entries named "PATH" in another letter case, such as "path"
			{
				final Iterator<String> it = envVars.keySet().iterator();

				while (it.hasNext()) {
					final String key = it.next();

					if (!key.equals("PATH") && key.equalsIgnoreCase("PATH"))
						it.remove();
				}
			}

			// The log lists the variables sorted with Utilities.COLLATOR and is written under
			// CommonBuilder.
			final ArrayList<String> list = new ArrayList<>(envVars.keySet());
			list.sort(Utilities.COLLATOR);

			final StringBuilder sb = new StringBuilder("Environment:");
			for (String key : list) {
				sb.append("\n - ").append(key).append(" = ").append(envVars.get(key));
			}

			ILog.INFO(CommonBuilder.class, sb.toString());

			cachedEnvVars = new HashMap<>(envVars); // Store a copy of the environment in this object
		}

		// With a null map only the cache is built. Otherwise the entries are merged into the
		// caller's map and overwrite equal keys.
		if (environ != null)
			environ.putAll(cachedEnvVars); // Copy the environment to the given environ

		return BuildReply.OK;
	}


	/**
	 * Prepend the given paths to the environment variable "PATH".
	 *
	 * @param files The paths to prepend
	 */
	private void prependPath(final File... files) {
		// insPos keeps new files in argument order at the front. Example: prependPath(b, a) on [a,
		// x] inserts b at 0 and skips a, which is already present, giving [b, a, x]. Existing
		// entries are never moved. PATH is then rebuilt from the whole list with the platform
		// separator, replacing any previous PATH value.
		int insPos = 0;
		for (File f : files) {
			f = Utilities.getCanonicalFile(f);

			boolean new_ = true;
			for (int i = -1; ++i < pathEntries.size();) {
				if (pathEntries.get(i).equals(f)) {
					new_ = false;
					break;
				}
			}

			if (new_)
				pathEntries.add(insPos++, f);
		}

		String v = pathEntries.stream().map((t) -> t.getPath()).collect(Collectors.joining(File.pathSeparator));
		envVars.put("PATH", v);
	}


	/**
	 * Resolve Java environment variables
	 *
	 * @param settings The optional runtime builder settings
	 * @param jobCreator The job creator
	 * @param monitor The progress monitor
	 * @param verbose Verbose output when executing Java
	 * @return The Java environment build reply
	 * @throws IOException If finding the desired Java instance failed
	 */
	public BuildReply getJavaEnvironment(RuntimeBuilderSettings settings, final ICommonJobCreator jobCreator, final IPropProgressMonitor monitor, final boolean verbose) throws IOException {
		// Put the Windows PowerShell directory at the front of the path
		if (isWindows) {
			// The Windows PowerShell directory is prepended only if it exists at this fixed path.
			final File f = new File("C:/Windows/System32/WindowsPowerShell/v1.0").getAbsoluteFile();
			if (f.isDirectory())
				prependPath(f);
		}

		/*
		 * Detect Java installation and JRE and JDK
		 */
		String javaHome = null;
		// An explicit jdk_path in the settings wins. Otherwise the running JVM is used when its
		// major version is at most 21, for example "17.0.2" gives 17 and "1.8.0_292" gives 1. Any
		// newer JVM falls back to a fixed JDK 21 location for the host.
		if ((settings == null || (javaHome = settings.jdk_path) == null)) { // Check the called build settings for the JDK_PATH
			final String version = System.getProperty("java.version");
			if (Integer.parseInt(version.indexOf('.') < 0 ? version : version.substring(0, version.indexOf('.'))) <= 21)
				javaHome = System.getProperty("java.home"); // Use default JDK
			else {
				javaHome = isMac ? "/Library/Java/JavaVirtualMachines/temurin-21.jdk/Contents/Home" : "/java/x64/jdk21";
				javaHome = new File(javaHome).getCanonicalPath();
				ILog.WARNING(getClass(), "No Java SDK specified in environment variable JAVA_HOME, and current version " + version + " is not supported, using Java JDK in path \"" + javaHome + "\" instead");
			}
		}

		jdkHomeDir = new File(javaHome).getCanonicalFile();
		final File binDir = new File(jdkHomeDir, "bin");
		// A JDK is recognised by a bin directory holding an executable java.
		if (!binDir.isDirectory())
			return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" + binDir.getPath() + "\" is not a JRE, not Java Development Kit (JDK)");

		final File javaExe = new File(binDir, "java" + BuildEnvironment.EXE_EXT);
		if (!javaExe.canExecute())
			return new BuildReply(BuildRC.Java_NotFound, "Java program \"" + javaExe.getPath() + "\" is not executable");

		jdkBinDir = binDir.getCanonicalFile();
		javaExePath = javaExe.getCanonicalPath();

		// After this PATH starts with jdkHome, then jdkBin, because both are inserted in argument
		// order at the front.
		envVars.put("JAVA_HOME", jdkHomeDir.getPath());

		prependPath(jdkHomeDir, jdkBinDir);

		/*
		 * Check the java version
		 */
		int vers = 0;
		try {
			final StringBuilder version = new StringBuilder();
			// java -version runs in the JDK home with the current envVars, and its text is
			// collected in version.
			final int rc = new CommonJobs(IPropProgressMonitor.NULL, null, verbose).exec(false, jdkHomeDir, envVars, version, javaExePath, "-version");

			if (rc != 0)
				return new BuildReply(BuildRC.JDK_VersionError, "Failed getting Java version, return code " + rc);

			final String versionString = version.toString();
			// The version is the text between the first pair of double quotes. For example,
			// openjdk version "17.0.9" gives 17.0.9.
			final int q0 = versionString.indexOf('"');
			int q1 = q0 < 0 ? -1 : versionString.indexOf('"', q0 + 1);
			if (q1 < 0)
				return new BuildReply(BuildRC.JDK_VersionError, "Failed parsing Java version, quoted delimited missing: " + versionString);

			javaVersion = versionString.substring(q0 + 1, q1);
			// Modern scheme: the major number is the part before the first dot, so "17.0.9" gives
			// 17 and "21" gives 21. Only 11 to 21 is accepted.
			if (!javaVersion.startsWith("1.")) {
				boolean parsed = false;
				try {
					q1 = javaVersion.indexOf('.');
					vers = Integer.parseInt(q1 > 0 ? javaVersion.substring(0, q1) : javaVersion);
					parsed = true;
				}
				catch (Exception e) {
					// Reported below as a parse failure
				}

				if (!parsed)
					return new BuildReply(BuildRC.JDK_VersionError, "failed parsing Java version, expected version to start with 'nn.': " + versionString);

				if (vers > 21 || vers < 11)
					return new BuildReply(BuildRC.JDK_VersionError, "Java version " + vers + " is not supported for Android Gradle building, allowed Java version are 11 to 21");
			}
			else {
				// Legacy scheme "1.x": "1.8.0_292" finds the next dot at index 3, so substring(2,
				// 3) gives 8. Only 8 is accepted.
				try {
					if ((q1 = javaVersion.indexOf('.', 2)) > 0)
						vers = Integer.parseInt(javaVersion.substring(2, q1));
					else
						vers = Integer.parseInt(javaVersion.substring(2));
				}
				catch (Exception e) {
					return new BuildReply(BuildRC.JDK_VersionError, "failed parsing Java version, expected version to as '1.nn[.mm]': " + versionString);
				}

				if (vers != 8)
					return new BuildReply(BuildRC.JDK_VersionError, "Only Java version 1.8 is supported for Java versions 1.x: " + javaVersion);
			}
		}
		catch (Exception e) {
			return new BuildReply(BuildRC.JDK_VersionError, "Failed to execute Java found in \"" + jdkBinDir.getPath() + "\": " + e.getMessage());
		}

		// A JRE also has java, so the JDK is confirmed by the jar and keytool executables in bin.
		final File f0 = Utilities.getCanonicalFile(new File(jdkHomeDir, "bin"));
		if (!f0.isDirectory())
			return new BuildReply(BuildRC.Java_NotJDK, "Java tools directory \"" + f0.getPath() + "\" is not found");

		jarExePath = new File(f0, "jar" + EXE_EXT);
		if (!jarExePath.canExecute())
			return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" + jdkBinDir.getPath() + "\" is not a Java Development Kit (JDK): expected to find executable \"" + jarExePath.getPath() + "\"");

		keytoolExePath = new File(f0, "keytool" + EXE_EXT);
		if (!keytoolExePath.canExecute())
			return new BuildReply(BuildRC.Java_NotJDK, "Java found in \"" + jdkBinDir.getPath() + "\" is not a Java Development Kit (JDK): expected to find executable \"" + keytoolExePath.getPath() + "\"");

		if (CommonBuilder.DEBUG)
			System.out.println("Using Java version " + vers + " (" + javaVersion + ')');

		return BuildReply.OK;
	}


	/**
	 * Setup build environment and execute program search
	 *
	 * @param verbose Also print output to the {@code out} object
	 * @return The environment build reply
	 * @throws IOException If accessing a program failed
	 */
	public BuildReply initialize(boolean verbose) throws IOException {
		// Child processes put temporary files in the build root's temp directory.
		envVars.put("TEMP", tempDir.getPath());
		envVars.put("TMPDIR", tempDir.getPath());

		envVars.put("NODE_PATH", nodeModulesDir.getPath());
		envVars.put("NPM_CONFIG_GLOBALCONFIG", nodeModulesDir.getPath());

		// Android and Gradle variables are set only when the constructor created both directories,
		// which means withAndroid was true.
		if (androidSdkDir != null && gradleDir != null) {
			envVars.put("ANDROID_HOME", androidSdkDir.getPath());
			envVars.put("ANDROID_SDK_ROOT", androidSdkDir.getPath());

			envVars.put("ANDROID_AAPT_IGNORE", "!.svn:!.git:!.ds_store:!*.scc:.*:!CVS:!thumbs.db:!picasa.ini:!*~");

			envVars.put("GRADLE_HOME", gradleDir.getPath());
			envVars.put("GRADLE_USER_HOME", gradleDir.getPath());
			// GRADLE_OPTS pins Gradle's user home to the build root and turns off the Gradle
			// daemon.
			envVars.put("GRADLE_OPTS", "-Dgradle.user.home=" + gradleDir.getPath() + " -Dorg.gradle.daemon=false");

			prependPath(new File(gradleDir, "bin"));
		}

		// These static paths are what getVersions and cordovaCommand use, so getVersions must not
		// run before this method.
		nodeExePath = new File(nodeBinDir, nodeExeName).getPath();
		npmExePath = new File(nodeBinDir, npmExeName).getAbsolutePath();
		cordovaExePath = new File(nodeBinDir, isWindows ? "cordova.cmd" : "cordova").getAbsolutePath();

ILog.WARNING(getClass(), "Using cordova from executable: " + cordovaExePath + ", node modules directory = " + nodeModulesDir);

		// Tracing the prepends without the Windows PowerShell entry: after getJavaEnvironment PATH
		// is [jdkHome, jdkBin]. After the gradle prepend it is [gradleBin, jdkHome, jdkBin], and
		// this line makes it [nodeBin, nodeModules, gradleBin, ...]. The second gradle prepend
		// below changes nothing, and the Android prepend puts its five directories at the very
		// front.
		prependPath(nodeBinDir, nodeModulesDir);

		if (gradleDir != null)
			prependPath(new File(gradleDir, "bin"));

		if (androidSdkDir != null)
			prependPath(
				new File(androidSdkDir, "cmdline-tools" + sep + "latest"),
				new File(androidSdkDir, "cmdline-tools" + sep + "latest" + sep + "bin"),
				new File(androidSdkDir, "tools"),
				new File(androidSdkDir, "tools" + sep + "bin"),
				new File(androidSdkDir, "platform-tools")
			);

		// Clearing the cache forces the call below to rebuild the environment with the variables
		// set here.
		cachedEnvVars = null;

		return getExternalProcessEnvironment(null, true);
	}


	/**
	 * Downloads and unpacks the Node.js archive for this OS and CPU into nodeDir, then logs npm's
	 * root, prefix and cache settings. Download and move failures return
	 * NodeJS_DownloadInstallError, but failures in the npm queries throw a RuntimeException.
	 */
	private BuildReply installNodeJs(IPropProgressMonitor monitor, IPrintAdapter out, boolean verbose) {
		try {
			String nodeUrl;
			if (isWindows)
				nodeUrl = "https://nodejs.org/dist/v22.20.0/node-v22.20.0-win-x64.zip";
			else if (isMac) {
				nodeUrl = isARM64
					? "https://nodejs.org/dist/v22.20.0/node-v22.20.0-darwin-arm64.tar.gz"
					: "https://nodejs.org/dist/v22.20.0/node-v22.20.0-darwin-x64.tar.gz";
			}
			else {
				nodeUrl = isARM64
					? "https://nodejs.org/dist/v22.20.0/node-v22.20.0-linux-arm64.tar.xz"
					: "https://nodejs.org/dist/v22.20.0/node-v22.20.0-linux-x64.tar.xz";
			}

			ILog.INFO(getClass(), "Downloading Node.js from " + nodeUrl + " to " + nodeDir);

			// jarExePath is handed to the extraction job, so getJavaEnvironment must have set it
			// first.
			jobCreator.createNewJob(monitor, out, false).downloadExtractArchive(jarExePath, tempDir, nodeUrl, nodeDir);

			File equalNames[] = nodeDir.listFiles();
			if (equalNames == null)
				throw new IOException("Failed reading directory " + nodeDir);

			// The archive is expected to unpack into exactly one top folder. Its contents are
			// moved up one level, for example nodeDir/node-x/bin becomes nodeDir/bin, and the
			// emptied folder is deleted.
			if (equalNames.length != 1)
				throw new IOException("The extracted Node.js directory was expected to contain a single subdirectory: " + nodeDir);

			final File equalNamesDir = equalNames[0];

			equalNames = equalNamesDir.listFiles();
			if (equalNames == null)
				throw new IOException("Failed reading directory " + equalNamesDir);

			for (File f : equalNames)
				Files.move(f.toPath(), new File(nodeDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

			Files.delete(equalNamesDir.toPath());
		}
		catch (IOException | InvalidPathException | InterruptedException e) {
			ILog.SEVERE(getClass(), "Failed downloading and installing Node.js", e);
			return new BuildReply(BuildRC.NodeJS_DownloadInstallError, "Failed downloading and installing Node.js: " + e);
		}

		try {
			final StringBuilder root, prefix, cache;

			root = new StringBuilder();
			prefix = new StringBuilder();
			cache = new StringBuilder();

			// Each npm query runs as its own job in nodeDir with envVars and writes its answer
			// into a separate buffer for the report below.
			jobCreator.createNewJob(monitor, out, verbose).execNPM(true, nodeDir, envVars, root, npmExePath, "root");
			jobCreator.createNewJob(monitor, out, verbose).execNPM(true, nodeDir, envVars, prefix, npmExePath, "config", "get", "prefix");
			jobCreator.createNewJob(monitor, out, verbose).execNPM(true, nodeDir, envVars, cache, npmExePath, "config", "get", "cache");

			out.println("Node and NPM setup:\n"
				+ "\nnpm root              = " + root
				+ "\nnpm config get prefix = " + prefix
				+ "\nnpm config get cache  = " + cache
				+ "\n"
				+ "\nNODE_HOME             = " + envVars.get("NODE_HOME")
				+ "\nNODE_PATH             = " + envVars.get("NODE_PATH")
				+ "\nNPM_CONFIG_PREFIX     = " + envVars.get("NPM_CONFIG_PREFIX")
				+ "\nNPM_CONFIG_USERCONFIG = " + envVars.get("NPM_CONFIG_USERCONFIG")
				+ "\n"
				+ "\nPATH                  = " + envVars.get("PATH")
				+ "\n\n");
		}
		catch (Throwable e) {
			e.printStackTrace(System.err);
			throw new RuntimeException("ERROR", e);
		}

		return BuildReply.OK;
	}


	/**
	 * Installs Gradle into gradleDir the same way as Node.js: the archive unpacks into one folder
	 * and its contents are moved up a level. When gradleDir is null, Android is off and nothing
	 * happens.
	 */
	private BuildReply installGradle(IPropProgressMonitor monitor, IPrintAdapter out, boolean verbose) {
		if (gradleDir == null) // Check if gradle should be installed into the build environment
			return BuildReply.OK;

		try {
			final String gradleUrl = "https://services.gradle.org/distributions/gradle-9.1.0-bin.zip";

			ILog.INFO(getClass(), "Downloading Gradle from " + gradleUrl);
			jobCreator.createNewJob(monitor, out, verbose).downloadExtractArchive(jarExePath, tempDir, gradleUrl, gradleDir);

			File equalNames[] = gradleDir.listFiles();
			if (equalNames == null)
				throw new IOException("Failed reading directory " + gradleDir.getPath());

			if (equalNames.length != 1)
				throw new IOException("The extracted Gradle directory was expected to contain a single subdirectory: " + gradleDir.getPath());

			final File f = equalNames[0];

			equalNames = f.listFiles();
			if (equalNames == null)
				throw new IOException("Failed reading directory " + f.getPath());

			for (File f2 : equalNames) {
				Files.move(f2.toPath(), new File(gradleDir, f2.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			Files.delete(f.toPath());
		}
		catch (IOException | InvalidPathException | InterruptedException e) {
			ILog.SEVERE(getClass(), "Failed downloading and installing Gradle", e);
			return new BuildReply(BuildRC.Gradle_DownloadInstallError, "Failed downloading and installing Gradle: " + e);
		}

		return BuildReply.OK;
	}


	/**
	 * Check for Android SDK, Cordova, Gradle, and several others.
	 *
	 * @param monitor The progress monitor
	 * @param out The print adapter
	 * @param verbose Also print output to the {@code out} object
	 * @return The versions build reply
	 */
	public BuildReply getVersions(IPropProgressMonitor monitor, final IPrintAdapter out, final boolean verbose) {
		// objectName and rc are updated before each stage, so the single catch reports the step
		// that failed with its own code. sb holds the output of the last command and is appended
		// to that message. cachedEnvVars must have been built by initialize.
		String objectName = "Cannot check Node version";
		BuildRC rc = BuildRC.NodeJS_NotFound;
		final StringBuilder sb = new StringBuilder();

		try {
			// A missing node binary triggers the install under a one-tick sub-monitor. Otherwise
			// that tick is marked done.
			if (!new File(nodeExePath).canExecute()) {
				final BuildReply reply = installNodeJs(monitor.newSubMonitor(1), out, verbose);
				if (!reply.equals(BuildReply.OK))
					return reply;
			}
			else
				monitor.setWorked(1);

			if (verbose)
				ILog.INFO(CommonBuilder.class, "Checking Node.js presence");

			final File nodeFile = new File(nodeBinDir, nodeExeName).getCanonicalFile();
			// The executable is checked again through its canonical path after any install, and a
			// second install attempt is made if it is still missing.
			if (!nodeFile.canExecute()) {
				final BuildReply reply = installNodeJs(monitor, out, verbose);
				if (!reply.equals(BuildReply.OK))
					return reply;
			}

			if (verbose)
				ILog.INFO(CommonBuilder.class, "Checking Node.js version");

			// node --version must produce exactly the expected version. For example, "v22.20.0" is
			// reduced to "22.20.0" by getVersionFromCommand.
			int n = jobCreator.createNewJob(monitor.newSubMonitor(1), out, verbose).exec(false, nodeBinDir, cachedEnvVars, sb, nodeExePath, "--version");
			if (n != 0)
				throw new Exception("return code = " + n);

			nodeVersion = getVersionFromCommand(sb.toString());
			final String expNodeVersion = "22.20.0";
			if (!expNodeVersion.equals(nodeVersion))
				throw new Exception("expected Node version " + expNodeVersion + " but got " + nodeVersion);

			if (verbose)
				ILog.INFO(CommonBuilder.class, "Checking NPM version");

			objectName = "Cannot check NPM version";
			rc = BuildRC.NPM_NotFound;

			sb.setLength(0);
			n = jobCreator.createNewJob(monitor.newSubMonitor(1), out, verbose).execNPM(false, nodeBinDir, cachedEnvVars, sb, npmExePath, "--version");
			if (n != 0)
				throw new Exception("return code = " + n);

			npmVersion = getVersionFromCommand(sb.toString());

			// This is a plain string comparison, character by character, not a numeric one.
			// "10.9.0" is smaller than "11.6.1" and triggers the warning, while "9.0.0" is larger
			// because '9' sorts after '1', so it does not.
			if ("11.6.1".compareTo(npmVersion) > 0)
				ILog.WARNING(getClass(), "Using NPM version " + npmVersion + " instead of ideally 11.6.1");

			if (gradleDir != null) {
				final File binFile = new File(gradleDir, "bin");
				// The launcher is gradle.bat on Windows and gradle elsewhere, since BAT_EXT is
				// empty there. A missing bin directory or launcher triggers installGradle.
				final File exeFile = binFile.isDirectory() ? new File(binFile, "gradle" + BAT_EXT) : null;
				if (!binFile.isDirectory() || !exeFile.canExecute()) {
					final BuildReply reply = installGradle(monitor, out, verbose);
					if (!reply.equals(BuildReply.OK))
						return reply;
				}

				if (verbose)
					ILog.INFO(CommonBuilder.class, "Checking Gradle version");

				objectName = "Cannot check Gradle version";
				rc = BuildRC.Gradle_NotFound;

				sb.setLength(0);
				final ICommonJobs jobs = jobCreator.createNewJob(monitor.newSubMonitor(1), out, verbose);
				// On Windows the batch launcher is run through cmd.exe. Both forms run from
				// gradleDir with a relative launcher path.
				n = isWindows
					? jobs.exec(false, gradleDir, cachedEnvVars, sb, "cmd.exe", "/c", "bin\\gradle.bat", "-version")
					: jobs.exec(false, gradleDir, cachedEnvVars, sb, "bin/gradle", "-version");
				if (n != 0)
					throw new Exception("return code = " + n);

				gradleVersion = null;
				// The version is read from the first line that starts with "Gradle " followed by a
				// digit, keeping only digits and dots. For example, "Gradle 9.1.0" gives "9.1.0".
				for (String line : sb.toString().replace("\r\n", "\n").split("\n"))
					if (line.startsWith("Gradle ")) {
						String s2 = line.substring(7).trim();
						if (!s2.isEmpty() && s2.charAt(0) >= '0' && s2.charAt(0) <= '9') {
							final StringBuilder sb2 = new StringBuilder();

							for (char ch : s2.toCharArray())
								if (ch == '.' || (ch >= '0' && ch <= '9'))
									sb2.append(ch);

							gradleVersion = sb2.toString();
							break;
						}
					}

				if (gradleVersion == null)
					throw new Exception("cannot find Gradle version: " + sb);

				final String expGradleVersion = "9.1.0";
				if (!expGradleVersion.equals(gradleVersion))
					throw new Exception("expected Gradle version " + expGradleVersion + " but got " + gradleVersion);
			}
			else
				monitor.worked(1);

			if (verbose)
				ILog.INFO(CommonBuilder.class, "Checking for Cordova presence");

			// Cordova counts as installed when its launcher file exists in nodeBinDir. Otherwise
			// every module is installed with "npm install -g", and the first nonzero exit code
			// stops the loop.
			if (!new File(cordovaExePath).isFile()) {
				ILog.INFO(getClass(), "Installing required Cordova modules for building");
				ILog.WARNING(getClass(), "Node executable = " + nodeExePath);
				ILog.WARNING(getClass(), "Path = " + cachedEnvVars.get("PATH"));

				for (String module : cordovaModules) {
					final String[] exec = new String[] { npmExePath, "install", "-g", module };
					if (verbose)
						ILog.INFO(CommonBuilder.class, "Installing NPM module " + module, (Object[]) exec);

					objectName = "Failed installing NPM module: " + module;
					rc = BuildRC.Cordova_InstallError;

					sb.setLength(0);
					n = jobCreator.createNewJob(monitor.newSubMonitor(1), out, verbose).execNPM(false, nodeBinDir, cachedEnvVars, sb, exec);
					if (n != 0)
						throw new Exception("return code = " + n);
				}
			}

			if (verbose)
				ILog.INFO(CommonBuilder.class, "Checking Cordova version");

			objectName = "Cannot check Cordova version";
			rc = BuildRC.Cordova_VersionError;

			sb.setLength(0);
			jobCreator.createNewJob(monitor.newSubMonitor(1), out, verbose).exec(false, nodeBinDir, cachedEnvVars, sb, cordovaCommand("--version"));

			// The version text must start with the expected major release for the step to pass.
			cordovaVersion = getVersionFromCommand(sb.toString());
			if (cordovaVersion == null || !cordovaVersion.startsWith("12.0.0"))
				throw new Exception("expected Cordova version 12.0.0 but got " + cordovaVersion);

			objectName = "Cannot turn off Cordova auto-save";

			sb.setLength(0);
			// Cordova's autosave setting is switched off, and a nonzero exit code fails the step.
			n = jobCreator.createNewJob(monitor.newSubMonitor(1), out, verbose).exec(false, nodeBinDir, cachedEnvVars, sb, cordovaCommand("config", "set", "autosave", "false"));
			if (n != 0)
				throw new Exception("return code = " + n);
		}
		catch (Exception e) {
			return new BuildReply(rc, "Failed checking program version, " + objectName + ": " + e.getMessage() + (sb.length() > 0 ? "\n" + sb : ""));
		}
		finally {
			// The monitor is closed on every path, including the early returns and failures.
			monitor.done();
		}

		ILog.INFO(CommonBuilder.class, "Build program versions: Java = " + javaVersion + ", Node = " + nodeVersion + ", NPM = " + npmVersion + ", Gradle = " + gradleVersion + ", Cordova = " + cordovaVersion);

		return BuildReply.OK;
	}

	/**
	 * Check the Android environment and, if needed, install the Android command-line tools,
	 * SDK packages and licenses.
	 *
	 * @param monitor The progress monitor
	 * @param out The print adapter
	 * @param verbose2 Also print output to the {@code out} object
	 * @return The Android environment build reply
	 */
	public BuildReply checkAndroidEnvironment(IPropProgressMonitor monitor, final IPrintAdapter out, final boolean verbose2) {
		// DEBUG forces verbose output and is also passed to each exec call as its first flag.
		final boolean debug = CommonBuilder.DEBUG;
		final boolean verbose = debug ? true : verbose2;

		Exception exception = null;

		// ssc is the base command for the SDK manager, run through "cmd.exe /c" on Windows because
		// it is a batch file there. The path is built before the tools are installed.
		final List<String> ssc = new ArrayList<>();
		if (isWindows) {
			ssc.add("cmd.exe");
			ssc.add("/c");
		}

		File f = new File(androidSdkDir, "cmdline-tools" + sep + "latest" + sep + "bin" + sep + "sdkmanager" + BAT_EXT);
		final String sdkManagerPath = f.getPath();

		ssc.add(sdkManagerPath);

		final StringBuilder sb = new StringBuilder();
		String msg = "Checking Android environment";

		try {
			/*
			 * Create the ~/.Android directory if not yet existing
			 */
			f = new File(homeDir, ".android");
			msg = "Failed creating Android configuration directory " + f.getPath();
			if (!f.exists())
				Files.createDirectories(f.toPath());

			f = new File(f, "repositories.cfg");
			msg = "Failed creating Android repository configuration  " + f.getPath();
			if (!f.isFile())
				Files.createFile(f.toPath());

			f = new File(isWindows ? System.getenv("USERPROFILE") + "\\.android" : System.getProperty("user.home") + "/.android");
			msg = "Failed creating Android configuration directory " + f.getPath();
			if (!f.exists())
				Files.createDirectories(f.toPath());

			f = new File(f, "repositories.cfg");
			msg = "Failed creating Android repository configuration  " + f.getPath();
			if (!f.isFile())
				Files.createFile(f.toPath());

			msg = "Checking Android environment";

			/*
			 * Download the Android command-line tools if not yet installed
			 */
			final File latestDir = new File(androidSdkDir, "cmdline-tools" + sep + "latest");
			// The command-line tools archive unpacks to cmdline-tools/cmdline-tools and is then
			// moved to cmdline-tools/latest, which is where sdkmanager and the PATH entries from
			// initialize point.
			if (!latestDir.isDirectory()) {
				final String toolsUrl = isWindows
					? "https://dl.google.com/android/repository/commandlinetools-win-13114758_latest.zip"
					: isMac ? "https://dl.google.com/android/repository/commandlinetools-mac-13114758_latest.zip"
					: "https://dl.google.com/android/repository/commandlinetools-linux-13114758_latest.zip";

				msg = "Failed downloading and extracting Android command-line tools from " + toolsUrl;
				ILog.INFO(getClass(), "Downloading and extracting Android command-line tools from " + toolsUrl);

				final File toolsDir = new File(androidSdkDir, "cmdline-tools");
				jobCreator.createNewJob(monitor.newSubMonitor(1), out, verbose).downloadExtractArchive(jarExePath, tempDir, toolsUrl, toolsDir);

				final File extractedDir = new File(toolsDir, "cmdline-tools");
				ILog.INFO(getClass(), "Moving Android command-line tools from \"" + extractedDir + "\" to \"" + latestDir + "\"");
				Files.move(extractedDir.toPath(), latestDir.toPath());
			}
			else
				monitor.worked(1);

			ILog.INFO(getClass(), "Updating Android command-line SDK Manager");
			msg = "Failed updating Android command-line SDK Manager";

			final ArrayList<String> updateCmd = new ArrayList<>(ssc);
			updateCmd.add("--update");

			// The update runs with envVars directly rather than the cached copy, from the SDK
			// directory.
			int n = jobCreator.createNewJob(monitor.newSubMonitor(1), out, verbose).exec(debug, androidSdkDir, envVars, sb, updateCmd);
			if (n != 0)
				throw new Exception("return code = " + n);

			// When all six SDK subdirectories already exist, package installation is skipped and
			// the progress is set to two ticks.
			if (new File(androidSdkDir, "build-tools").isDirectory() && new File(androidSdkDir, "extras").isDirectory()
					&& new File(androidSdkDir, "licenses").isDirectory() && new File(androidSdkDir, "patcher").isDirectory()
					&& new File(androidSdkDir, "platform-tools").isDirectory() && new File(androidSdkDir, "platforms").isDirectory()) {
				monitor.setWorked(2);
			}
			else {
				File answerFile = null;
				File scriptFile = null;

				try {
					ILog.INFO(getClass(), "Downloading Android command-line SDK packages (this is a lengthy process)");
					msg = "Failed SDK Manager license batch script file";

					// File answering "Yes" to the license questions of the SDK Manager
					answerFile = new File(tempDir, "yes-answer-64.txt");
					try (PrintWriter writer = new PrintWriter(new FileWriter(answerFile))) {
						// 64 lines are written, enough to answer each license prompt through stdin
						// redirection.
						for (int i = 64; --i >= 0;)
							writer.println("Yes");
					}

					// The package install runs from a generated script because stdin redirection
					// with "<" needs a shell or cmd.exe to interpret it. Off Windows the script
					// gets a shebang line and the 750 permissions so it can run directly.
					scriptFile = File.createTempFile("iizi-android-sdk", BAT_EXT, tempDir);
					try (PrintWriter writer = new PrintWriter(new FileWriter(scriptFile))) {
						if (!isWindows)
							writer.println("#!/bin/sh");

						writer.println(sdkManagerPath
							+ " \"platform-tools\" \"platforms;android-24\" \"platforms;android-35\" \"build-tools;35.0.0\" \"extras;google;m2repository\" \"extras;android;m2repository\" < "
							+ answerFile.getPath());
					}

					if (!isWindows)
						Files.setPosixFilePermissions(scriptFile.toPath(), privatePermissions);

					msg = "Failed downloading Android SDK packages";

					sb.setLength(0);
					final ArrayList<String> scriptCmd = new ArrayList<>();
					if (isWindows) {
						scriptCmd.add("cmd.exe");
						scriptCmd.add("/c");
					}
					scriptCmd.add(scriptFile.getPath());

					// This step and the license step use cachedEnvVars, unlike the update above,
					// which used envVars.
					n = jobCreator.createNewJob(monitor.newSubMonitor(1), out, verbose).exec(debug, androidSdkDir, cachedEnvVars, sb, scriptCmd);
					if (n != 0)
						throw new Exception("return code = " + n);

					if (sb.length() > 0)
						sb.append('\n');

					final String licenses1 = sb.toString();
					System.err.println("\n\n#########################\n   LICENSES  1\n#########################\n");
					System.err.println(licenses1);
					System.err.println("\n#########################\n\n\n");

					ILog.INFO(getClass(), "Retrieving Android licenses");

					// The same script file is overwritten with the "--licenses" call, reusing both
					// the answer file and the permissions step.
					try (PrintWriter writer = new PrintWriter(new FileWriter(scriptFile))) {
						if (!isWindows)
							writer.println("#!/bin/sh");

						writer.println(sdkManagerPath + " --licenses < " + answerFile.getPath());
					}

					if (!isWindows)
						Files.setPosixFilePermissions(scriptFile.toPath(), privatePermissions);

					msg = "Failed retrieving Android licenses";

					sb.setLength(0);
					n = jobCreator.createNewJob(monitor.newSubMonitor(1), out, verbose).exec(debug, androidSdkDir, cachedEnvVars, sb, scriptCmd);
					if (n != 0)
						throw new Exception("return code = " + n);

					final String licenses2 = sb.toString();
					System.err.println("\n\n#########################\n   LICENSES  2\n#########################\n");
					System.err.println(licenses2);
					System.err.println("\n#########################\n\n\n");
				}
				finally {
					// Both generated files are deleted whether the downloads succeed or fail.
					if (answerFile != null)
						answerFile.delete();

					if (scriptFile != null)
						scriptFile.delete();
				}
			}
		}
		catch (Exception e) {
			// The failure text combines the last msg, the exception message and any collected
			// command output.
			return new BuildReply(BuildRC.Android_Error, msg + ": " + e.getMessage() + (sb.length() > 0 ? "\n" + sb : ""));
		}
		finally {
			monitor.done();
		}

		ILog.INFO(CommonBuilder.class, "Android environment has been verified");

		return BuildReply.OK;
	}


	/**
	 * Get an instance of {@link BuildEnvironment} and setup the build environment in the {@code installRootDir} directory.
	 *
	 * @param installRootDir The environment installation and setup directory
	 * @param jobCreator The job creator, or null for the default one
	 * @param monitor The progress monitor
	 * @param out The print adapter
	 * @param withAndroid Also setup the Java and Android build environment
	 * @param withIIZIML Passed to the constructor
	 * @param verbose Verbose output
	 * @return The build environment
	 * @throws IOException If setting up the build environment failed
	 */
	public static BuildEnvironment getInstance(String installRootDir, ICommonJobCreator jobCreator, IPropProgressMonitor monitor, IPrintAdapter out, boolean withAndroid, boolean withIIZIML, boolean verbose) throws IOException {
		// Missing arguments get defaults: a no-op monitor, the default install root and a job
		// creator that builds CommonJobs.
		if (monitor == null)
			monitor = IPropProgressMonitor.NULL;

		if (installRootDir == null)
			installRootDir = isWindows ? "/iiziBuildInstall" : System.getProperty("user.home") + "/iiziBuildInstall";

		final File rootDir = Utilities.getCanonicalFile(new File(installRootDir));
		if (!rootDir.isDirectory()) {
			monitor.setTaskName("Creating build and installation directory " + rootDir.getPath());

			try {
				Files.createDirectories(rootDir.toPath());
			}
			catch (InvalidPathException e) {
				throw new IOException("Invalid path: " + rootDir);
			}
		}

		BuildEnvironment env;
		BuildReply error = BuildReply.OK;

		if (jobCreator == null)
			jobCreator = (jobMonitor, adapter, isParent) -> new CommonJobs(jobMonitor, adapter, isParent);

		// The steps run in order, and each later step runs only if every earlier reply was OK. The
		// Java step runs only with Android, and the Android check also requires the SDK directory.
		env = new BuildEnvironment(rootDir, withAndroid, withIIZIML, jobCreator, out);

		if (withAndroid)
			error = env.getJavaEnvironment(null, jobCreator, monitor, verbose);

		if (error.isOK()) {
			if ((error = env.initialize(true)).isOK()) {
				if ((error = env.getVersions(monitor.newSubMonitor(5), out, true)).isOK()) {
					if (withAndroid && error.isOK() && env.androidSdkDir != null)
						error = env.checkAndroidEnvironment(monitor.newSubMonitor(4), out, verbose);
				}
			}
		}

		// Any failed step ends the call with an IOException that carries the reply's text.
		if (!error.isOK())
			throw new IOException("Failed initializing build environment: " + error);

		return env;
	}


	/**
	 * Runs the full setup with Android enabled and verbose output, then copies the resulting
	 * environment into a local map and prints whether setup succeeded.
	 */
	public static void main(String[] my_args) {
		final PropProgressMonitor monitor = new PropProgressMonitor();
		monitor.beginTask("Build environment", 5);

		final IPrintAdapter out = new IPrintAdapter() {
			// True when the next text starts a new output line and so needs the time and progress
			// prefix.
			private boolean sol = true; // Start of line


			// The prefix is the time as HH:MM:SS.mmm plus two spaces, 14 characters in all,
			// followed by the monitor's current description. Milliseconds come from nanoseconds
			// divided by 1,000,000.
			private void get() {
				final LocalTime lt = LocalTime.now();
				System.out.print(String.format("%02d:%02d:%02d.%03d  %s: ",
					lt.getHour(), lt.getMinute(), lt.getSecond(), lt.getNano() / 1000000, monitor.getProgressDescription()));
			}


			@Override
			public void print(String text) {
				// CRLF and lone CR are normalized to LF, so the indent below handles every line
				// break the same way.
				text = text.replace("\r\n", "\n").replace('\r', '\n');

				// Locking System.out keeps the prefix and the text together when several threads
				// print.
				synchronized (System.out) {
					if (sol) {
						get();
						sol = false;
					}
					// Each embedded newline is followed by 14 spaces, so continuation lines line
					// up under the text after the timestamp.
					System.out.print(text.replace("\n", "\n              "));
				}
			}

			@Override
			public void println(String out) {
				print(out);
				println();
			}

			@Override
			public void println() {
				System.out.println();
				sol = true;
			}
		};

		final Map<String, String> env = new HashMap<>();

		final ICommonJobCreator jobCreator = (_monitor, _adapter, _isParent) -> new CommonJobs(_monitor, _adapter, _isParent);

		try {
			// getInstance throws on any failed step. The reply checked here comes only from
			// copying the cached environment into env.
			final BuildReply build_rc = getInstance(null, jobCreator, monitor, out, true, true, true).getExternalProcessEnvironment(env, true);
			if (build_rc.isOK()) {
				ILog.INFO(BuildEnvironment.class, "Environment is successfully setup");
				System.out.println("\n\n***** BuildEnvironment setup completed successfully *****");
			}
			else {
				ILog.SEVERE(BuildEnvironment.class, "Environment failed setup: " + build_rc);
				System.out.println("\n\n***** BuildEnvironment setup completed with failure *****");
			}
		}
		catch (Throwable tr) {
			tr.printStackTrace(System.err);
		}
	}
}
