/*
 * Owns the base directory for web file providers and hands out one provider per resource type, or
 * one per type and subject for subject-based types, creating each on first request. A provider's
 * directory comes from the type's internal subdirectory, and its URL path is "/$$" plus the type's
 * external start path and, for subject types, the encoded subject directory.
 * getFileResourceFromExternalURL reverses that URL layout to find a published file. The subject
 * map is locked before each per-type map, and the single-provider map has its own lock. dispose
 * marks the engine disposed and then disposes every provider.
 */
package com.galvedor.server.wsfile;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.urn.URNResourceType;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WSFileProviderEngine implements IWSFileProviderServer {

    private final File root;
    private final Path rootPath;
    /**
     * One provider per non-subject type, guarded by its own monitor.
     */
    private final Map<URNResourceType, WSFileProvider> singleProviders = new HashMap<>();
    /**
     * Type to a map from URI-encoded subject directory to provider. The outer map and each inner
     * map are locked separately.
     */
    private final Map<URNResourceType, Map<String, WSFileProvider>> subjectProviders = new HashMap<>();
    /**
     * Set under the subjectProviders lock in dispose; afterwards URL lookups return null and
     * provider requests throw.
     */
    private boolean disposed;

    /**
     * The root is made canonical and its directory tree is created if missing.
     */
    public WSFileProviderEngine(ServerSettings serverSettings) throws IOException {
        String root0 = serverSettings.getFileProviderRoot();
        
        try {
            this.root = new File(root0).getCanonicalFile();
            this.rootPath = root.toPath();
        } catch(InvalidPathException ex) {
            throw new IOException("Invalid root path \"" + root0 + "\": " + ex.getMessage());
        }
        if (!root.isDirectory()) {
            Files.createDirectories(rootPath);
        }
    }
    
    /**
     * Unlike the settings constructor, this one requires the directory to exist already.
     */
    public WSFileProviderEngine(File root0) throws IOException {
        root0 = root0.getCanonicalFile();
        
        if (!root0.isDirectory()) {
            throw new IOException("WSFileProviderEngine root directory " + root0 + " does not exist");
        }
        this.root = root0;
        try {
            this.rootPath = root.toPath();
        } catch(InvalidPathException ex) {
            throw new IOException("Invalid root path \"" + root + "\": " + ex.getMessage());
        }
    }

    public WSFileProvider getCreateFileProvider(URNResourceType resourceType, String description, String subject, Object id, boolean doPersistFileNames, ServerSettings serverSettings) throws IOException {
        if (disposed) {
            throw new IllegalStateException("Engine is disposed");
        }
        // The id is only validated here; it is not passed on to the provider.
        if (resourceType.idClass != null) {
            if (id == null) {
                throw new NullPointerException("id must be specified but is null");
            }
            Class idClass = id.getClass();
            if (!idClass.equals(resourceType.idClass)) {
                throw new IllegalArgumentException("id class must be " + resourceType.idClass.getCanonicalName() + " but is " + idClass.getCanonicalName());
            }
        }
        WSFileProvider fileProvider2 = null;
        if (resourceType.isSubjectBased) {
            if (subject == null) {
                throw new NullPointerException("Subject is null, type = " + resourceType);
            }
            
            Map<String, WSFileProvider> providersForType;
            synchronized(subjectProviders) {
                providersForType = subjectProviders.get(resourceType);
                if (providersForType == null) {
                    providersForType = new HashMap<>();
                    subjectProviders.put(resourceType, providersForType);
                }
            }
            synchronized(providersForType) {
                String validatedSubjectDirectory;
                if (doPersistFileNames) {
                    // If file names are persisted, the directory is derived from the subject.
                    char[] _chars = new char[1];
                    StringBuilder out = new StringBuilder();
                    
                    for (char c : subject.toCharArray()) {
                        if ((c == '/') || (c == '\\') || (c < ' ')|| (c >= 127)) {
                            _chars[0] = c;
                            String pc = new String(_chars);
                            out.append(URLEncoder.encode(pc, StandardCharsets.UTF_8));
                        } else {
                            out.append(c);
                        }
                    }
                    validatedSubjectDirectory = out.toString();
                    if (validatedSubjectDirectory.isEmpty()) {
                        validatedSubjectDirectory = resourceType.getUniqueDirectory();
                    }
                    if (!validatedSubjectDirectory.equals(subject)) {
                        ILog.WARNING(getClass(), "Subject based file provider with doPersistFileNames cannot find unique name from subject \"" + subject + "\", assigning new subject \"" + validatedSubjectDirectory + "\": file type = " + resourceType.name());
                    }
                } else {
                    // No file names need to be persisted, so a unique directory is used.
                    validatedSubjectDirectory = resourceType.getUniqueDirectory();
                }
                String encodedSubjectDirectory = Utilities.encodeURIComponent(validatedSubjectDirectory);
                fileProvider2 = providersForType.get(encodedSubjectDirectory);
                
                if (fileProvider2 == null) {
                    // For example, the provider directory becomes
                    // root/internalSubDirectory/subjectDir, and its URL path becomes "/$$" +
                    // externalStartPath + "/" + encoded subject + "/".
                    String internalDirectory = resourceType.internalSubDirectory + File.separatorChar + validatedSubjectDirectory;
                    File root2 = Utilities.getCanonicalFile(new File(root, internalDirectory));
                    String urlPath = "/$$" + resourceType.externalStartPath + "/" + encodedSubjectDirectory + "/";
                    
                    fileProvider2 = new WSFileProvider(root2, urlPath, resourceType, description, subject, doPersistFileNames, serverSettings);
                    // Creation and insertion happen under the per-type lock, so concurrent callers
                    // for the same subject directory share one provider.
                    providersForType.put(encodedSubjectDirectory, fileProvider2);
                }
            }
        } else {
            synchronized(singleProviders) {
                WSFileProvider fileProvider = singleProviders.get(resourceType);
                if (fileProvider == null) {
                    String internalDirectory = resourceType.internalSubDirectory;
                    File root2 = Utilities.getCanonicalFile(new File(root, internalDirectory));
                    String urlPath = "/$$" + resourceType.externalStartPath + "/";
                    
                    // Single providers take the type's descr and a null subject, ignoring the
                    // description argument. Only the first call's doPersistFileNames takes effect,
                    // because later calls return the stored provider.
                    fileProvider = new WSFileProvider(root2, urlPath, resourceType, resourceType.descr, null, doPersistFileNames, serverSettings);
                    singleProviders.put(resourceType, fileProvider);
                }
                fileProvider2 = fileProvider;
            }
        }
        return fileProvider2;
    }

    @Override
    public File getFileResourceFromExternalURL(String path) {
        if (disposed) {
            return null;
        }
        if (path.startsWith("/$$")) {
            // Example: "/$$img/abc.png?x=1" is cut to "/$$img/abc.png". The slash at index 6 ends
            // the type segment "img", and the remainder is "abc.png".
            int query_part = path.indexOf('?', 3);
            if (query_part > 0) {
                path = path.substring(0, query_part);
            }
            int nextSlash = path.indexOf('/', 3);
            // Rejects paths with no slash after the prefix, and an empty type segment such as
            // "/$$/x".
            if (nextSlash < 4) {
                return null;
            }
            String remainder;
            URNResourceType type = URNResourceType.ofExternalStartPath(path.substring(3, nextSlash++));
            if (type == null) {
                return null;
            }
            WSFileProvider fileProvider = null;
            if (type.isSubjectBased) {
                int nextSlash0 = path.indexOf('/', nextSlash);
                // The check fails when there is no slash after the subject (-1) or when the
                // subject segment is empty ("//").
                if (nextSlash0 <= nextSlash) {
                    return null;
                }
                String encodedSubjectDirectory = path.substring(nextSlash, nextSlash0);
                
                Map<String, WSFileProvider> providersForType;
                synchronized(subjectProviders) {
                    providersForType = subjectProviders.get(type);
                }
                if (providersForType != null) {
                    synchronized(providersForType) {
                        fileProvider = providersForType.get(encodedSubjectDirectory);
                    }
                    remainder = path.substring(nextSlash0 + 1);
                } else {
                    remainder = null;
                }
            } else {
                synchronized(singleProviders) {
                    fileProvider = singleProviders.get(type);
                }
                remainder = path.substring(nextSlash);
            }
            File file;

            if (fileProvider != null) {
                file = fileProvider.findPublishedFile(remainder);
            } else {
                file = null;
            }
            return file;
        } else {
            return null;
        }
    }

    /**
     * The flag is set and the providers are snapshotted under the locks. Disposal itself runs
     * outside them, so slow file deletion does not block the maps. Each type's doDeleteFiles
     * decides whether its files are deleted. A failure is logged and the loop moves on to the next
     * provider.
     */
    public void dispose() {
        ArrayList<WSFileProvider> disposeProviders;
        synchronized(subjectProviders) {
            if (disposed) {
                return;
            }
            disposed = true;
        
            disposeProviders = new ArrayList<>();
            for (Map<String, WSFileProvider> m : subjectProviders.values()) {
                disposeProviders.addAll(m.values());
            }
        }
        synchronized(singleProviders) {
            disposeProviders.addAll(singleProviders.values());
        }
        for (WSFileProvider fileProvider : disposeProviders) {
            try {
                fileProvider.dispose(fileProvider.getType().doDeleteFiles, false);
            } catch (IOException ex) {
                ILog.WARNING(this.getClass(), "Failed disposing file provider: " + fileProvider, ex);
            }
        }
    }
}
