package com.galvedor.app.builder;

import java.io.File;
import java.io.IOException;

/**
 * Convenience class that represents a file or directory when building applications.
 * 
 */
public interface IIResource {

	/**
	 * Gets the resource simple name (last component of the full path).
	 * 
	 * @return the simple name.
	 */
	String getName();

	/**
	 * Gets the full path of the resource.
	 * 
	 * @return the path.
	 */
	String getFullPath() throws IOException;

	/**
	 * Gets the file corresponding to the resource.
	 * 
	 * @return the file.
	 */
	File getFile(Object record) throws IOException;

	/**
	 * Determines whether the receiver is a directory.
	 * 
	 * @return a boolean value.
	 */
	boolean isDirectory();

	/**
	 * Determines whether the receiver matches the given resource.
	 * 
	 * @param resource the object to compare.
	 * 
	 * @return a boolean value.
	 */
	default boolean equals(IIResource resource) {
		// Compares simple names only, so resources in different directories with the same name
		// match. This overloads rather than overrides Object.equals, so collections use the
		// path-based equals of the implementations.
		return resource != null && resource.getName().equals(getName());
	}
}
