/*
 * Builds a Cordova mobile app. It wipes and recreates an "app" working directory under the output
 * directory and creates a Cordova project there. It fills the project's www folder from archives
 * and templates that a CodeModifier supplies, then adds and builds the Android platform and, on
 * macOS, the iOS platform in debug and/or release form. Each package produced is copied into a
 * "built" directory. Every external command runs through a new ICommonJobs from newJob, which
 * takes a slice of the job monitor that createApp installs, so createApp must set that monitor
 * before any newJob-based helper runs; the shared processEnvironment map goes to every child
 * process, and createApp sets PLATFORM and UGLIFY in it before each platform step. Failures come
 * back as a BuildReply instead of being thrown, cancellation is polled between steps, and
 * performCordovaBuild is a console entry point that runs a build and then opens a terminal in the
 * output directory.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.PropProgressMonitor;
import com.galvedor.Utilities;
import com.galvedor.image.IcoUtilities;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GGradient;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.text.HTMLUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CommonBuilder
{
	public static boolean DEBUG = false;
	/**
	 * Static switch for the extra INFO log lines in createApp and cleanPlatformDirectories; it is
	 * separate from the per-call verbose flag, which only goes to the created jobs.
	 */
	public static boolean VERBOSE = false;
	
	/**
	 * Installed in this order by installNpmModules, one "npm install" per name, and each name is
	 * worth one tick of that step's monitor.
	 */
	private static final String NPM_BUILD_MODULES[] = { "readline-sync", "html-minifier", "clean-css", "svgo", "uglify-js" };
	/**
	 * Default usage-description texts keyed by variable name; the map is wrapped as unmodifiable
	 * once the static block has filled it, so no caller can change these shared defaults.
	 */
	public static final Map<String, String> textVariablesMap;
	static {
		final Map<String, String> map = new HashMap<>();
		map.put("CAMERA_USAGE", "App would like to access the camera.");
		map.put("GEOLOCATION_IN_USE_USAGE",
				"App would like to access your location when the screen is on and the app is displayed.");
		map.put("GEOLOCATION_ALWAYS_USAGE", "App would like to access your location, even when the screen is off.");
		map.put("CONTACTS_USAGE", "App would like to access your contacts.");
		map.put("MICROPHONE_USAGE", "App would like to access the microphone.");
		map.put("PHOTOLIBRARY_USAGE", "App would like to access the photo library.");
		textVariablesMap = Collections.unmodifiableMap(map);
	}
	final RuntimeBuilderSettings settings;
	final IPrintAdapter printAdapter;
	private final ICommonJobCreator jobCreator;
	private final IPropProgressMonitor rootMonitor;
	/**
	 * Null until createApp stores the monitor it is given; newJob takes sub-monitors from it, so
	 * any newJob-based call made before createApp dereferences null.
	 */
	private IPropProgressMonitor jobMonitor;
	/**
	 * Most recently created job, overwritten by every newJob call; dispose reads it to kill the
	 * external process that is running at that moment.
	 */
	private ICommonJobs currentJobs;
	/**
	 * Subdirectory of outputDirectory that createApp empties and recreates at the start of every
	 * build.
	 */
	public static final String APP_DIR_NAME = "app";
	/**
	 * Asset names, relative to the settings' assets subdirectory, that non-internal builds copy
	 * into the Cordova project; each is copied only when the project lacks it, and the two
	 * Firebase files may be missing.
	 */
	private static final String[] DEFAULT_ASSET_FILES = new String[] {
			"icons", "google-services.json", "GoogleService-Info.plist", };
	/**
	 * Asset list for internal builds. "www/images" is always replaced in full. build.json is
	 * copied here, while non-internal builds generate it through createSource_Build_JSON.
	 */
	private static final String[] INTERNAL_ASSET_FILES = new String[] {
			"icons", "www" + File.separatorChar + "images", "google-services.json", "GoogleService-Info.plist",
			"Normelin.keystore", "build.json" };
	private final BuildEnvironment buildEnvironment;
	/**
	 * Environment handed to every spawned process. The IPropProgressMonitor-based constructor
	 * fills it from BuildEnvironment. Values such as PLATFORM and UGLIFY stay set across steps, so
	 * each step puts what it needs before it runs.
	 */
	final HashMap<String, String> processEnvironment = new HashMap<>();
	private final File outputDirectory;
	/**
	 * Negative for a local build (the settings-based constructor passes -1);
	 * getRemoteBuildCleanupDir uses only its sign.
	 */
	private final int remoteBuildIndex;

	/**
	 * Created on first use by getUploadsDirectory and cached afterwards.
	 */
	private File uploadsDirectory;

	/**
	 * Set by createApp to outputDirectory/app so callers can find the working directory after a
	 * build.
	 */
	public File _appDir;

	/**
	 * Runs a whole build from a console, printing through a stdout adapter. Any Throwable is
	 * printed, not rethrown. The terminal window opens whenever createApp returns, whatever
	 * BuildReply it gives, because createApp reports failures as a reply.
	 */
	public static void performCordovaBuild(
			final RuntimeBuilderSettings settings, final File outputDirectory, final List<File> buildOutput, final boolean verbose) {
		final IPrintAdapter printAdapter = new IPrintAdapter()
		{
			@Override
			public void println(final String line) { System.out.println(line); }

			@Override
			public void print(final String line) { System.out.print(line); }

			@Override
			public void println() { System.out.println(); }
		};
		// Each selected platform adds 200 ticks to the app budget. Example: Android only gives
		// appBuildBudget 200, and Android plus iOS on macOS gives 400.
		final int preparationBudget = 200;
		int appBuildBudget = 0;
		if (settings != null) {
			if (settings.build_android) {
				appBuildBudget += preparationBudget;
			}
			if (BuildEnvironment.isMac && settings.build_ios) {
				appBuildBudget += preparationBudget;
			}
		}
		// Gives each build step its own CommonJobs instance, built with the sub-monitor, print
		// adapter and verbose flag that newJob passes in.
		final ICommonJobCreator jobCreator = (jobMonitor, jobPrintAdapter, jobVerbose) ->
				new CommonJobs(jobMonitor, jobPrintAdapter, jobVerbose);
		final PropProgressMonitor monitor = new PropProgressMonitor();
		// Total ticks are the app budget plus 400. Example: Android only gives 200 + 400 = 600, of
		// which createApp's sub-monitor receives 200.
		monitor.beginTask("Build customized iiziRun", appBuildBudget + 2 * preparationBudget);
		try {
			// The builder receives a separate new PropProgressMonitor as its root monitor, so
			// dispose cancelling that root does not cancel the outer monitor here.
			final CommonBuilder builder = new CommonBuilder(
					settings, new PropProgressMonitor(), jobCreator, printAdapter, verbose);
			final CodeModifier codeModifier = new CodeModifier();
			final BuildReply appBuildReply = builder.createApp(
					monitor.newSubMonitor(appBuildBudget), preparationBudget, codeModifier, buildOutput, verbose);
			if (verbose) {
				System.out.println("\n--> Build Return Code = " + appBuildReply);
			}
			builder.openTerminalWindow(outputDirectory);
		} catch (final Throwable t) {
			t.printStackTrace();
		} finally {
			monitor.done();
		}
	}

	/**
	 * Opens an interactive shell in runDir that can see the build's PATH, with one branch for
	 * Windows, one for macOS and one for all other systems.
	 */
	public void openTerminalWindow(final File runDir) throws IOException, InterruptedException
	{
		// Start terminal with runDir and PATH environment
		if (BuildEnvironment.isWindows) {
			// Windows: a temporary batch file uses "start" to open a separate cmd.exe window and
			// then exits, so the launching cmd.exe does not stay attached.
			final File openExe = File.createTempFile("start", ".bat");
			try (PrintWriter pw = new PrintWriter(openExe)) {
				pw.println("@echo off");
				pw.println("start /I \"IIZI Builder Command Shell (cmd.exe)\" cmd.exe");
				pw.println("exit");
			}
			final ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", openExe.getAbsolutePath());
			final Map<String, String> pbEnv = pb.environment();
			// Copies the build environment into the launched cmd.exe so that the new window
			// inherits PATH and the other variables.
			pbEnv.putAll(processEnvironment);
			pb.directory(runDir).inheritIO().start();
			// Waits one second before deleting the batch file so that cmd.exe can still read it
			// after start() returns.
			Thread.sleep(1000);
			openExe.delete();
		}
		else if (BuildEnvironment.isMac) {
			// macOS: osascript asks Terminal to run a command, and the new Terminal shell does not
			// get this ProcessBuilder's environment, so PATH is exported inside the script text.
			// Spaces are backslash-escaped for that shell, e.g. "/Users/a b/out" becomes
			// "/Users/a\ b/out".
			String paths = processEnvironment.get("PATH");
			paths = paths.replace(" ", "\\ ");
			String runDirPath = runDir.getPath();
			runDirPath = runDirPath.replace(" ", "\\ ");
			new ProcessBuilder(
				"/usr/bin/osascript", "-e",
				"tell app \"Terminal\" to do script \"" +
					"export PATH=" + paths + ";cd " + runDirPath + "\""
			).start();
		}
		else {
			// Other systems start x-terminal-emulator running bash in runDir with the build
			// environment. Failures in this branch are only logged, while the other branches let
			// their IOException reach the caller.
			try {
				final ProcessBuilder pb = new ProcessBuilder().directory(runDir);
				pb.inheritIO().command("/usr/bin/x-terminal-emulator", "--disable-factory", "bash");
				final Map<String, String> pbEnv = pb.environment();
				pbEnv.putAll(processEnvironment);
				pb.start();
			}
			catch (Throwable t) {
				ILog.SEVERE(getClass(), "Failed opening Terminal window", t);
			}
		}
	}

	/**
	 * Gets the shared BuildEnvironment, takes the output directory from settings and marks the
	 * build as local with index -1. It then loads the external process environment into
	 * processEnvironment, so settings must not be null.
	 */
	public CommonBuilder(
			final RuntimeBuilderSettings settings, final IPropProgressMonitor rootMonitor, final ICommonJobCreator jobCreator,
			final IPrintAdapter printAdapter, final boolean verbose)
		throws IOException {
		this(BuildEnvironment.getInstance(null, jobCreator, rootMonitor, printAdapter,
				!BuildEnvironment.isMac, BuildEnvironment.isMac, verbose),
			settings, settings.getOutputDirectory(), -1, rootMonitor, jobCreator, printAdapter);
		buildEnvironment.getExternalProcessEnvironment(processEnvironment, true);
	}

	/**
	 * Only assigns fields and leaves processEnvironment empty; the settings-based constructor is
	 * the one that fills it.
	 */
	public CommonBuilder(
		final BuildEnvironment buildEnvironment, final RuntimeBuilderSettings settings, final File outputDirectory, final int remoteBuildIndex,
		final IPropProgressMonitor rootMonitor, final ICommonJobCreator jobCreator, final IPrintAdapter printAdapter)
	{
		this.buildEnvironment = buildEnvironment;
		this.settings = settings;
		this.outputDirectory = outputDirectory;
		this.remoteBuildIndex = remoteBuildIndex;
		this.rootMonitor = rootMonitor;
		this.jobCreator = jobCreator;
		this.printAdapter = printAdapter;
	}

	/**
	 * Creates outputDirectory/uploads, including missing parents, on the first call under the
	 * instance lock, then returns the cached File without checking again that it still exists.
	 */
	public File getUploadsDirectory() throws IOException
	{
		synchronized (this)
		{
			if (uploadsDirectory == null)
			{
				final File uploadsDirectory = new File(outputDirectory, "uploads");
				if (!uploadsDirectory.isDirectory()) {
					Files.createDirectories(uploadsDirectory.toPath());
				}
				this.uploadsDirectory = uploadsDirectory;
			}
		}
		return uploadsDirectory;
	}

	/**
	 * Moves chunkAmount ticks of the current jobMonitor into the new job's sub-monitor and records
	 * the job so that dispose can stop its process.
	 */
	protected ICommonJobs newJob(final int chunkAmount, final boolean verbose) {
		currentJobs = jobCreator.createNewJob(
				jobMonitor.newSubMonitor(chunkAmount), printAdapter, verbose);
		return currentJobs;
	}

	/**
	 * If this method returns null, then no directory should be deleted.
	 */
	public File getRemoteBuildCleanupDir()
	{
		// Only remote builds (index 0 or more) report outputDirectory, which covers the whole
		// output tree, not only the app subdirectory.
		return (remoteBuildIndex < 0) ? null : outputDirectory;
	}

	/**
	 * Cancels both monitors so that createApp's isCanceled checks return CANCEL at the next step,
	 * then kills the running process. currentJobs is read once into a local so the null check and
	 * the call use the same job.
	 */
	public void dispose() {
		if (jobMonitor != null) {
			jobMonitor.cancel();
		}
		rootMonitor.cancel();
		final ICommonJobs currentJob = currentJobs;
		if (currentJob != null) {
			currentJob.destroyProcess();
		}
	}

	/**
	 * Stops the adb server and the Gradle daemon when BuildEnvironment knows their directories.
	 * Each failure adds one message line; the result is null when nothing failed or nothing needed
	 * stopping. adb's return code is not checked, but a nonzero Gradle code becomes a failure.
	 * Each stop uses one tick of jobMonitor through newJob.
	 */
	public String cleanupProcesses(final boolean verbose) {
		StringBuilder errorMessage = new StringBuilder();
		if (buildEnvironment.androidSdkDir != null) {
			ILog.INFO(CommonBuilder.class, "Stopping Android ADB server");
			try {
				newJob(1, verbose).exec(false, buildEnvironment.androidSdkDir, processEnvironment,
						null, "adb" + BuildEnvironment.EXE_EXT, "kill-server");
			} catch (final Exception e) {
				if (errorMessage.length() > 0) {
					errorMessage.append('\n');
				}
				errorMessage.append("Failed stopping Android ADB server: ").append(e.getMessage());
			}
		}
		if (buildEnvironment.gradleDir != null) {
			ILog.INFO(CommonBuilder.class, "Stopping Gradle daemon");
			try {
				final int rc;
				if (BuildEnvironment.isWindows) {
					rc = newJob(1, verbose).exec(false, buildEnvironment.gradleDir, processEnvironment,
						null, "cmd.exe", "/c", "gradle.bat", "--stop");
				}
				else {
					rc = newJob(1, verbose).exec(false, buildEnvironment.gradleDir, processEnvironment,
						null, "bin/gradle", "--stop");
				}
				if (rc != 0) {
					throw new Exception("return code = " + rc);
				}
			}
			catch (final Exception e) {
				// A newline separates this message from an earlier adb failure message.
				if (errorMessage.length() > 0) {
					errorMessage.append('\n');
				}
				errorMessage.append("Failed stopping Gradle daemon: ").append(e.getMessage());
			}
		}
		return (errorMessage.length() > 0) ? errorMessage.toString() : null;
	}

	/**
	 * Copies one build product into outputDirectory/built/<platform>. A plain file keeps its name,
	 * e.g. built/android/app-debug.apk. A directory such as an iOS .app bundle goes under a debug
	 * or release folder, e.g. built/ios/release/Demo.app. The built and platform folders are
	 * created one level at a time because Files.createDirectory makes no parents.
	 */
	private void copyBuildOutput(
			final File outputFile, final String platformName, final boolean debug, final List<File> buildOutput)
		throws IOException {
		final File buildDir = new File(outputDirectory, "built");
		if (!buildDir.isDirectory()) {
			Files.createDirectory(buildDir.toPath());
		}
		final File platformBuildDir = new File(buildDir, platformName);
		if (!platformBuildDir.isDirectory()) {
			Files.createDirectory(platformBuildDir.toPath());
		}
		final File builtFile;
		if (outputFile.isFile()) {
			builtFile = new File(platformBuildDir, outputFile.getName());
			Files.copy(outputFile.toPath(), builtFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		else {
			final File targetTypeDir = new File(platformBuildDir, (debug) ? "debug" : "release");
			if (!targetTypeDir.exists()) {
				Files.createDirectory(targetTypeDir.toPath());
			}
			builtFile = new File(targetTypeDir, outputFile.getName());
			Utilities.copyDirectoryRecursively(outputFile, builtFile, true);
		}
		if (buildOutput != null) {
			buildOutput.add(builtFile);
		}
	}

	/**
	 * Cordova project folders holding platform-specific state; they are emptied between the
	 * Android and iOS builds.
	 */
	private static final String[] CORDOVA_SUBDIRECTORIES = new String[] { "plugins", "platforms", "hooks" };

	/**
	 * Deletes and recreates each folder so that "platform add ios" starts without Android plugins
	 * or platform files. msg records whether the delete or the create failed, and the rethrown
	 * IOException says which.
	 */
	private void cleanPlatformDirectories(final File projectDir) throws IOException {
		for (final String subdir : CORDOVA_SUBDIRECTORIES) {
			final Path subdirPath = new File(projectDir, subdir).toPath();
			String msg = "Failed deleting directory ";
			try {
				if (VERBOSE) {
					ILog.INFO(CommonBuilder.class, "Cleaning up directory after platform build: " + subdirPath);
				}
				Utilities.deleteDirectoryRecursive(subdirPath, null);
				msg = "Failed creating directory ";
				Files.createDirectory(subdirPath);
			} catch (final IOException ioe) {
				throw new IOException(msg + subdirPath + ": " + ioe.getMessage());
			}
		}
	}

	/**
	 * Installs each NPM_BUILD_MODULES entry in dir with one job per module. A nonzero return code
	 * throws naming the module, cancellation returns early without error, and done() runs in every
	 * case. The callers give it a 5-tick sub-monitor, one tick per module.
	 */
	private void installNpmModules(final IPropProgressMonitor monitor, final File dir, final boolean verbose)
		throws Exception {
		monitor.beginTask("Install NPM build modules", NPM_BUILD_MODULES.length);
		try {
			for (final String name : NPM_BUILD_MODULES) {
				if (monitor.isCanceled()) {
					return;
				}
				ILog.INFO(getClass(), "Installing build NPM module " + name);
				final int rc = newJob(1, verbose).execNPM(true, dir, processEnvironment,
						null, BuildEnvironment.npmExePath, "install", name);
				if (rc != 0) {
					throw new Exception("Failure installing NPM module " + name + ", return code = " + rc);
				}
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Post-install hook appended to a Podfile that has none; its "XY.Z" text is replaced with
	 * "15.0" at append time, the same version that IOS_PLATFORM_SUFFIX sets on the platform line.
	 */
	private static final String[] PODFILE_POST_INSTALL_LINES = new String[] {
			"",
			"post_install do |installer|",
			"    installer.pods_project.targets.each do |target|",
			"        target.build_configurations.each do |config|",
			"            config.build_settings['DEBUG_INFORMATION_FORMAT'] = 'dwarf'",
			"            config.build_settings['IPHONEOS_DEPLOYMENT_TARGET'] = 'XY.Z'",
			"            if target.respond_to?(:product_type) and target.product_type == \"com.apple.product-type.bundle\"",
			"                config.build_settings['CODE_SIGNING_ALLOWED'] = 'NO'",
			"            end",
			"        end",
			"    end",
			"end"
	};

	/**
	 * Edits the Podfile in iosDir if needed, then writes and runs a zsh script that updates the
	 * pod repos and runs "pod install" there. It returns true only when the script exits with 0,
	 * and sb then holds the command output for the caller's error text. createApp calls it after
	 * adding the iOS platform and again after "prepare", so the edits apply to the Podfile as it
	 * is at each of those points.
	 */
	private boolean fixCocoaPods(
			final File appDir, final File iosDir, final StringBuilder commandOutput, final boolean verbose)
		throws IOException, InterruptedException {
		final StringBuilder sb = commandOutput;
		ILog.WARNING(CommonBuilder.class, "Fixing CocoaPods (pod dependencies, " +
			"and install it with updates into the 'Podfile.lock' file), PATH = " + processEnvironment.get("PATH"));
		if (settings.plugin_fingerprint && "6.0.1".equals("6.0.0")) {
			final File pathFile = new File(iosDir, "Develop/Plugins/cordova-plugin-fingerprint-aio/Fingerprint.swift").getCanonicalFile();
			if (pathFile.isFile()) {
				try (InputStream inputStream = getClass().getResourceAsStream("/hot-fix-code/Fingerprint.swift")) {
					ILog.WARNING(getClass(), "Overwriting buggy file from cordova-plugin-fingerprint-aio " +
							"plugin version 6.0.0: " + pathFile);
					Files.copy(inputStream, pathFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		final Path podFilePath = new File(iosDir, "Podfile").toPath();
		// A mutable copy is needed because lines are replaced and appended; origPodFile keeps the
		// unedited text for the log.
		final List<String> podFileLines = new ArrayList<>(Files.readAllLines(podFilePath, StandardCharsets.UTF_8));
		final String origPodFile = podFileLines.stream().collect(Collectors.joining(System.lineSeparator()));
		boolean fixed = false;
		boolean podFileComplete = false;
		final int numLine = podFileLines.size();
		// Swaps any "/WithoutAdIdSupport" subspec for "/Core" and forces the platform line to
		// 15.0, e.g. "platform :ios, '11.0'" becomes "platform :ios, '15.0'" (indentation is
		// dropped). Scanning stops at an existing post_install block, so lines from there on are
		// left as they are.
		for (int lineIdx = 0; lineIdx < numLine; ++lineIdx) {
			final String s = podFileLines.get(lineIdx);
			final String t = s.trim();
			if (t.contains("/WithoutAdIdSupport")) {
				podFileLines.set(lineIdx, s.replace("/WithoutAdIdSupport", "/Core"));
				fixed = true;
				continue;
			}
			if (t.startsWith("post_install do ")) {
				podFileComplete = true;
				break;
			}
			if (t.startsWith(IOS_PLATFORM_PREFIX)) {
				if (!t.endsWith(IOS_PLATFORM_SUFFIX)) {
					podFileLines.set(lineIdx, IOS_PLATFORM_PREFIX + IOS_PLATFORM_SUFFIX);
					fixed = true;
				}
			}
		}
		// With no post_install hook found, the hook is appended and the file counts as changed
		// even if nothing else was edited.
		if (!podFileComplete) {
			fixed = true;
			for (final String s : PODFILE_POST_INSTALL_LINES) {
				podFileLines.add(s.replace("XY.Z", "15.0"));
			}
		}
		// The Podfile is rewritten only when something changed, joined with the platform line
		// separator, and both the old and new texts are logged.
		if (fixed) {
			ILog.WARNING(getClass(), "Original 'Podfile'.\n\n" +
				"+-------------------------------------------+\n" +
				"!                                           !\n" +
				"!              ================             !\n" +
				"!              ORIGINAL Podfile             !\n" +
				"!              ================             !\n" +
				"!                                           !\n" +
				"+-------------------------------------------+\n\n" + origPodFile);
			final String newPodFile = podFileLines.stream().collect(Collectors.joining(System.lineSeparator()));
			Files.write(podFilePath, newPodFile.getBytes(StandardCharsets.UTF_8));
			ILog.WARNING(getClass(), "\n" +
				"+-------------------------------------------+\n" +
				"!                                           !\n" +
				"|   Fixed the 'Podfile' and 'Podfile.lock   |\n" +
				"!                                           !\n" +
				"!               =============               !\n" +
				"!               FINAL Podfile               !\n" +
				"!               =============               !\n" +
				"!                                           !\n" +
				"+-------------------------------------------+\n\n" + newPodFile);
		}
		// The script goes into the parent of the project directory, i.e. outputDirectory/app, and
		// gets BuildEnvironment's private permissions so it can be executed. It is deleted only
		// after a successful run.
		final File parentDir = appDir.getParentFile();
		final File podScript = new File(parentDir, "fixpods.zsh");
		try (final PrintWriter pw = new PrintWriter(new FileWriter(podScript))) {
			pw.println("#!/bin/zsh");
			pw.println("echo ''; echo 'PATH = '$PATH");
			pw.println("cd \"" + iosDir + "\"");
			pw.println("echo ''; pwd; echo ''; ls -l; echo ''");
			pw.println("pod --version; echo ''");
			pw.println("pod repo update; echo ''");
			pw.println("pod install --repo-update; echo ''");
		}
		Files.setPosixFilePermissions(podScript.toPath(), BuildEnvironment.privatePermissions);
		sb.setLength(0);
		// sb is cleared first so the caller's error message contains only this script's output.
		if (0 == newJob(1, true).exec(true, parentDir, processEnvironment, sb, podScript.getCanonicalPath())) {
			podScript.delete();
			ILog.WARNING(getClass(), "Successfully fixed CocoaPods and installed dependencies into the Podfile: " + podFilePath);
			return true;
		}
		return false;
	}

	/**
	 * Wraps a name containing a space in double quotes on non-Windows systems so it stays one
	 * command argument, e.g. My App becomes "My App"; on Windows, or without spaces, the name is
	 * returned unchanged.
	 */
	private static String quotePathIfNeeded(final String path) {
		return (!BuildEnvironment.isWindows) && (path.indexOf(' ') >= 0) ? '"' + path + '"' : path;
	}

	/**
	 * Prefix and suffix together make the required Podfile line platform :ios, '15.0'; a line with
	 * the prefix but another ending is rewritten.
	 */
	private static String IOS_PLATFORM_PREFIX = "platform :ios, '";
	private static String IOS_PLATFORM_SUFFIX = "15.0'";

	/**
	 * Runs the whole build on the given monitor and stores it first, because every later newJob
	 * call draws from it. Cleanup failures and a bad build.json give App_PrepareError, any
	 * exception in the main steps gives App_BuildError, a cancellation seen between steps gives
	 * CANCEL, and a full run gives OK.
	 */
	public BuildReply createApp(
			final IPropProgressMonitor jobMonitor, final int preparationBudget, final CodeModifier codeModifier,
			final List<File> buildOutput, final boolean verbose)
	{
		this.jobMonitor = jobMonitor;
		// Names the step being run so that the catch block can put it in front of the exception
		// text.
		String errorMessagePartA = null;
		// Starts at preparationBudget, and steps that consume ticks subtract them; the remainder
		// is what the Android builds share. Example: from 200, with one asset directory and a new
		// favicon, 200-5-1-1-2-15 = 176 remain, and 131 after the Android platform add (40) and
		// the npm step (5).
		int buildTimeBudget = preparationBudget;
		// Removing "built" from an earlier run means buildOutput and the built folder list only
		// this run's products.
		final File buildDir = new File(outputDirectory, "built");
		if (buildDir.isDirectory())
		{
			try {
				ILog.INFO(getClass(), "Cleaning up 'built' directory \"" + buildDir.getPath() + "\" from previous build");
				Utilities.deleteDirectoryRecursive(buildDir.toPath(), null);
			}
			catch (final IOException ioe)
			{
				return new BuildReply(BuildRC.App_PrepareError,
					"Failed deleting directory \"" + buildDir.getPath() + "\": " + ioe.getMessage());
			}
		}
		// An existing, non-empty app directory is deleted; per-file errors are collected and only
		// logged so the build goes on, while an IOException from the delete call itself ends the
		// build with App_PrepareError.
		final File appDir = _appDir = new File(outputDirectory, APP_DIR_NAME);
		if (appDir.exists()) {
			final File[] appSubResources = appDir.listFiles();
			if ((appSubResources != null) && (appSubResources.length > 0))
			{
				ILog.INFO(getClass(), "Cleaning up 'app' build directory \"" + appDir.getPath() + "\" from previous build");
				try {
					final Map<File, IOException> deleteErrors = new LinkedHashMap<>();
					Utilities.deleteDirectoryRecursive(appDir.toPath(), deleteErrors);
					jobMonitor.worked(10);
					if (!deleteErrors.isEmpty()) {
						final StringBuilder sb = new StringBuilder();
						for (final Map.Entry<File, IOException> error : deleteErrors.entrySet()) {
							final File resource = error.getKey();
							sb.append("\n  - ").append((resource.isDirectory()) ? "[dir]  " : "[file] ").append(resource.getPath());
							sb.append(" --> error = ").append(error.getValue().getMessage().replace('\n', ' ').replace("\r", ""));
						}
						ILog.WARNING(getClass(),
							"Failed cleaning up the following resources in the directory \"" + appDir.getPath() +
							"\", proceeding with build anyway" + sb);
					}
				}
				catch (final IOException ioe)
				{
					return new BuildReply(BuildRC.App_PrepareError,
						"Failed deleting directory \"" + appDir.getPath() + "\": " + ioe.getMessage());
				}
			}
		}
		if (jobMonitor.isCanceled()) {
			return BuildReply.CANCEL;
		}
		// mkdir creates only the last path level, so outputDirectory must already exist or the
		// build stops with App_PrepareError.
		if (!appDir.isDirectory())
		{
			ILog.INFO(getClass(), "Creating app build directory \"" + appDir.getPath() + "\"");
			if (!appDir.mkdir())
			{
				return new BuildReply(BuildRC.App_PrepareError,
					"Failed creating directory \"" + appDir.getPath() + "\"");
			}
		}
		final StringBuilder sb = new StringBuilder();
		// "cordova create" is run in appDir and produces this folder named after the app.
		final File projectDir = new File(appDir, settings.app_name);
		try
		{
			ILog.INFO(CommonBuilder.class, "Creating Cordova project \"" + settings.app_name + "\"");
			sb.setLength(0);
			final String appName = settings.app_name;
			// The quoted name goes to "cordova create". If that produces a folder literally named
			// with the quotes, it replaces any plain-named folder, so projectDir points at the new
			// project.
			final String adjustedAppName = quotePathIfNeeded(appName);
			int rc = newJob(5, verbose).exec(
				true, appDir, processEnvironment, sb, BuildEnvironment.cordovaCommand("create", adjustedAppName, settings.app_id));
			if (rc != 0)
			{
				errorMessagePartA = "Creating Cordova project \"" + appName + "\"";
				throw new Exception("return code = " + rc);
			}
			if (!appName.equals(adjustedAppName)) {
				final File oldAppDir = new File(appDir, appName);
				final File newAppDir = new File(appDir, adjustedAppName);
				if (newAppDir.isDirectory()) {
					if (oldAppDir.isDirectory()) {
						try {
							Utilities.deleteDirectoryRecursive(oldAppDir.toPath(), null);
						} catch (final Throwable ex) {
							throw new IOException("Failed to delete the directory " + oldAppDir);
						}
					}
					newAppDir.renameTo(oldAppDir);
				}
			}
			if (jobMonitor.isCanceled()) {
				return BuildReply.CANCEL;
			}
			jobMonitor.worked(5);
			buildTimeBudget -= 5;
			// config.xml is backed up before any change so that the iOS build can start again from
			// the untouched file after the Android edits.
			final File configXmlFile = new File(projectDir, "config.xml");
			final File configOrgFile = new File(projectDir, "config.org.xml");
			try {
				Files.copy(configXmlFile.toPath(), configOrgFile.toPath());
			} catch (final IOException ioe) {
				throw new Exception("Failed creating backup of " +
					configXmlFile.getPath() + " to " + configOrgFile.getPath(), ioe);
			}
			if (jobMonitor.isCanceled()) {
				return BuildReply.CANCEL;
			}
			if (VERBOSE) {
				ILog.INFO(getClass(), "Writing localization file for Cordova build hooks");
			}
			// The returned language list is needed later by writeMessagesJs.
			final List<CodeModifier.LanguageTexts> localizationFiles = codeModifier.writeTextFile(projectDir, settings);
			if (jobMonitor.isCanceled()) {
				return BuildReply.CANCEL;
			}
			jobMonitor.worked(1);
			buildTimeBudget -= 1;
			if (VERBOSE) {
				ILog.INFO(getClass(), "Adding Cordova build scritps");
			}
			// Ensures that the scripts folder exists before scripts.zip is extracted into the
			// project folder.
			final File scriptsDir = new File(projectDir, "scripts");
			if (!scriptsDir.isDirectory()) {
				Files.createDirectory(scriptsDir.toPath());
			}
			newJob(1, verbose).extractArchive(
					buildEnvironment.jarExePath, codeModifier.getFile("scripts.zip"), projectDir, false);
			if (jobMonitor.isCanceled()) {
				return BuildReply.CANCEL;
			}
			if (VERBOSE) {
				ILog.INFO(getClass(), "Adding Web app files");
			}
			final File wwwDir = new File(projectDir, "www");
			if (!wwwDir.isDirectory()) {
				throw new FileNotFoundException("Application 'www' directory \"" + wwwDir.getAbsolutePath() + "\" does not exist");
			}
			Utilities.deleteDirectoryRecursive(wwwDir.toPath(), null);
			newJob(5, verbose).extractArchive(
					buildEnvironment.jarExePath, codeModifier.getFile("www.zip"), projectDir, false);
			if (jobMonitor.isCanceled()) {
				return BuildReply.CANCEL;
			}
			if (VERBOSE) {
				ILog.INFO(getClass(), "Creating index.html file");
			}
			// Internal and customized builds use different index templates; the marker text is
			// replaced with the HTML-escaped localized app name.
			final String indexFile = (settings.isInternalBuild()) ? "custom-index.html" : "customized-index.html";
			final Charset encoding = StandardCharsets.UTF_8;
			String indexHTML = Files.readString(codeModifier.getFile(indexFile).toPath(), encoding)
				.replace("_#_Your_App_#_", HTMLUtilities.escapeString(settings.getLocalizedString(settings.app_locName, null), false));
			// Set custom styles:
			final GColor backgroundColor = settings.props.getPropValue("backgroundColor", GColor.class);
			final GGradient backgroundGradient = settings.props.getPropValue("backgroundGradient", GGradient.class);
			// The template holds "background-color:#17a76a;", which is exactly 25 characters,
			// hence idx + 25. The first occurrence gets the colour plus any gradient, the second
			// the colour alone, or nothing when only a gradient is set. idx > 0 means a match at
			// position 0 is not replaced.
			if ((backgroundColor != null) || (backgroundGradient != null)) {
				int idx = indexHTML.indexOf("background-color:#17a76a;");  // 25 Chars.
				String backgroundColorStyle = "";
				if (idx > 0) {
					if (backgroundColor != null) {
						backgroundColorStyle = "background-color:" + backgroundColor.getCSSValue() + ";";
					}
					String backgroundStyle = backgroundColorStyle;
					if (backgroundGradient != null) {
						final String gradientStyle = backgroundGradient.getCSSValue();
						backgroundStyle += "background-image:-webkit-" + gradientStyle + ";";
						backgroundStyle += "background-image:" + gradientStyle + ";";
					}
					indexHTML = indexHTML.substring(0, idx) + backgroundStyle + indexHTML.substring(idx + 25);
					idx = indexHTML.indexOf("background-color:#17a76a;", idx + 1);
					if (idx > 0) {
						indexHTML = indexHTML.substring(0, idx) + backgroundColorStyle + indexHTML.substring(idx + 25);
					}
				}
				// Everything from "<body " up to its ">" is rebuilt with an izBody attribute and
				// an inline style, dropping the tag's other attributes. Example: with a colour
				// whose CSS value is #123456, <body class='x'> becomes <body izBody='izBody'
				// style='background-color:#123456;'>.
				idx = indexHTML.indexOf("<body ");
				int idx2 = indexHTML.indexOf(">", idx + 1);
				if (idx > 0) {
					final String endHTML = indexHTML.substring(idx2);
					String startHTML = indexHTML.substring(0, idx) + "<body izBody='izBody' style='";
					if (backgroundColor != null) {
						startHTML += "background-color:" + backgroundColor.getCSSValue() + ";";
					}
					if (backgroundGradient != null) {
						final String gradientStyle = backgroundGradient.getCSSValue();
						startHTML += "background-image:-webkit-" + gradientStyle + ";";
						startHTML += "background-image:" + gradientStyle + ";";
					}
					indexHTML = startHTML + "'" + endHTML;
				}
			}
			// Replaces at most the first two "color:#fff;" occurrences, 11 characters each, with
			// the configured text colour.
			final GColor textColor = settings.props.getPropValue("textColor", GColor.class);
			if (textColor != null) {
				int idx = indexHTML.indexOf("color:#fff;");
				if (idx > 0) {
					indexHTML = indexHTML.substring(0, idx) + "color:" + textColor.getCSSValue() + ";" +
							indexHTML.substring(idx + 11);
					idx = indexHTML.indexOf("color:#fff;", idx + 1);
					if (idx > 0) {
						indexHTML = indexHTML.substring(0, idx) + "color:" + textColor.getCSSValue() + ";" +
								indexHTML.substring(idx + 11);
					}
				}
			}
			if (jobMonitor.isCanceled()) {
				return BuildReply.CANCEL;
			}
			// Writes the finished page over any existing www/index.html.
			Files.writeString(new File(wwwDir, "index.html").toPath(),
				indexHTML, encoding, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			if (VERBOSE) {
				ILog.INFO(getClass(), "Adding the www/js/main.js file");
			}
			// Copies the matching main.js template into www/js; Files.copy without
			// REPLACE_EXISTING throws if the file is already there.
			Files.copy(
				codeModifier.getFile((settings.isInternalBuild()) ?
						"custom-main.js" : "customized-main.js").toPath(),
					new File(wwwDir, "js/main.js").toPath());
			if (!settings.isInternalBuild()) {
				if (VERBOSE) {
					ILog.INFO(getClass(), "Deleting iiziRun Custom unused JavaScript code");
				}
				Utilities.deleteDirectoryRecursive(new File(wwwDir, "jsr").toPath(), null);
			}
			// Creates an empty www/cordova.js; createFile throws if the file exists, which ends
			// the build with App_BuildError.
			Files.createFile(new File(wwwDir, "cordova.js").toPath());
			final File assetsDir = settings.getAssetsSubdirectory();
			// Each asset is copied only when the project lacks it, except "images" (www/images),
			// which is always replaced in full. Each copied directory costs one tick, and a
			// missing Firebase config file is skipped. Any other missing file makes Files.copy
			// throw, which ends the build with App_BuildError.
			for (final String defaultAssetFileName :
					(settings.isInternalBuild()) ? INTERNAL_ASSET_FILES : DEFAULT_ASSET_FILES)
			{
				final File assetFile = Utilities.getCanonicalFile(new File(assetsDir, defaultAssetFileName));
				final File appFile = Utilities.getCanonicalFile(new File(projectDir, defaultAssetFileName));
				final boolean fullReplaceDir = assetFile.getName().equals("images");
				if ((!appFile.exists()) || fullReplaceDir)
				{
					if (assetFile.isDirectory())
					{
						if (VERBOSE) {
							ILog.INFO(getClass(), "Copying assets directory " + assetFile.getPath());
						}
						Utilities.copyDirectoryRecursively(assetFile, appFile, true, fullReplaceDir);
						jobMonitor.worked(1);
						buildTimeBudget -= 1;
					}
					else
					{
						if (!assetFile.exists()) {
							final String fileName = assetFile.getName();
							if (fileName.equals("google-services.json")) {
								ILog.INFO(getClass(), "Ignoring missing Firebase for Android configuration assets file " + assetFile.getPath());
								continue;
							}
							if (fileName.equals("GoogleService-Info.plist")) {
								ILog.INFO(getClass(), "Ignoring missing Firebase for iOS configuration assets file " + assetFile.getPath());
								continue;
							}
						}
						if (VERBOSE) {
							ILog.INFO(getClass(), "Copying assets file " + assetFile.getPath());
						}
						Files.copy(assetFile.toPath(), appFile.toPath());
					}
				}
			}
			// Moves icons/1024.png into the www root unless www already has one.
			final File appIconsDir = new File(projectDir, "icons");
			final File oneKRes = new File(appIconsDir, "1024.png");
			final File oneKFile = new File(wwwDir, "1024.png");
			if (oneKRes.isFile() && !oneKFile.exists()) {
				if (VERBOSE) {
					ILog.INFO(getClass(), "Moving icons/1024.png to root directory");
				}
				Files.move(oneKRes.toPath(), oneKFile.toPath());
			}
			// Builds favicon.ico from the five PNG sizes in the project's icons folder when www
			// has no favicon yet.
			final File favIconFile = new File(wwwDir, "favicon.ico");
			if (!favIconFile.exists()) {
				if (VERBOSE) {
					ILog.INFO(getClass(), "Creating 'favicon.ico' file from 16/24/32/48/64 PNG's");
				}
				final File ico16Png = new File(appIconsDir, "16.png");
				final File ico24Png = new File(appIconsDir, "24.png");
				final File ico32Png = new File(appIconsDir, "32.png");
				final File ico48Png = new File(appIconsDir, "48.png");
				final File ico64Png = new File(appIconsDir, "64.png");
				IcoUtilities.createIco(favIconFile, ico16Png, ico24Png, ico32Png, ico48Png, ico64Png);
				jobMonitor.worked(2);
				buildTimeBudget -= 2;
			}
			if (jobMonitor.isCanceled()) {
				return BuildReply.CANCEL;
			}
			// dojo.zip is extracted into www, not into the project folder like the earlier
			// archives.
			newJob(15, verbose).extractArchive(
				buildEnvironment.jarExePath, codeModifier.getFile("dojo.zip"), wwwDir, false);
			buildTimeBudget -= 15;
			// writeMessagesJs fills addToLoc and returns the config JS name, and both go to
			// writeSetupJs, so the two calls must stay in this order.
			final StringBuilder addToLoc = new StringBuilder();
			final String configJSFile = codeModifier.writeMessagesJs(wwwDir, localizationFiles, addToLoc);
			codeModifier.writeSetupJs(wwwDir, settings, addToLoc.toString(), configJSFile);
			if (jobMonitor.isCanceled()) {
				return BuildReply.CANCEL;
			}
			// A non-null string from createSource_Build_JSON is an error message and gives
			// App_PrepareError; internal builds skip this because their build.json is copied as an
			// asset.
			if (!settings.isInternalBuild()) {
				ILog.INFO(getClass(), "Creating build settings for signing resources for the build outputs");
				final String buildSettingsError = codeModifier.createSource_Build_JSON(settings, projectDir, VERBOSE);
				if (buildSettingsError != null) {
					return new BuildReply(BuildRC.App_PrepareError, buildSettingsError);
				}
			}
			// Records that Android platform files exist, so that the iOS part wipes them first.
			boolean androidPlatformBuilt = false;
			if (settings.build_android)
			{
				// Child processes from here on see PLATFORM=android and UGLIFY=false until a step
				// changes them.
				processEnvironment.put("PLATFORM", "android");
				processEnvironment.put("UGLIFY", Boolean.FALSE.toString());
				androidPlatformBuilt = true;
				// Edits config.xml with the Android flag pair; the iOS part later calls it with
				// the pair reversed on the restored backup.
				codeModifier.processConfiguration(projectDir, settings, true, false);
				ILog.INFO(CommonBuilder.class, "Adding Android platform version 14.0.1");
				sb.setLength(0);
				buildTimeBudget -= 40;
				rc = newJob(40, verbose).exec(
						true, projectDir, processEnvironment, sb, BuildEnvironment.cordovaCommand("platform", "add", "android@14.0.1"));
				if (rc != 0) {
					errorMessagePartA = "Adding Android platform version 14.0.1";
					throw new Exception("return code = " + rc);
				}
				if (jobMonitor.isCanceled()) {
					return BuildReply.CANCEL;
				}
				errorMessagePartA = "Generating Android platform \"build-extras.gradle\" file";
				ILog.INFO(CommonBuilder.class, errorMessagePartA);
				// build-extras.gradle is written in the project folder with CRLF line ends on
				// Windows. errorMessagePartA is set first so that a write failure names this step.
				try (FileWriter fw = new FileWriter(new File(projectDir, "build-extras.gradle"))) {
					String buildGradleExtras = "\next.postBuildExtras = {\n" +
						"  println ''\n" +
						"  println '*** Applying additional IIZI and Dojo requirements to build process (platforms/android/build-extras.gradle) ***'\n" +
						"  println ''\n" +
						"  android { lintOptions { disable 'MissingTranslation', 'ExtraTranslation' } }\n" +
						"}";
					if (BuildEnvironment.isWindows) {
						buildGradleExtras = buildGradleExtras.replace("\n", "\r\n");
					}
					fw.write(buildGradleExtras);
				}
				buildTimeBudget -= 5;
				// The build NPM modules are installed after the platform add, using 5 ticks.
				installNpmModules(jobMonitor.newSubMonitor(5), projectDir, verbose);
				if (jobMonitor.isCanceled()) {
					return BuildReply.CANCEL;
				}
				// A missing platforms/android folder after a successful add is treated as an
				// error; build products are expected under app/build/outputs.
				final File androidPlatformDir = Utilities.getCanonicalFile(new File(projectDir, "platforms/android"));
				final File androidOutputsDir = new File(androidPlatformDir, "app/build/outputs");
				if (!androidPlatformDir.isDirectory()) {
					final String errorMessage = "Android platform directory not found: " + androidPlatformDir;
					ILog.SEVERE(getClass(), errorMessage);
					throw new Exception(errorMessage);
				}
				// build_target_types: 0 = debug, 1 = release, 2 = debug and release.
				// build_android_release: 0 = APK, 1 = AAB, 2 = both.
				int debugTimeBudget = 0;
				int releaseTimeBudget = 0;
				// Case 1 gives all remaining ticks to release, halved when both APK and AAB are
				// built, e.g. 131 gives 65 to each release job.
				switch (settings.build_target_types) {
					case 0:
						debugTimeBudget = buildTimeBudget;
						break;
					case 1:
						releaseTimeBudget = (settings.build_android_release == 2) ?
								buildTimeBudget / 2 : buildTimeBudget;
						break;
					case 2:
						releaseTimeBudget = (settings.build_android_release == 2) ?
								(buildTimeBudget * 100) / 20 : (buildTimeBudget * 100) / 30;
						debugTimeBudget = buildTimeBudget - releaseTimeBudget;
						if (settings.build_android_release == 2) {
							debugTimeBudget -= releaseTimeBudget;
						}
						break;
				}
				// The debug APK is built with UGLIFY=false and must then exist at
				// apk/debug/app-debug.apk, otherwise the build fails with that path in the
				// message.
				if ((settings.build_target_types == 0) ||
					(settings.build_target_types == 2))
				{
					processEnvironment.put("UGLIFY", Boolean.FALSE.toString());
					printAdapter.println("\n\n" +
						"     ********************************************\n" +
						"     *                                          *\n" +
						"     *   Building Android Debug (APK) version   *\n" +
						"     *                                          *\n" +
						"     ********************************************\n" +
						"\n\n");
					ILog.INFO(CommonBuilder.class, "Building Android Debug (APK) version");
					sb.setLength(0);
					rc = newJob(debugTimeBudget, verbose).exec(true, projectDir, processEnvironment, sb,
						BuildEnvironment.cordovaCommand("build", "android", "--debug", "--", "--packageType=apk"));
					if (rc != 0)
					{
						errorMessagePartA = "Building Android Debug (APK) version failed:\n\n" + sb;
						ILog.SEVERE(getClass(), errorMessagePartA);
						throw new Exception("return code = " + rc);
					}
					if (jobMonitor.isCanceled()) {
						return BuildReply.CANCEL;
					}
					final File androidDebugApkFile = Utilities.getCanonicalFile(new File(androidOutputsDir, "apk/debug/app-debug.apk"));
					if (!androidDebugApkFile.isFile())
					{
						sb.setLength(0);
						errorMessagePartA = "Failed locating the Android Debug (APK) build file: " + androidDebugApkFile.getPath();
						ILog.SEVERE(getClass(), errorMessagePartA);
						throw new Exception(errorMessagePartA);
					}
					copyBuildOutput(androidDebugApkFile, "android", true, buildOutput);
				}
				// Release builds set UGLIFY=true. An APK is built for release type 0 or 2 and an
				// AAB for 1 or 2, each job getting releaseTimeBudget ticks.
				if ((settings.build_target_types == 1) ||
					(settings.build_target_types == 2))
				{
					processEnvironment.put("UGLIFY", Boolean.TRUE.toString());
					if ((settings.build_android_release == 0) ||
						(settings.build_android_release == 2))
					{
						printAdapter.println("\n\n" +
							"     **********************************************\n" +
							"     *                                            *\n" +
							"     *   Building Android Release (APK) version   *\n" +
							"     *                                            *\n" +
							"     **********************************************\n" +
							"\n\n");
						ILog.INFO(CommonBuilder.class, "Building Android Release (APK) version");
						sb.setLength(0);
						rc = newJob(releaseTimeBudget, verbose).exec(true, projectDir, processEnvironment, sb,
							BuildEnvironment.cordovaCommand("build", "android", "--release", "--", "--packageType=apk"));
						if (rc != 0)
						{
							errorMessagePartA = "Building Android Release (APK) version failed:\n\n" + sb;
							ILog.SEVERE(getClass(), errorMessagePartA);
							throw new Exception("return code = " + rc);
						}
						if (jobMonitor.isCanceled()) {
							return BuildReply.CANCEL;
						}
						final File androidReleaseApkFile = Utilities.getCanonicalFile(new File(androidOutputsDir,
								"apk/release/app-release.apk"));
						if (!androidReleaseApkFile.isFile()) {
							sb.setLength(0);
							errorMessagePartA = "Failed locating the Android Release (APK) build file: " + androidReleaseApkFile.getPath();
							ILog.SEVERE(getClass(), errorMessagePartA);
							throw new Exception(errorMessagePartA);
						}
						copyBuildOutput(androidReleaseApkFile, "android", false, buildOutput);
					}
					if (jobMonitor.isCanceled()) {
						return BuildReply.CANCEL;
					}
					if ((settings.build_android_release == 1) ||
						(settings.build_android_release == 2))
					{
						printAdapter.println("\n\n" +
							"     *****************************************************\n" +
							"     *                                                   *\n" +
							"     *   Building Android Release Bundle (AAB) version   *\n" +
							"     *                                                   *\n" +
							"     *****************************************************\n" +
							"\n\n");
						ILog.INFO(CommonBuilder.class, "Building Android Release Bundle (AAB) version");
						sb.setLength(0);
						rc = newJob(releaseTimeBudget, verbose).exec(true, projectDir, processEnvironment, sb,
							BuildEnvironment.cordovaCommand("build", "android", "--release", "--", "--packageType=bundle"));
						if (rc != 0)
						{
							errorMessagePartA = "Building Android Release Bundle (AAB) version failed:\n\n" + sb;
							ILog.SEVERE(getClass(), errorMessagePartA);
							throw new Exception("return code = " + rc);
						}
						if (jobMonitor.isCanceled()) {
							return BuildReply.CANCEL;
						}
						final File androidReleaseAabFile = Utilities.getCanonicalFile(new File(androidOutputsDir,
								"bundle/release/app-release.aab"));
						if (!androidReleaseAabFile.isFile()) {
							sb.setLength(0);
							errorMessagePartA = "Failed locating the Android Release Bundle (AAB) build file: " + androidReleaseAabFile.getPath();
							ILog.SEVERE(getClass(), errorMessagePartA);
							throw new Exception(errorMessagePartA);
						}
						copyBuildOutput(androidReleaseAabFile, "android", false, buildOutput);
					}
				}
			}
			if (jobMonitor.isCanceled()) {
				return BuildReply.CANCEL;
			}
			// iOS is built only on macOS, even when settings ask for it elsewhere.
			if (BuildEnvironment.isMac && settings.build_ios)
			{
				processEnvironment.put("PLATFORM", "ios");
				processEnvironment.put("UGLIFY", Boolean.FALSE.toString());
				// Set before the cleanup and config restore so that their failures report this
				// step.
				errorMessagePartA = "Failed restoring environment before new platform build";
				if (androidPlatformBuilt) {
					cleanPlatformDirectories(projectDir);
				}
				if (jobMonitor.isCanceled()) {
					return BuildReply.CANCEL;
				}
				try {
					// Puts the config.xml backup back so that the iOS configuration pass starts
					// from the file "cordova create" produced.
					Files.copy(configOrgFile.toPath(), configXmlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (final IOException ioe) {
					throw new Exception("Failed restoring original " +
						configXmlFile.getPath() + " from " + configOrgFile.getPath(), ioe);
				}
				if (jobMonitor.isCanceled()) {
					return BuildReply.CANCEL;
				}
				codeModifier.processConfiguration(projectDir, settings, false, true);
				buildTimeBudget -= 5;
				installNpmModules(jobMonitor.newSubMonitor(5), projectDir, verbose);
				if (jobMonitor.isCanceled()) {
					return BuildReply.CANCEL;
				}
				// The iOS budget starts again from preparationBudget, not from what Android left:
				// 200 - 40 for the add - 6 for prepare gives 154 for the builds.
				int iosAppBuildTimeBudget = preparationBudget;
				ILog.INFO(CommonBuilder.class, "Adding iOS platform version 7.1.1");
				sb.setLength(0);
				iosAppBuildTimeBudget -= 40;
				rc = newJob(40, verbose).exec(
					true, projectDir, processEnvironment, sb, BuildEnvironment.cordovaCommand("platform", "add", "ios@7.1.1"));
				// A return code of 1 with the Firebase plugin and this deployment-target message
				// is accepted, because fixCocoaPods later sets the Podfile's minimum to 15.0 and
				// reinstalls the pods.
				if ((rc == 1) && settings.plugin_firebase &&
					sb.toString().contains("dependency were found, but they required a higher minimum deployment target"))
				{
					ILog.WARNING(getClass(),
						"\n\n***** Add iOS platform failed slightly, ignoring it -- it will be fixed at later stages...\n");
					rc = 0;
				}
				if (0 != rc) {
					errorMessagePartA = "Adding iOS platform version 7.1.1";
					throw new Exception("return code = " + rc);
				}
				if (jobMonitor.isCanceled()) {
					return BuildReply.CANCEL;
				}
				final File iosPlatformDir = Utilities.getCanonicalFile(new File(projectDir, "platforms/ios"));
				if (!iosPlatformDir.isDirectory()) {
					final String errorMessage = "iOS platform directory not found: " + iosPlatformDir;
					ILog.SEVERE(getClass(), errorMessage);
					throw new Exception(errorMessage);
				}
				// On failure, sb holds the pod script output, which goes into the error message.
				if (!fixCocoaPods(projectDir, iosPlatformDir, sb, verbose))
				{
					errorMessagePartA = "Building iOS version failed:\n\n" + sb;
					ILog.SEVERE(getClass(), errorMessagePartA);
					throw new Exception("return code = 'pod' command failed");
				}
				processEnvironment.put("UGLIFY", Boolean.FALSE.toString());
				ILog.INFO(CommonBuilder.class, "Preparing iOS Release version");
				sb.setLength(0);
				// "prepare ios --release" runs between the two fixCocoaPods calls, so the second
				// call edits and reinstalls against the prepared project.
				int iosPrepareBudget = 2;
				rc = newJob(iosPrepareBudget, verbose).exec(
					true, projectDir, processEnvironment, sb, BuildEnvironment.cordovaCommand("prepare", "ios", "--release"));
				if (rc != 0)
				{
					errorMessagePartA = "Prepease iOS Release version failed:\n\n" + sb;
					ILog.SEVERE(getClass(), errorMessagePartA);
					throw new Exception("return code = " + rc);
				}
				iosAppBuildTimeBudget -= iosPrepareBudget + 4;
				if (!fixCocoaPods(projectDir, iosPlatformDir, sb, verbose))
				{
					errorMessagePartA = "Building iOS version failed:\n\n" + sb;
					ILog.SEVERE(getClass(), errorMessagePartA);
					throw new Exception("return code = 'pod' command failed");
				}
				int iosDebugTimeBudget = 0;
				int iosReleaseTimeBudget = 0;
				switch (settings.build_target_types) {
					case 0:
						iosDebugTimeBudget = iosAppBuildTimeBudget;
						break;
					case 1:
						break;
					case 2:
						iosReleaseTimeBudget = (iosAppBuildTimeBudget * 100) / 30;
						iosDebugTimeBudget = iosAppBuildTimeBudget - iosReleaseTimeBudget;
						break;
				}
				// The debug build must leave a simulator bundle directory at
				// build/Debug-iphonesimulator/<app_name>.app, which is copied to built/ios/debug.
				if ((settings.build_target_types == 0) ||
					(settings.build_target_types == 2))
				{
					printAdapter.println("\n\n" +
						"     **********************************\n" +
						"     *                                *\n" +
						"     *   Building iOS Debug version   *\n" +
						"     *                                *\n" +
						"     **********************************\n" +
						"\n\n");
					processEnvironment.put("UGLIFY", Boolean.FALSE.toString());
					if (jobMonitor.isCanceled()) {
						return BuildReply.CANCEL;
					}
					ILog.INFO(CommonBuilder.class, "Building iOS Debug version");
					sb.setLength(0);
					rc = newJob(iosDebugTimeBudget, verbose).exec(true, projectDir, processEnvironment, sb,
						BuildEnvironment.cordovaCommand("build", "ios", "--debug"));
					if (rc != 0)
					{
						errorMessagePartA = "Building iOS Debug version failed:\n\n" + sb;
						ILog.SEVERE(getClass(), errorMessagePartA);
						throw new Exception("return code = " + rc);
					}
					if (jobMonitor.isCanceled()) {
						return BuildReply.CANCEL;
					}
					final File iosDebugAppFile = Utilities.getCanonicalFile(new File(iosPlatformDir,
						"build/Debug-iphonesimulator/" + settings.app_name + ".app"));
					if (!iosDebugAppFile.isDirectory())
					{
						sb.setLength(0);
						errorMessagePartA = "Failed locating the iOS Debug build APP file: " + iosDebugAppFile.getPath();
						ILog.SEVERE(getClass(), errorMessagePartA);
						throw new Exception(errorMessagePartA);
					}
					if (jobMonitor.isCanceled())
					{
						return BuildReply.CANCEL;
					}
					copyBuildOutput(iosDebugAppFile, "ios", true, buildOutput);
				}
				if (jobMonitor.isCanceled()) {
					return BuildReply.CANCEL;
				}
				// The release build runs with UGLIFY=true and must leave
				// build/Release-iphonesimulator/<app_name>.app, which is copied to
				// built/ios/release.
				if ((settings.build_target_types == 1) ||
					(settings.build_target_types == 2))
				{
					printAdapter.println("\n\n" +
						"     ************************************\n" +
						"     *                                  *\n" +
						"     *   Building iOS Release version   *\n" +
						"     *                                  *\n" +
						"     ************************************\n" +
						"\n\n");
					processEnvironment.put("UGLIFY", Boolean.TRUE.toString());
					ILog.INFO(CommonBuilder.class, "Building iOS Release version");
					sb.setLength(0);
					rc = newJob(iosReleaseTimeBudget, verbose).exec(true, projectDir, processEnvironment, sb,
						BuildEnvironment.cordovaCommand("build", "ios", "--release"));
					if (rc != 0)
					{
						errorMessagePartA = "Building iOS Release version failed:\n\n" + sb;
						ILog.SEVERE(getClass(), errorMessagePartA);
						throw new Exception("return code = " + rc);
					}
					if (jobMonitor.isCanceled()) {
						return BuildReply.CANCEL;
					}
					final File iosReleaseAppFile = Utilities.getCanonicalFile(new File(iosPlatformDir,
						"build/Release-iphonesimulator/" + settings.app_name + ".app"));
					if (!iosReleaseAppFile.isDirectory())
					{
						sb.setLength(0);
						errorMessagePartA = "Failed locating the iOS Debug Built APP file: " + iosReleaseAppFile.getPath();
						ILog.SEVERE(getClass(), errorMessagePartA);
						throw new Exception(errorMessagePartA);
					}
					copyBuildOutput(iosReleaseAppFile, "ios", false, buildOutput);
				}
			}
			if (jobMonitor.isCanceled()) {
				return BuildReply.CANCEL;
			}
			ILog.INFO(getClass(), "Completed building of the \"" + settings.app_name + "\" app successfully");
		}
		catch (final Exception e)
		{
			// Example message: Failed creating project "Demo", Adding Android platform version
			// 14.0.1: return code = 1.
			String errorMessage = "Failed creating project \"" + settings.app_name + "\"";
			if (errorMessagePartA != null)
			{
				errorMessage += ", " + errorMessagePartA;
			}
			errorMessage += ": " + e.getMessage();
			ILog.SEVERE(getClass(), errorMessage, e);
			return new BuildReply(BuildRC.App_BuildError, errorMessage);
		}
		finally
		{
			// Runs after every return or exception inside the try, including CANCEL returns; its
			// error text is discarded here. The early returns before the try skip it.
			cleanupProcesses(verbose);
		}
		// Reached only when the try block finished without returning CANCEL or an error reply.
		return BuildReply.OK;
	}
}  // End of class.
