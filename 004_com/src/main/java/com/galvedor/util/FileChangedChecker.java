/*
 * Records a file's modification time and size when constructed or when update is called, and
 * hasChanged compares both with the file on disk now.
 */
package com.galvedor.util;

import java.io.File;

public class FileChangedChecker {

    private final String path;
    private long lastModifiedTime;
    private long fileSize;

    public FileChangedChecker(File file) {
        path = file.getPath();
        lastModifiedTime = file.lastModified();
        fileSize = file.length();
    }

    public FileChangedChecker(String fileName) {
        path = fileName;
        File file = new File(fileName);
        lastModifiedTime = file.lastModified();
        fileSize = file.length();
    }

    public String getFileName() {
        return path;
    }

    public boolean hasChanged() {
        File f = new File(path);
        long lm = f.lastModified();
        long fl = f.length();
        // A difference in either value counts as a change, so a rewrite that keeps the same size
        // is still caught by the timestamp.
        return lastModifiedTime!=lm || fileSize!=fl;
    }

    public void update() {
        File f = new File(path);
        // Call this after handling a change so that hasChanged reports false until the file
        // changes again.
        lastModifiedTime = f.lastModified();
        fileSize = f.length();
    }

    public long lastModified() {
        return lastModifiedTime;
    }

    public long length() {
        return fileSize;
    }

    public boolean isNewerThan(File f) {
        // A null file counts as older, so the tracked file is reported newer.
        return f==null || new File(path).lastModified()>f.lastModified();
    }

    public boolean isNewerThan(String fileName) {
        return isNewerThan(new File(fileName));
    }

}
