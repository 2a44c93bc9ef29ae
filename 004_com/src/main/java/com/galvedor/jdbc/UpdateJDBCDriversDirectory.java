package com.galvedor.jdbc;

import com.galvedor.IFileURLResolver;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Compares, and if needed, also updates the JDBC drivers files/directories in
 * a destination directory from the JDBC drivers directory provided by
 * {@link JDBCHelper}. Nothing is updated while the Derby database server is
 * running.
 */
public final class UpdateJDBCDriversDirectory
{
  /**
   * Command line entry point, single argument to set the directory containing the
   * JDBC drivers directory and file tree.
   * 
   * @param args Command line argument.
   */
  public static void main(String[] args)
  {
    // Exit status 9 means wrong usage and 1 means an I/O failure.
    if(args.length != 1)
    {
      System.err.println(UpdateJDBCDriversDirectory.class.getName() +
        ": syntax: UpdateJDBCDriversDirectory destination_directory");
        System.exit(9);
    }

    // An anonymous resolver keeps every default method of IFileURLResolver.
    try
    {
      // NOTE: destination directory must be created,
      // it is not created automatically
      copyJDBCDriversTo(Utilities.getCanonicalFile(new File(args[0])), new IFileURLResolver() {});
    }
    catch(IOException e)
    {
      System.err.println(UpdateJDBCDriversDirectory.class.getName() +
        " failed: " + e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Copies (if needed) the configured JDBC drivers directory to specified
   * destination directory.
   * 
   * @param destDriversDir Destination configured JDBC drivers directory.
   * @param fileURLResolver Resource URL resolver instance.
   * @throws IOException If the method fails.
   */
  public static void copyJDBCDriversTo(File destDriversDir, IFileURLResolver fileURLResolver) throws IOException
  {
    destDriversDir = Utilities.getCanonicalFile(destDriversDir);
    if(!destDriversDir.exists())
      throw new FileNotFoundException("Destination directory \"" +
        destDriversDir + '"' + " does does not exist");

    if(!destDriversDir.isDirectory())
      throw new FileNotFoundException("Destination directory \"" +
        destDriversDir + '"' + " is not a directory");

    // While Derby runs, no files are copied. The active drivers directory is still set below.
    if(derbyRunning)
      ILog.INFO(UpdateJDBCDriversDirectory.class, "Derby Database server is running" +
        ", ignoring updating the JDBC drivers directory " + destDriversDir);
    else
      new UpdateJDBCDriversDirectory(SystemConfig.isDevelopmentMode?3:5)
        .copyDirectory("", JDBCHelper.initialize(fileURLResolver), destDriversDir);

    // Set in both branches, so the destination becomes the active drivers directory even when
    // nothing was copied.
    JDBCHelper.activeDriversDir = destDriversDir;
  }

  /**
   * Set when the Derby database server is running, the JDBC drivers directory
   * is then not updated.
   */
  static boolean derbyRunning;

  /**
   * Compares original and copied JDBC drivers file/directory size and last
   * modified dates.
   * 
   * @param origFileDir Original file or directory.
   * @param copiedFileDir Copied file or directory.
   * @return <code>true</code> if unchanged, <code>false</code> otherwise.
   */
  private static boolean isUnchanged(File origFileDir, File copiedFileDir)
  {
    // Only size and modification time are compared, not content. A missing copy reports length 0
    // and time 0, so it counts as changed unless the source is an empty file with time 0.
    return origFileDir.length() == copiedFileDir.length() &&
      origFileDir.lastModified() == copiedFileDir.lastModified();
  }

  /** The log level used to log actions while installing JDBC driver files. */
  private final int logLevel;

  /**
   * The private constructor.
   * @param logLevel The log level used to log actions while installing JDBC
   * driver files.
   */
  private UpdateJDBCDriversDirectory(int logLevel)
  {
    this.logLevel = logLevel;
  }

  /**
   * Recursively copies JDBC drivers directory and files to specified
   * JDBC driver directory/file in JDBC drivers local directory.
   * 
   * @param linePrefix Log line prefix.
   * @param jdbcDriverDir Source JDBC driver directory to copy.
   * @param destJDBCDriversDir the JDBC drivers local destination directory.
   * @throws IOException If the method fails
   */
  private void copyDirectory(String linePrefix, File jdbcDriverDir, File destJDBCDriversDir) throws IOException
  {
    // Creates one level only. The parent already exists because the top destination is checked
    // before recursion.
    if(!destJDBCDriversDir.exists())
    {
      Files.createDirectory(destJDBCDriversDir.toPath());
      logAction(linePrefix, "- created directory ", destJDBCDriversDir, null);
    }

    logAction(linePrefix, "- processing directory ", destJDBCDriversDir, jdbcDriverDir);
    if(!destJDBCDriversDir.isDirectory())
      throw new FileNotFoundException("Destination directory \"" +
        destJDBCDriversDir + '"' + " is not a directory");

    // listFiles returns null when the directory cannot be read.
    File[] fileArray = jdbcDriverDir.listFiles();
    if(fileArray == null)
      throw new IOException("Failed listing directory \"" + jdbcDriverDir + '"');

    // Each nesting level indents log lines by three more spaces.
    linePrefix += "   ";
    for(File driverFileDir: fileArray)
    {
      String fileDirName = driverFileDir.getName();
      File destFileDir = new File(destJDBCDriversDir, fileDirName);
      // Only source entries are visited. Files that exist only in the destination are never
      // deleted.
      if(driverFileDir.isDirectory())
        copyDirectory(linePrefix, driverFileDir, destFileDir);
      else
      if(isUnchanged(driverFileDir, destFileDir))
        logAction(linePrefix, "- file unchanged ", destFileDir, null);
      else
      {
        if(ILog.isLogged(logLevel))
          if(destFileDir.exists())
            logAction(linePrefix, "- updating file ", destFileDir, driverFileDir);
          else
            logAction(linePrefix, "- copy file ", destFileDir, driverFileDir);

        // copy file to drivers local destination directory
        Files.copy(driverFileDir.toPath(), destFileDir.toPath(),
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.COPY_ATTRIBUTES);

        // The time is set explicitly in case the copied attributes do not preserve it. Otherwise
        // isUnchanged would fail on the next run and the file would be copied again.
        long fileLastModified = driverFileDir.lastModified();
        if(fileLastModified != destFileDir.lastModified() &&
           !destFileDir.setLastModified(fileLastModified))
            throw new IOException("Failed setting last modified date of " +
              "destination copied file \"" + destFileDir +  '"' + ": " +
              Utilities.formatDate(fileLastModified));
      }
    }
  }

  /**
   * Logs the processing JDBC drivers file/directory.
   * @param lineConstantPrefix Log line constant prefix.
   * @param operation The message to log.
   * @param destJDBCDriversSubDir The JDBC drivers effective local destination sub-directory.
   * @param jdbcDriversDir The source JDBC drivers directory.
   */
  private void logAction(String lineConstantPrefix, String operation,
    File destJDBCDriversSubDir, File jdbcDriversDir)
  {
    if(ILog.isLogged(logLevel))
    {
      String line = lineConstantPrefix + operation + destJDBCDriversSubDir;
      if(jdbcDriversDir != null)
        line += " from " + jdbcDriversDir;
        ILog.log(logLevel, "UpdateJDBCDrivers", line);
    }
  }
}
