/*
 * Manages one directory of server-side files for a single resource type. It creates the directory
 * and a "_contents_" note, registers files inside it as web files keyed both by URL name and by
 * file name, and records which of them are published so that a URL remainder can be mapped back to
 * a file. When the type's storage location is the database, a DatabaseFileCache receives every
 * registration and deletion as well. The instance monitor guards the two registration maps, and
 * the published map has its own lock. After dispose, getRoot throws, and the directory tree and
 * database cache can be cleaned up in one call.
 */
package com.galvedor.server.wsfile;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.gyro.IAppSessionDisposeListener;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.urn.URNLocation;
import com.galvedor.urn.URNResourceType;
import com.galvedor.wsfile.IWSFile;
import com.galvedor.wsfile.IWSFileDownload;
import com.galvedor.wsfile.IWSFileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class WSFileProvider implements IWSFileProvider {

    /**
     * A random UUID string, used as the URL name when file names are not persisted.
     */
    private static String generateId() {
        return UUID.randomUUID().toString();
    }

    private final File root;
    private final Path rootPath;
    private final String urlPath;
    private final URNResourceType resourceType;
    private String subject;
    private final String description;
    private final DatabaseFileCache databaseStorage;
    /**
     * Keyed by the URI-encoded URL name and guarded by this instance; filesByName holds the same
     * entries keyed by the plain file name.
     */
    private final HashMap<String, IWSFile> filesByKey = new HashMap<>();
    private final HashMap<String, IWSFile> filesByName = new HashMap<>();
    /**
     * Keyed by URL name and guarded by its own monitor, so publish lookups do not contend with
     * registration.
     */
    private final HashMap<String, IWSFile> publishedFiles = new HashMap<>();
    /**
     * When true, a file's URL name is built from its file name instead of a random id.
     */
    private final boolean persistFileNames;
    private boolean disposed;
    
    /**
     * The path conversion runs first, so an invalid root fails as an IOException before any field
     * is set. A database cache is only created for the DATABASE storage location.
     */
    WSFileProvider(File root, String urlPath, URNResourceType resourceType, String description, String subject, boolean doPersistFileNames, ServerSettings serverSettings) throws IOException {
        Path rootPath;
        try {
            rootPath = root.toPath();
        } catch (InvalidPathException ex) {
            throw new IOException("Invalid root path \"" + root + "\": " + ex.getMessage());
        }
        DatabaseFileCache databaseStorage = null;
        String storageMsg = "";
        if (resourceType.storageLocation == URNLocation.DATABASE) {
            databaseStorage = new DatabaseFileCache(resourceType, root, serverSettings);
            storageMsg = ", using database backing storage";
        }
        this.root = root;
        this.urlPath = urlPath;
        this.resourceType = resourceType;
        this.description = description;
        this.subject = subject;
        this.persistFileNames = doPersistFileNames;
        this.databaseStorage = databaseStorage;
        this.rootPath = rootPath;
        if (!root.isDirectory()) {
            Files.createDirectories(rootPath);
        }
        String logMsg = "Created web server file provider " + resourceType;
        if (resourceType.isSubjectBased && (subject != null)) {
            logMsg += ", subject = \"" + subject + "\"";
        }
        logMsg += ", description = \"" + description + "\", in \"" + root + "\", URL path = \"" + urlPath + "\"" + storageMsg;
        // Overwrites any earlier "_contents_" note with the date and the creation message;
        // try-with-resources closes the writer even if the write fails.
        try (FileWriter w = new FileWriter(new File(root, "_contents_"))) {
            w.write(Utilities.formatCurrentDate() + "  " + logMsg);
        }
        ILog.INFO(this.getClass(), logMsg);
    }

    @Override
    public URNResourceType getType() {
        return resourceType;
    }

    @Override
    public File getRoot() throws IOException {
        // The directory is recreated if it has gone missing, for example after deleteAllFiles, so
        // callers get an existing directory unless the provider is disposed.
        if (disposed) {
            throw new IOException("File provider " + resourceType + " is disposed");
        }
        if (!root.isDirectory()) {
            Files.createDirectories(rootPath);
        }
        return root;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Same as the two-argument form with failure logging off.
     */
    public boolean deleteAllFiles(Map<File, IOException> deleteMap) throws IOException {
        return deleteAllFiles(deleteMap, false);
    }

    public boolean deleteAllFiles(Map<File, IOException> deleteMap, boolean doInformFailure) throws IOException {
        synchronized (this) {
            // The maps are cleared under the lock before the disk work, so name and key lookups
            // stop returning files that are about to be deleted.
            filesByKey.clear();
            filesByName.clear();
        }
        
        // When logging is wanted but the caller gave no map, a local map collects the per-file
        // failures so they can be reported.
        if ((deleteMap == null) && doInformFailure) {
            deleteMap = new LinkedHashMap<>();
        }
        boolean result = Utilities.deleteDirectoryRecursive(rootPath, deleteMap);
        // One SEVERE log entry lists every file that could not be deleted, each with its exception
        // message.
        if (doInformFailure && (deleteMap != null) && !deleteMap.isEmpty()) {
            StringBuilder sb = new StringBuilder("Failed deleting contents for file provider " + resourceType.toString() + ' ' + description);
            if (subject != null) {
                sb.append(" with subject ").append(subject);
            }
            sb.append(" in directory ").append(root.getAbsolutePath()).append(':');
            deleteMap.forEach((File file, IOException ex) -> {
                sb.append("\n - ").append(file.getAbsolutePath()).append(": ").append(ex.getMessage());
            });
            ILog.SEVERE(getClass(), sb.toString());
        }
        return result;
    }

    /**
     * Deletion failures are not logged here, and any IOException from dispose is dropped.
     */
    public void disposeNoThrow(boolean doTryDelete) {
        try {
            dispose(doTryDelete, false);
        } catch (IOException ex) {
            // ignore
        }
    }

    synchronized
    public void dispose(boolean doDeleteAllFiles, boolean doInformDeletionFailure) throws IOException {
        // The disposed flag is set only once, so a repeated call returns without running any
        // cleanup.
        if (disposed) {
            return;
        }
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        // Holds the first failure. Later failures are attached as suppressed exceptions, so every
        // cleanup step runs and the caller still gets all errors in one throw.
        IOException ex = null;

        if (doDeleteAllFiles) {
            try {
                // The inform flag is always passed as true. When null is given, deleteAllFiles
                // allocates its own map, so deletion failures are logged in both cases.
                deleteAllFiles(doInformDeletionFailure ? new LinkedHashMap<>() : null, true);
            } catch (IOException ex0) {
                ex = ex0;
            }
        }

        if (databaseStorage != null) {
            try {
                databaseStorage.dispose(true);
            } catch (SQLException ex0) {
                if (ex == null) {
                    ex = new IOException("Failure disposing of database backup", ex0);
                } else {
                    ex.addSuppressed(ex0);
                }
            }
        }
        if (ex != null) {
            throw ex;
        }
    }

    @Override
    public IWSFileDownload createDownloadInstance(URL source, Object id, String index) {
        // Class.equals means a subclass of the required id class is rejected, and a null id fails
        // with a NullPointerException from getClass.
        if (resourceType.idClass != null) {
            Class idClass = id.getClass();
            if (!idClass.equals(resourceType.idClass)) {
                throw new IllegalArgumentException("id class must be " + resourceType.idClass.getCanonicalName() + " but is " + idClass.getCanonicalName());
            }
        } else {
            // id is not used by this type, so it is cleared.
            id = null;
        }
        return new WSFileDownload(source, id, index);
    }

    @Override
    public void downloadFiles(IAppSessionGyro gyro, IWSFileDownload[] downloads, Runnable runAfterAll) {
        // While the downloads run, a listener on the app session disposes all of them if the
        // session is disposed first.
        final IAppSessionDisposeListener disposeListener;
        if (gyro != null) {
            disposeListener = (IAppSessionGyro gyro1) -> {
                for (IWSFileDownload download : downloads) {
                    download.dispose();
                }
            };
            gyro.addDisposeListener(disposeListener);
        } else {
            disposeListener = null;
        }
        // A one-element array serves as a mutable counter that the lambda can capture, and it is
        // also the lock for the count.
        final int[] noOfComplete = new int[1]; // init value is 0 (zero)
        // Each finished download increments the count. Only the call that brings it to
        // downloads.length continues: with 3 downloads, counts 1 and 2 return, and count 3 removes
        // the listener and runs runAfterAll.
        Runnable runAfterEach = () -> {
            synchronized (noOfComplete) {
                noOfComplete[0]++;
                if (noOfComplete[0] < downloads.length) {
                    return;
                }
            }
            if (gyro != null) {
                gyro.removeDisposeListener(disposeListener);
            }
            runAfterAll.run();
        };

        for (IWSFileDownload _download : downloads) {
            // The cast needs instances made by createDownloadInstance; any other IWSFileDownload
            // implementation throws ClassCastException.
            WSFileDownload download = (WSFileDownload) _download;
            download.startDownload(gyro, root, databaseStorage, runAfterEach);
        }
    }

    @Override
    public IWSFile reserveFile(File file, String description, Object id) throws NotFoundException, IllegalArgumentException, IOException {
        if (resourceType.idClass != null) {
            Class idClass = id.getClass();
            if (!idClass.equals(resourceType.idClass)) {
                throw new IllegalArgumentException("id class must be " + resourceType.idClass.getCanonicalName() + " but is " + idClass.getCanonicalName());
            }
        } else {
            // id is not used by this type, so it is cleared.
            id = null;
        }
        try {
            // The canonical form resolves ".." and symbolic links, so the parent check below
            // compares real locations.
            file = file.getCanonicalFile();
            if (!file.isFile()) {
                throw new NotFoundException("File " + file.getAbsolutePath() + " is not found");
            }
        } catch (IOException ex) {
            throw new NotFoundException("File " + file.getAbsolutePath() + " is not found", ex);
        }
        // Only files directly inside root are accepted; files in subdirectories are rejected.
        if (!root.equals(file.getParentFile())) {
            throw new IllegalArgumentException("File " + file.getAbsolutePath() + " is not a child of " + root.getAbsolutePath());
        }
        synchronized (this) {
            String fileName = file.getName();
            // A file already registered under its name is returned as it is, with the new
            // description and id ignored.
            IWSFile wsFile = filesByName.get(fileName);
            if (wsFile == null) {
                // Example: with persistence off, "report.pdf" becomes a random UUID with ".pdf"
                // appended, and the result is then URI-encoded. With persistence on, the encoded
                // file name itself is the key. If the key check finds a match, nothing is
                // registered and null is returned.
                String idString = persistFileNames ? fileName : generateId();
                if (!filesByKey.containsKey(idString)) {
                    if (!persistFileNames) {
                        int lastDot = fileName.lastIndexOf('.');
                        if (lastDot >= 0) {
                            idString += fileName.substring(lastDot);
                        }
                    }
                    idString = Utilities.encodeURIComponent(idString);
                    wsFile = new WSFileImpl(this, file, idString, description, id);
                    
                    // The database store runs before the maps are updated, so a failed store
                    // leaves no registration behind.
                    if (databaseStorage != null) {
                        try {
                            databaseStorage.store(id, file, description, true);
                        } catch(SQLException ex) {
                            throw new IOException("Failed database operation for backuped file \"" + fileName + "\" in WSFileProvider " + this, ex);
                        }
                    }
                    filesByKey.put(idString, wsFile);
                    filesByName.put(fileName, wsFile);
                }
            }
            return wsFile;
        }
    }

    /**
     * Returns true when newly published, false when this same instance was already published, and
     * throws when a different instance holds the URL name.
     */
    boolean publishFile(IWSFile wsFile) throws IOException {
        IWSFile wsFile0;
        synchronized(publishedFiles) {
            wsFile0 = publishedFiles.putIfAbsent(wsFile.getURLName(), wsFile);
        }
        
        if (wsFile0 == wsFile) {
            return false;
        }
        if (wsFile0 != null) {
            throw new IOException("File already published with another instance: " + wsFile0);
        }
        return true;
    }

    /**
     * Returns whether an entry was removed; the assertion checks that it was this instance.
     */
    boolean unpublishFile(IWSFile wsFile) {
        IWSFile wsFile0;
        synchronized(publishedFiles) {
            wsFile0 = publishedFiles.remove(wsFile.getURLName());

            assert (wsFile0 == null) || (wsFile0 == wsFile) : "Not same published file";
        
            return (wsFile0 != null);
        }
    }

    /**
     * Returns true if any of the key map, the name map or the database held the file. The database
     * step only runs when the file has an id and database storage exists.
     */
    boolean deleteFile(IWSFile file) throws IOException {
        boolean wasDeleted = false;
        String fileName = file.getFileName();
        synchronized(this) {
            if (filesByKey.remove(file.getURLName()) != null) {
                wasDeleted = true;
            }
            if (filesByName.remove(fileName) != null) {
                wasDeleted = true;
            }
        }
        Object id = file.getID();
        if ((id != null) && (databaseStorage != null)) {
            try {
                if (databaseStorage.deleteByName(id, fileName)) {
                    wasDeleted = true;
                }
            } catch (SQLException ex) {
                throw new IOException("Failed deleting file \"" + fileName + "\" in database", ex);
            }
        }
        return wasDeleted;
    }
    
    @Override
    public String getURLPath() {
        return urlPath;
    }

    @Override
    public IWSFile getFileFromFileName(String fileName) {
        synchronized(this) {
            return filesByName.get(fileName);
        }
    }

    /**
     * restOfPath must equal the stored URL name exactly, which is URI-encoded; null means nothing
     * is published under it.
     */
    File findPublishedFile(String restOfPath) {
        IWSFile wsFile;
        synchronized(publishedFiles) {
            wsFile = publishedFiles.get(restOfPath);
        }
        return (wsFile != null) ? wsFile.getPublishedFile() : null;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[type=" + resourceType + ",descr=" + description + ",root=" + root + ",path=" + urlPath + ",subject=" + subject + "]";
    }
}
