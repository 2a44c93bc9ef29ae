package com.galvedor.app.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Convenience class that represents a file when building applications.
 * 
 */
public class JavaFile implements IIFile {

	private File file;

	/**
	 * Creates a JavaFile.
	 * 
	 * @param file the filesystem file.
	 * 
	 * @throws IOException if the canonical file cannot be retrieved or the file is a directory.
	 */
	public JavaFile(File file) throws IOException {
		this.file = file.getCanonicalFile();
		// Only directories are rejected; a path that does not exist is accepted.
		if (file.isDirectory()) {
			throw new IOException("File '" + file.getPath() + "' is a directory");
		}
	}

	@Override
	public String getFullPath() throws IOException {
		return file.getPath();
	}

	@Override
	public File getFile(Object record) {
		return file;
	}

	@Override
	public InputStream openInputStream(Object record) throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean equals(Object obj) {
		try {
			// Equality is by canonical full path, matching JavaDirectory; any failure to get a
			// path yields false.
			return (obj instanceof IIResource) && ((IIResource) obj).getFullPath().equals(getFullPath());
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Consistent with equals because equal paths have equal names.
		return getName().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public long getFileSize() {
		// Returns 0 if the file does not exist or cannot be read.
		return file.length();
	}

	@Override
	public long getLastModified() {
		// Returns 0 if the file does not exist or an I/O error occurs.
		return file.lastModified();
	}
}
