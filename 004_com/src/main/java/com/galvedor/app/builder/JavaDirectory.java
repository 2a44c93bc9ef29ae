package com.galvedor.app.builder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class that represents a directory when building applications.
 * 
 */
public class JavaDirectory implements IIDirectory {

	private File directory;

	/**
	 * Creates a JavaDirecory.
	 * 
	 * @param directory the directory.
	 * 
	 * @throws IOException if the canonical pathname of the given file cannot be obtained or it is not a directory.
	 */
	public JavaDirectory(File directory) throws IOException {
		// Stored canonical, so symbolic links and relative segments are resolved and equal paths
		// compare equal.
		this.directory = directory.getCanonicalFile();
		if (!this.directory.isDirectory()) {
			throw new IOException("File '" + this.directory.getPath() + "' is not a directory");
		}
	}

	@Override
	public String getFullPath() {
		return directory.getPath();
	}

	@Override
	public File getFile(Object record) {
		return directory;
	}

	@Override
	public List<IIResource> listDirectory(Object record) throws IOException {
		ArrayList<IIResource> list = new ArrayList<>();
		File[] children = directory.listFiles();
		// listFiles returns null when the path is no longer a directory or cannot be read.
		if (children == null) {
			throw new FileNotFoundException("Directory '" + getFullPath() + "' does not exist");
		}
		for (File file : children) {
			if (file.isDirectory()) {
				// Each child is canonicalized on creation. A child that disappears after listing
				// can make this throw.
				list.add(new JavaDirectory(file));
			} else {
				list.add(new JavaFile(file));
			}
		}
		return list;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public String getName() {
		return directory.getName();
	}

	@Override
	public boolean equals(Object obj) {
		try {
			// Equality is by full path; any failure to get a path yields false.
			return (obj instanceof IIResource) && ((IIResource) obj).getFullPath().equals(getFullPath());
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Equal full paths imply equal names, so this stays consistent with equals; files sharing
		// a name in different directories only collide.
		return getName().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
