/*
 * Builds a verified distribution Jar for each project directory named on the command line. main
 * reads an optional leading -silent flag and checks for unlimited cryptography. It then calls
 * initialize once to fill the static property factory, property manager and plugin loader, which
 * every build shares along with one thread pool. buildDistribution loads the project, verifies it,
 * resolves references, writes a temporary Jar, test-loads that Jar through an AppFactory, and only
 * then copies it to the destination. Failures are counted, and the count becomes the process exit
 * status.
 */
package com.galvedor.app.builder;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.app.BuildException;
import com.galvedor.app.CancelException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.AppFactory;
import com.galvedor.text.DefaultInfoHolder;
import com.galvedor.text.ValidationKStringInfoProviderHolder;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * iiziApp Distribution builder command line launcher.
 * 
 */
public class ApplicationDistributorCommandLine {

	/**
	 * Set once by initialize and reused by every project build in the same run.
	 */
	private static PropFactory propFactory;

	private static PropMgr propertyManager;

	private static PluginLoader pluginLoader;

	/**
	 * Cleared by -silent, which suppresses the banner and progress messages but not build
	 * failures.
	 */
	private static boolean verbose = true;

	/**
	 * Program entry point.
	 * 
	 * @param args the program arguments.
	 */
	public static void main(String[] args) {
		long tsStart = System.nanoTime();

		// Index of the next argument to process; it starts at 1 when -silent was given.
		int pos = 0;
		if (args.length == 0) {
			printUsageAndExit();
		}
		// The flag is recognised only as the first argument, in any letter case; -silent with no
		// directories falls through to the usage exit.
		if (args[pos].toLowerCase().equals("-silent")) {
			verbose = false;

			pos++;
			if (args.length < 2) {
				printUsageAndExit();
			}
		}
		if (verbose) {
			printBanner();
		}

		if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {
			System.err.println("Java Unlimited Cryptography is missing or cannot be configured!\n"
			        + "ApplicationDistributor does not function if the Java Unlimited JCE Policy is not installed\n"
			        + "in JRE/JDK lib/security directory.\n\n"
			        + "Please download it from the Oracle Java site\n"
			        + "and install it before continuing.\n\n"
			        + "iiziServer cannot start.\n");
			System.exit(9);
		}

		// Counts missing directories, failed builds and an interrupted pool shutdown, so two
		// failed projects end the process with status 2.
		int errCnt = 0;
		initialize();
		// With an unbounded queue, ThreadPoolExecutor adds threads beyond the core size only when
		// the queue is full, so this pool stays at 24 threads.
		try (ThreadPoolExecutor executor = new ThreadPoolExecutor(24, 256, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>())) {
			while (pos < args.length) {
				if (verbose) {
					System.out.println("\nProcessing '" + args[pos] + "':\n");
				}
				File projectDir = new File(args[pos++]);
				// If canonicalisation fails, the path is used as typed.
				try {
					projectDir = projectDir.getCanonicalFile();
				} catch (IOException e) {
					// keep the non-canonical path
				}
				if (!projectDir.isDirectory()) {
					System.out.println(" - Directory does not exist: " + projectDir.getPath());
					errCnt++;
				} else {
					int res = buildProject(projectDir, executor);
					if (res != 0) {
						errCnt++;
					}
				}
			}
			executor.shutdown();
			try {
				// A timeout is only reported; it does not add to the error count.
				if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
					System.err.println("Executor service failed to shutdown within 5 seconds");
				}
			} catch (InterruptedException e) {
				System.err.println("Executor service shutdown was interrupted");
				errCnt++;
			}
		}
		if (verbose) {
			System.out.println("\nDone, elapsed time " + Utilities.formatDurationNanos(System.nanoTime() - tsStart) + ".\n");
		}

		// On success main returns normally instead of calling exit.
		if (errCnt != 0) {
			System.exit(errCnt);
		}
	}

	private static void printBanner() {
		// The underline is 40 '=' plus one per version character, matching the header length: 38
		// characters before the version plus "):".
		System.out.println("\niiziApp Distribution builder"
		        + " (version " + SystemConfig.VERSION_BUILD + "):\n========================================"
		        + "================================".substring(0, SystemConfig.VERSION_BUILD.length())
		        + "\n\n(C) Copyright Example Software, 2025.\nAll rights reserved.");
	}

	private static void printUsageAndExit() {
		printBanner();
		System.out.println("\nSyntax: java " + "-ea " + "-server " + "-Xmx256m" + " -classpath ... com.galvedor.app.builder.ApplicationDistributorCommandLine [-silent] project-dir-1 ... project-dir-N\n\n"
		        + "Note 1: Java sources are NOT compiled, all the class files must be compiled before invoking the iiziApp Distribution builder.\n"
		        + "Note 2: Any plugins such as Database, Terminal or Web Services must include the appropriate Jar files in the classpath.\n");
		// Status 99 marks a usage error, separate from the per-project failure count.
		System.exit(99);
	}

	private static void initialize() {

		// The run mode and log level are set before the property definitions are loaded.
		RunMode.setRunMode(RunMode.DESIGNER, (r) -> {
		});

		ILog.setLogLevel(3);
		ClassLoader moduleClassLoader = ApplicationDistributorCommandLine.class.getClassLoader();
		propFactory = new PropFactory(1, moduleClassLoader);

		try {
			propFactory.loadPropDefinitions();
		} catch (IOException e) {
			System.out.println("\nFailed loading the property framework\n");
			e.printStackTrace(System.out);
			// Without the property definitions nothing can be built, so the run stops with status
			// 100.
			System.exit(100);
		}
		propertyManager = propFactory.createPropertyManager(1, null);

		// The plugin loader uses the same factory and class loader as the property manager.
		pluginLoader = new PluginLoader(propFactory, moduleClassLoader);
	}

	/**
	 * Returns 0 on success, 9 on cancel (printed silently), 1 for build or property errors, 2 for
	 * I/O or path errors and 3 for anything else; main checks only whether the result is zero.
	 */
	private static int buildProject(File projectDir, ThreadPoolExecutor executor) {
		try {
			long tsStart = System.nanoTime();
			System.out.println("Building project " + projectDir.getPath());
			buildDistribution(projectDir, executor);
			if (verbose) {
				System.out.println("Done, in " + Utilities.formatDurationNanos(System.nanoTime() - tsStart));
			}
			return 0;
		} catch (CancelException e) {
			return 9;
		} catch (BuildException e) {
			System.out.println("\n* Build failure: " + e.getMessage());
			return 1;
		} catch (PropException e) {
			System.out.println("\n* Build failure: " + e.getMessage());
			e.printStackTrace(System.out);

			// The parent of the failing property is listed when it exists, to show the surrounding
			// context.
			GProp prop = e.getProperty();
			GProp parent = prop.getParent();
			if (parent != null) {
				prop = parent;
			}
			prop.list(System.out);
			return 1;
		} catch (IOException | InvalidPathException e) {
			System.out.println("\n* Build failure: " + e.getMessage());
			e.printStackTrace(System.out);

			// An I/O error that wraps a property error gets the same property listing.
			if (e.getCause() instanceof PropException) {
				GProp prop = ((PropException) e.getCause()).getProperty();
				GProp parent = prop.getParent();
				if (parent != null) {
					prop = parent;
				}
				prop.list(System.out);
			}
			return 2;
		} catch (Throwable e) {
			System.out.println("\n* Build failure:\n");
			e.printStackTrace(System.out);
			return 3;
		}
	}

	private static void buildDistribution(File projectDir, ThreadPoolExecutor executor) throws IOException, PropException, CancelException, InvalidPathException {
		// Cleared after the explicit dispose below, so the outer finally does not dispose the
		// distributor a second time.
		boolean disposeDistributor = true;
		ApplicationDistributor applicationDistributor = new ApplicationDistributor(propFactory, propertyManager, pluginLoader, executor, verbose);
		try {
			if (verbose) {
				System.out.println(" - Loading application distribution configuration for Module project '" + projectDir.getName() + "'");
			}
			applicationDistributor.loadApplicationDefinition(projectDir);

			if (verbose) {
				System.out.println(" - Verifying");
			}
			// A non-null result is the verification error message and ends this project's build.
			String error = applicationDistributor.verifyModules();
			if (error != null) {
				throw new IOException(error);
			}

			if (verbose) {
				System.out.println(" - Resolving references");
			}
			// Installs a global validation holder built from the loaded application, before
			// references are resolved.
			DefaultInfoHolder.setKStringInfoProviderHolder(new ValidationKStringInfoProviderHolder(applicationDistributor.appCnr, null));
			ArrayList<String> warnings = new ArrayList<>();
			ArrayList<String> errors = new ArrayList<>();
			applicationDistributor.resolveReferences(warnings, errors);
			// Any error aborts the build, and warnings are added to the message; 2 errors and 1
			// warning give "Application contains 2 errors and 1 warning:" followed by one line per
			// item.
			int sz = errors.size();
			if (sz > 0) {
				StringBuilder sb = new StringBuilder("Application contains ").append(sz).append(sz > 1 ? " errors" : " error");
				sz = warnings.size();
				if (sz > 0) {
					sb.append(" and ").append(sz).append(sz > 1 ? " warnings" : " warning");
				}
				sb.append(':');
				for (String err : errors) {
					sb.append("\n - [ERROR]\t").append(err);
				}
				for (String warn : warnings) {
					sb.append("\n - [WARNING]\t").append(warn);
				}
				throw new BuildException(sb.toString());
			} else {
				// With no errors, warnings never stop the build and are printed only in verbose
				// mode.
				if (verbose) {
					sz = warnings.size();
					if (sz > 0) {
						StringBuilder sb = new StringBuilder("Application contains ").append(sz).append(sz > 1 ? " warnings:" : " warning:");
						for (String warn : warnings) {
							sb.append("\n - [WARNING]\t").append(warn);
						}
						if (verbose) {
							System.out.println(sb.append('\n').toString());
						}
					}
				}
			}

			if (verbose) {
				System.out.println(" - Creating file operations");
			}
			applicationDistributor.createResourceOperations(null);
			if (verbose) {
				System.out.println(" - Creating temporary application Jar");
			}

			// The distributor is disposed right after the temporary Jar is written, yet it is
			// still passed to the AppFactory that test-loads the Jar.
			File tempDstJar = applicationDistributor.createJar(null);
			applicationDistributor.dispose();
			disposeDistributor = false;

			AppFactory applicationFactory = null;
			try {
				if (verbose) {
					System.out.println(" - Verifying application Jar file");
				}
				// The loaded-files list is cleared both before and after test-loading the Jar.
				XJarFile.clearLoadedFilesList();
				applicationFactory = new AppFactory("TEST", null, applicationDistributor, tempDstJar, null);
				EnvProps envProps = new EnvProps(Atom.ENV); // bind env for root
				applicationFactory.getAppRoot().initialize(applicationFactory, envProps);
				// prepare returns an error count; any error throws before the copy, so the
				// destination Jar is left unchanged.
				int errors0 = applicationFactory.prepare(null, new HashSet<>());
				XJarFile.clearLoadedFilesList();
				if (errors0 > 0) {
					throw new BuildException("The application distribution failed with " + errors0 + " error" + (errors0 > 1 ? "s" : ""));
				}

				// copy the temporary file to the final destination
				File dstJar = applicationDistributor.getDestinationJar(projectDir);
				if (verbose) {
					System.out.println(" - Copying temporary Jar to destination file '" + dstJar.getPath() + "'");
				}
				// An existing destination Jar is overwritten.
				Files.copy(tempDstJar.toPath(), dstJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				// The factory is disposed and the temporary Jar deleted whether verification
				// passed or failed.
				if (applicationFactory != null) {
					applicationFactory.dispose();
				}
				tempDstJar.delete();
			}
		} finally {
			if (disposeDistributor) {
				applicationDistributor.dispose();
			}
		}
	}
}
