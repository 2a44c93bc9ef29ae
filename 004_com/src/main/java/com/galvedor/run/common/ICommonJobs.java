/*
 * Declares the build jobs implemented by CommonJobs and adds default helpers that reshape
 * arguments and forward to the six-argument exec with no prompt answer.
 */
package com.galvedor.run.common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public interface ICommonJobs {
    
    void destroyProcess();

    void downloadFile(String url, File toFile) throws IOException, InterruptedException;

    void extractArchive(File JDK_BIN_DIR, File archiveFile, File targetDir, boolean deleteArchive) throws IOException, InterruptedException;

    void downloadExtractArchive(File JDK_BIN_DIR, File DOWNLOADS_DIR, String url, File destDir) throws IOException, InterruptedException;
    
    /**
     * On Windows the whole cmdArgs array goes through cmd.exe /c. Elsewhere cmdArgs[0] is dropped
     * and node runs the npm script beside it, found by cutting the last four characters from
     * nodeExePath. For example, "/opt/node/bin/node" gives "/opt/node/bin/npm".
     */
    default int execNPM(boolean echoProgress, File baseDir, Map<String, String> envMap, StringBuilder cmdOut, String... cmdArgs) throws IOException, InterruptedException {
        ArrayList<String> args = new ArrayList<>();
        if (BuildEnvironment.isWindows) {
            args.add("cmd.exe");
            args.add("/c");
            args.addAll(Arrays.asList(cmdArgs));
        }
        else {
            args.add(BuildEnvironment.nodeExePath);
            args.add(BuildEnvironment.nodeExePath.substring(0, BuildEnvironment.nodeExePath.length() - 4) + "npm");
            for (int c = 1, length = cmdArgs.length; c < length; c++) {
                args.add(cmdArgs[c]);
            }
        }
        
        return exec(echoProgress, null, baseDir, envMap, cmdOut, args.toArray(new String[args.size()]));
    }
    
    default int exec(boolean echoProgress, File baseDir, Map<String, String> envMap, StringBuilder cmdOut, String... cmdArgs) throws IOException, InterruptedException {
        return exec(echoProgress, null, baseDir, envMap, cmdOut, cmdArgs);
    }
    
    /**
     * List form of the overload above, converted to an array.
     */
    default int exec(boolean echoProgress, File baseDir, Map<String, String> envMap, StringBuilder cmdOut, List<String> cmdArgs) throws IOException, InterruptedException {
        return exec(echoProgress, null, baseDir, envMap, cmdOut, cmdArgs.toArray(new String[cmdArgs.size()]));
    }
    
    int exec(boolean echoProgress, String promptAnswer, File baseDir, Map<String, String> envMap, StringBuilder cmdOut, String... cmdArgs) throws IOException, InterruptedException;

}
