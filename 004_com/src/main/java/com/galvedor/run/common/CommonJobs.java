/*
 * Provides build-support jobs: downloading a URL to a file with progress, extracting jar, zip and
 * tar archives through external tools, doing both into a fresh directory, and running external
 * commands through Apache Commons Exec. exec is the common path; extractTo calls it, and it keeps
 * the running process's ExecuteWatchdog in a field. destroyProcess uses that field to kill the
 * process, whether called directly or through a PropProgressMonitor listener. All jobs share one
 * progress monitor, calling beginTask and done on it or on a sub-monitor. Once destroyProcess
 * runs, a sticky destroyed flag makes later downloadExtractArchive calls stop with
 * InterruptedException.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.Loggers;
import com.galvedor.PropProgressMonitor;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.virtual.IVirtualThreads;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;

public class CommonJobs implements ICommonJobs {
    
    /**
     * Shared by every instance and set as each executor's process destroyer, so child processes
     * that are still running are destroyed by its JVM shutdown hook.
     */
    private static final ShutdownHookProcessDestroyer shutdownHookDestroyer = new ShutdownHookProcessDestroyer();
    
    /**
     * Chooses the verbose flags passed to jar, unzip and tar, and whether extraction output is
     * logged; exec reads CommonBuilder.VERBOSE instead of this field.
     */
    private boolean verbose;
    
    /**
     * Read only by the download loop, where it gates percent tracking.
     */
    private boolean logProgress;
    
    /**
     * When true, exec echoes every output line through printAdapter even if the caller passed
     * echoProgress false.
     */
    private boolean echoOutput;
    
    /**
     * Shared by all jobs; downloadExtractArchive splits it into sub-monitors of 80 and 17 units.
     */
    final IPropProgressMonitor progressMonitor;
    
    /**
     * Watchdog of the process exec is running, or null between runs; read by destroyProcess and
     * the monitor-process-killer thread, and cleared in exec's finally block.
     */
    private ExecuteWatchdog watchdog;
    
    private final IPrintAdapter printAdapter;
    
    /**
     * Set by destroyProcess and never cleared, so every later downloadExtractArchive call on this
     * instance stops at its cancellation checkpoints.
     */
    private boolean destroyed;
    
    /**
     * Passes a null monitor and a null print adapter, with verbose off.
     */
    CommonJobs() {
        this(null, null, false);
    }
    
    public CommonJobs(IPropProgressMonitor progressMonitor, boolean verbose) {
        this(progressMonitor ,IPrintAdapter.DEFAULT, verbose);
    }
    
    /**
     * The verbose flag drives both verbose and logProgress. A PropProgressMonitor gets a listener
     * that calls destroyProcess, so its notification kills the running process.
     */
    public CommonJobs(IPropProgressMonitor progressMonitor, IPrintAdapter printAdapter, boolean verbose) {
        this.progressMonitor = progressMonitor;
        this.printAdapter = printAdapter;
        this.logProgress = verbose;
        this.verbose = verbose;
        if (progressMonitor instanceof PropProgressMonitor) { 
            ((PropProgressMonitor) progressMonitor).setListener(() -> destroyProcess());
        }        
    }

    /**
     * Nulls the field before destroying. exec's later killedProcess check then finds no watchdog,
     * so exec returns the exit code the executor reports rather than -1. destroyed is set even
     * when no process is running.
     */
    public void destroyProcess() {
        var watchdog = this.watchdog;
        this.watchdog = null;
        this.destroyed = true;
        if (watchdog != null) {
            watchdog.destroyProcess();            
        }
    }

    public void downloadFile(String url, File toFile) throws IOException, InterruptedException {
        downloadTo(progressMonitor, url, toFile);
    }
    
    /**
     * Canonicalizes the target and reports progress as 0..1000 units of the content length.
     * Cancellation is polled before each read and, like every other failure, leaves as an
     * IOException. finally removes a partial file and always calls done on the monitor passed in.
     */
    private void downloadTo(IPropProgressMonitor progressMonitor, String urlStr, File toFile) throws IOException, InterruptedException {
        toFile = toFile.getCanonicalFile();
        
        String desc = "Downloading " + urlStr + " to " + toFile;
        ILog.INFO(CommonBuilder.class, desc);
        progressMonitor.beginTask(desc, 1000);
        
        boolean fileFullyDomloaded = false;
        URL url = null;
        try {
            // Parsing through URI rejects strings that are not valid URIs; any failure is rethrown
            // as IOException before the target file is opened.
            url = new URI(urlStr).toURL();
        }
        catch (Exception ex) {
            throw new IOException("File " + urlStr + " is not in correct URI format", ex);
        }
        
        try {
            HttpURLConnection httpCon = null;
            URLConnection con = url.openConnection();
            if (con instanceof HttpURLConnection) {
                httpCon = (HttpURLConnection) con;
                // Only HTTP connections get proxy configuration and a content length.
                RunMode.getWebServiceConfigurator().configureProxy(httpCon);
            }
            
            byte[] buff = new byte[16 * 1024];
            try (
                final BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));
            ) {
                
                // -1 when the server sends no length or the connection is not HTTP; no progress is
                // reported then.
                final long totalReadSize = httpCon != null ? httpCon.getContentLengthLong() : -1;
                long read = 0, lastReadStep = 0;
                int lastReadPercent = 0;
                while (true) {
                    if (progressMonitor.isCanceled()) {
                        // Caught by the catch-all below and rethrown wrapped in IOException.
                        throw new InterruptedException("Download canceled: " + urlStr);
                    }
                    
                    final int len = in.read(buff);
                    if (len < 0) {
                        ILog.FINE(getClass(), "Downloaded file " + url + ", size = " + Utilities.getEnglishSize(read));
                        fileFullyDomloaded = true;
                        break;
                    }
                    
                    if (len > 0) {
                        out.write(buff, 0, len);
                        read += len;
                        
                        if (totalReadSize >= 0) {
                            // Example: with 2,000,000 bytes total and 500,000 read, readStep is
                            // 1000*500000/2000000 = 250, so setWorked(250) is called. It is called
                            // only when the step changes, not for every 16 KB block.
                            final long readStep = 1000 * read / totalReadSize;
                            if (readStep != lastReadStep) {
                                lastReadStep = readStep;
                                progressMonitor.setWorked((int) lastReadStep);
                                if (logProgress) {
                                    int newPercent = (int) lastReadStep / 10;
                                    if (lastReadPercent != newPercent) {
                                        lastReadPercent = newPercent;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable ex) {
            // Catches Throwable, so cancellation, runtime errors and I/O errors all become an
            // IOException naming the URL and the destination.
            String msg = "File download failed, URL = " + url + ", Destination file = " + toFile.getAbsolutePath();
            ILog.WARNING(getClass(), msg, ex);
            throw new IOException(msg, ex);
        }
        finally {
            // The stream is already closed by try-with-resources when this runs; a failed delete
            // is only logged so it does not replace the original exception.
            if (!fileFullyDomloaded && toFile.exists()) {
                try {
                    Files.delete(toFile.toPath());
                }
                catch (IOException ex) {
                    ILog.WARNING(getClass(), "Failed cleaning up partially downloaded file " + toFile.getAbsolutePath() + ": " + ex.getMessage());
                }
            }
            
            progressMonitor.done();
        }
    }
    
    public void extractArchive(File JDK_BIN_DIR, File archiveFile, File targetDir, boolean deleteArchive) throws IOException, InterruptedException {
        extractTo(progressMonitor, JDK_BIN_DIR, archiveFile, targetDir, deleteArchive);
    }
    
    /**
     * Picks the tool by lowercase file name: .jar on any OS and .zip on Windows run the program at
     * JDK_BIN_DIR's path. Other .zip files use unzip, with -o to overwrite. .tar and .tar.gz use
     * tar outside Windows. exec runs in targetDir, so entries land there, and it creates targetDir
     * if missing. Output is collected in sb, and a non-zero exit code, including -1 from a killed
     * process, becomes an IOException that carries that output.
     */
    private void extractTo(IPropProgressMonitor progressMonitor, File JDK_BIN_DIR, File archiveFile, File targetDir, boolean deleteArchive) throws IOException, InterruptedException {
        ILog.INFO(CommonBuilder.class, "Extracting archive " + archiveFile.getPath());
        StringBuilder sb = new StringBuilder();
        String archivePath = archiveFile.getPath();
        String name = archiveFile.getName().toLowerCase();
        boolean isWinZip = name.endsWith(".zip");
        int exitCode;
        if (name.endsWith(".jar") || (isWinZip && BuildEnvironment.isWindows)) {
            exitCode = exec(false, targetDir, null, sb, JDK_BIN_DIR.getPath(), verbose ? "xvfM" : "xfM", archivePath);
            if (exitCode != 0) {
                String output = sb.length() > 0 ? ", output = " + sb : "";
                throw new IOException("Failed extracting archive \"" + archivePath + "\" to \"" + targetDir.getPath() + "\": return code = " + exitCode + output);
            }
        }
        else if (isWinZip) {
            exitCode = exec(false, targetDir, null, sb, "unzip", verbose ? "-o" : "-oq", archivePath);
            if (exitCode != 0) {
                String output = sb.length() > 0 ? ", output = " + sb : "";
                throw new IOException("Failed extracting archive \"" + archivePath + "\" to \"" + targetDir.getPath() + "\": return code = " + exitCode + output);
            }
        }
        else {
            // Only these two suffixes reach tar; a .tgz or .tar.bz2 name falls through to the
            // unknown-compression exception.
            boolean isTar = name.endsWith(".tar");
            boolean isTarGz = name.endsWith(".tar.gz");
            // Checked before the suffixes, so even a .tar file fails on Windows.
            if (BuildEnvironment.isWindows) {
                throw new IOException("Cannot uncompress file '" + archivePath + "' under Windows");
            }
            else if (isTar || isTarGz) {
                exitCode = exec(false, targetDir, null, sb, "tar", verbose ? "xvf" : "xf", archivePath);
                if (exitCode != 0) {
                    String output = sb.length() > 0 ? ", output = " + sb : "";
                    throw new IOException("Failed extracting archive \"" + archivePath + "\" to \"" + targetDir.getPath() + "\": return code = " + exitCode + output);
                }
            }
            else {
                throw new IOException("Unknown file archive compression for file: " + archivePath);
            }
        }
        
        if (verbose && sb.length() > 0) {
            // Prefixes each output line with four spaces so the block stands out in the log.
            ILog.INFO(CommonBuilder.class, "Archive verbose output:" + ("\n" + sb).replace("\n", "\n    "));
        }
        
        // A failing Files.delete propagates its IOException; only InvalidPathException from toPath
        // is wrapped.
        if (deleteArchive) {
            ILog.INFO(CommonBuilder.class, "Deleting archive " + archiveFile.getPath());
            try {
                Files.delete(archiveFile.toPath());
            }
            catch (InvalidPathException ex) {
                throw new IOException("Invalid path:" + archiveFile, ex);
            }
        }
    }

    /**
     * Recreates DOWNLOADS_DIR/dl and destDir empty (1 unit), then downloads (80). It extracts into
     * destDir and deletes the archive (17). It then requires exactly one top-level directory (1),
     * 99 of 100 units in total. The download directory is removed in finally.
     */
    public void downloadExtractArchive(File JDK_BIN_DIR, File DOWNLOADS_DIR, String url, File destDir) throws IOException, InterruptedException {
        progressMonitor.beginTask("Download and extract " + url, 100);
        
        File downloadDir = new File(DOWNLOADS_DIR, "dl");
        final Path downloadPath;
        try {
            downloadPath = downloadDir.toPath();
            // Clears leftovers of an earlier run; the second isDirectory check fails the job if
            // the path is still not a directory after creation.
            if (downloadDir.exists()) {
                Utilities.deleteDirectoryRecursive(downloadPath, null);
            }
            if (!downloadDir.isDirectory()) {
                Files.createDirectories(downloadPath);
            }
            if (!downloadDir.isDirectory()) {
                throw new IOException("Target is a not a directory: " + downloadDir);
            }
        }
        catch (InvalidPathException ex) {
            throw new IOException("Invalid path:" + downloadDir, ex);
        }
        
        try {
            final Path destinationPath = destDir.toPath();
            // destDir is wiped as well, so anything already there is lost before the download even
            // starts.
            if (destDir.exists()) {
                Utilities.deleteDirectoryRecursive(destinationPath, null);
            }
            if (!destDir.isDirectory()) {
                Files.createDirectories(destinationPath);
            }
            if (!destDir.isDirectory()) {
                throw new IOException("Target is a not a directory: " + destDir);
            }
        }
        catch (InvalidPathException ex) {
            throw new IOException("Invalid path:" + destDir, ex);
        }
        
        progressMonitor.worked(1);
        // Checkpoint for destroyProcess, which does not cancel the monitor, so it is checked
        // separately from isCanceled.
        if (destroyed) {
            throw new InterruptedException("Build process canceled");
        }
        
        String action = "downloading \"" + url + "\"";
        File archiveFile = new File(downloadDir, url.substring(url.lastIndexOf('/') + 1));
        try {
            downloadTo(progressMonitor.newSubMonitor(80), url, archiveFile);
            
            if (progressMonitor.isCanceled()) {
                throw new InterruptedException("Extraction job canceled: " + url);
            }
            if (destroyed) {
                throw new InterruptedException("Build process canceled");
            }
            
            action = "extracting archive \"" + archiveFile + "\"";
            extractTo(progressMonitor.newSubMonitor(17), JDK_BIN_DIR, archiveFile, destDir, true);
            
            File[] children = destDir.listFiles();
            // listFiles returns null if destDir is missing or unreadable. The archive lives in the
            // download directory, so only extracted entries are counted.
            if (children == null || children.length != 1 || !children[0].isDirectory()) {
                throw new IOException("Expected download archive \"" + archiveFile + "\" to contain ONE subdirectory only");
            }
            progressMonitor.worked(1);
        }
        catch (IOException ex) {
            throw new IOException("Failed " + action + ": " + ex.getMessage(), ex);
        }
        finally {
            // An exception thrown here replaces any exception already propagating from the try
            // block.
            try {
                if (downloadDir.isDirectory()) {
                    Utilities.deleteDirectoryRecursive(downloadPath, null);
                }
            }
            catch (IOException ex) {
                throw new IOException("Failed deleting temporary download directory " + downloadDir, ex);
            }
            progressMonitor.done();
        }
    }

    /**
     * Runs cmdArgs[0] with the remaining arguments and returns the exit code, which is -1 if
     * already cancelled or killed by the watchdog. stdout and stderr lines go to one buffer that
     * is appended to cmdOut afterwards. An IOException is logged with the captured output and
     * rethrown.
     */
    @Override
    public int exec(boolean echoProgress, String promptAnswer, File baseDir, Map<String, String> envMap, StringBuilder cmdOut, String... cmdArgs) throws IOException {
        // Held in an array so the lambdas and the anonymous handler can see it cleared; clearing
        // it ends the killer and prompt-answer threads.
        final boolean[] running = { true };
        
        // Use verbose to suppress all output from "wget", ...
        String cmd = cmdArgs[0];
        boolean verbose = CommonBuilder.VERBOSE;
        // Nulling cmdOut also means these commands return no output to the caller, and logging
        // falls back to the private buffer.
        if ("bitsadmin".equals(cmd) || "wget".equals(cmd)) {
            verbose = false;
            cmdOut = null;
        }
        
        String desc = "Executing: " + String.join(" ", cmdArgs) + (promptAnswer != null ? ", with response = " + promptAnswer : "") + " in directory " + baseDir;
        progressMonitor.beginTask(desc, 100);
        
        if (verbose || CommonBuilder.DEBUG) {
            ILog.INFO(CommonBuilder.class, desc);
        }
        
        final StringBuilder output = new StringBuilder();
        // cmdOut receives output only after the run, so when a caller's buffer already held text,
        // the log includes that earlier text too.
        final StringBuilder logOut = cmdOut != null ? cmdOut : output;
        try {
            DefaultExecutor.Builder builder = DefaultExecutor.builder();
            IVirtualThreads vt = VirtualThreads.getVirtualThreads();
            ThreadFactory threadFactory = null;
            // The same factory is reused for the watchdog below; without virtual-thread support
            // both use their library defaults.
            if (vt.areSupported()) {
                builder = builder.setThreadFactory(threadFactory = vt.createThreadFactory(null, Loggers.getDefault(), "IIZI-CommonJobs"));
            }
            if (baseDir != null) {
                if (!baseDir.isDirectory()) {
                    try {
                        Files.createDirectories(baseDir.toPath());
                    }
                    catch (InvalidPathException ex) {
                        throw new IOException("Invalid path: " + baseDir);
                    }
                }
                builder = builder.setWorkingDirectory(baseDir);
            }
            
            // null means lines are only collected, not echoed.
            final IPrintAdapter echoAdapter = (echoProgress || echoOutput ? printAdapter : null);
            
            final var vt1 = vt;
            // start launches one reader thread per stream, and stop waits on lock until both reach
            // end-of-stream. The output buffer is therefore complete by the time execute returns.
            builder = builder.setExecuteStreamHandler(new ExecuteStreamHandler() {
                private final Object lock = new Object();
                
                private InputStream processOutput, processError;
                
                private OutputStream processInput;
                
                private boolean stopped;
                
                private int activeReaders;
                
                @Override
                public void setProcessOutputStream(InputStream is) {
                    this.processOutput = is;
                }

                @Override
                public void setProcessErrorStream(InputStream is) {
                    this.processError = is;
                }

                @Override
                public void setProcessInputStream(OutputStream is) {
                    this.processInput = is;
                }

                // Runs with lock held by start. The count is decremented even after a read
                // failure, because exceptions are swallowed before the decrement, so stop cannot
                // wait forever on a failed reader.
                private void startReader(final InputStream is, String name) {
                    if (is != null) {
                        activeReaders += 1;
                        vt1.startThread(() -> {
                            try {
                                try (final BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                                    while (true) {
                                        String line = br.readLine();
                                        if (line == null) {
                                            break;
                                        }
                                        output.append(line).append('\n');
                                        if (echoAdapter != null) {
                                            try {
                                                // Echoed lines get a ten-space indent; echo failures
                                                // are ignored so they never stop the reading.
                                                echoAdapter.println("          " + line);
                                            }
                                            catch (Throwable ex) {}
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {}

                            synchronized (lock) {
                                activeReaders--;
                                lock.notifyAll();
                            }
                        }, name);
                    }
                }

                @Override
                public void start() {
                    // Holding the lock while both readers register keeps stop from seeing a zero
                    // count between them.
                    synchronized (lock) {
                        startReader(processError, "stderr");
                        startReader(processOutput, "stdout");
                    }
                    
                    // Only the answer "Y", matched case-insensitively, is fed to the process,
                    // resent every second until the run ends or stop is called; other answers only
                    // appear in the task description.
                    if (processInput != null && "Y".equalsIgnoreCase(promptAnswer)) {
                        VirtualThreads.getVirtualThreads().startThread(() -> {
                            try {
                                try (final PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(processInput)))) {
                                    while (running[0] && !stopped) {
                                        pw.println(promptAnswer);
                                        Thread.sleep(1000);
                                    }
                                }
                            }
                            catch (Exception ex) {}
                        }, "PromptAnswer");
                    }
                }

                @Override
                public void stop() {
                    // Set before waiting so the prompt-answer thread stops writing while the
                    // streams are closed.
                    stopped = true;
                    synchronized (lock) {
                        // Wait until stdout and stderr streams are consumed
                        while (activeReaders > 0) {
                            try {
                                lock.wait();
                            }
                            catch (InterruptedException ex) {}
                        }
                        
                        if (processInput != null) {
                            try {
                                processInput.close();
                            }
                            catch (IOException ex) {}
                        }
                        if (processError != null) {
                            try {
                                processError.close();
                            }
                            catch (IOException ex) {}
                        }
                        if (processOutput != null) {
                            try {
                                processOutput.close();
                            }
                            catch (IOException ex) {}
                        }
                    }
                }
            });
            
            CommandLine cmdLine = new CommandLine(cmd);
            for (int c = 1; c < cmdArgs.length; c++) {
                cmdLine.addArgument(cmdArgs[c]);
            }
            
            DefaultExecutor exec = builder.get();
            // With no exit values set, Commons Exec returns any exit code instead of throwing
            // ExecuteException for non-zero ones.
            exec.setExitValues(null);
            exec.setProcessDestroyer(shutdownHookDestroyer);            
            // An infinite timeout means the watchdog ends a process only through destroyProcess,
            // never on its own.
            ExecuteWatchdog.Builder wbuilder = ExecuteWatchdog.builder().setTimeout(ExecuteWatchdog.INFINITE_TIMEOUT_DURATION);
            if (threadFactory != null) {
                wbuilder.setThreadFactory(threadFactory);
            }
            exec.setWatchdog(watchdog = wbuilder.get());
            
            boolean cancelled = progressMonitor.isCanceled();
            if (!cancelled) {
                // Polls cancellation once per second and kills through whichever watchdog the
                // field holds at that moment; it exits when running is cleared.
                vt.startThread(() -> {
                    while (running[0]) {
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ignored) {}
                        
                        if (progressMonitor.isCanceled()) {
                            var watchdog = this.watchdog;
                            if (watchdog != null) {
                                watchdog.destroyProcess();
                            }
                            break;
                        }
                    }
                }, "monitor-process-killer");
            }
            
            // A monitor cancelled before start yields -1 without launching the process.
            int exitCode = cancelled ? -1 : exec.execute(cmdLine, envMap);
            var watchdog = this.watchdog;
            if (watchdog != null && watchdog.killedProcess()) {
                exitCode = -1;
                ILog.WARNING(CommonBuilder.class, "Process was killed by watchdog: setting return code = -1");
                if (!output.isEmpty()) {
                    output.append("\n\n");
                }
                output.append("Process was killed by watchdog: setting return code = -1");
            }
            running[0] = false;
            
            if (cmdOut != null) {
                cmdOut.append(output);
            }
            
            // Example: exit code 127 or -1 logs the output as a WARNING even without verbose,
            // while exit code 0 logs it as INFO only when verbose is true.
            if ((verbose || exitCode < 0 || exitCode >= 127) && !logOut.isEmpty()) {
                String msg = "Execution verbose output:" + ("\n" + logOut).replace("\n", "\n    ");
                if (exitCode >= 0 && exitCode < 127) {
                    ILog.INFO(CommonBuilder.class, msg);
                }
                else {
                    ILog.WARNING(CommonBuilder.class, msg);
                }
            }
            
            return exitCode;
        }
        catch (IOException ex) {
            if (cmdOut != null) {
                cmdOut.append(output);
            }
            
            if (!logOut.isEmpty()) {
                String msg = "Execution verbose output:" + ("\n" + logOut).replace("\n", "\n    ");
                ILog.SEVERE(CommonBuilder.class, msg, ex);
            }
            
            throw ex;
        }
        finally {
            // Cleared here too so helper threads stop even when execute throws; the watchdog field
            // is reset for the next run.
            running[0] = false;
            var watchdog = this.watchdog;
            if (watchdog != null) {
                watchdog.stop();
            }
            this.watchdog = null;
            
            progressMonitor.done();
        }
    }
}
