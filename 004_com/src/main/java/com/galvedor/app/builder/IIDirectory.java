package com.galvedor.app.builder;

import java.io.IOException;
import java.util.List;

/**
 * Convenience interface that represents a directory when building applications.
 * 
 */
public interface IIDirectory extends IIResource {

	/**
	 * Lists the files and directories directly inside the directory.
	 * 
	 * @param record the progress monitor of the build, or null.
	 * 
	 * @return the children of the directory.
	 * 
	 * @throws IOException if the directory cannot be read.
	 */
	List<IIResource> listDirectory(Object record) throws IOException;
}
