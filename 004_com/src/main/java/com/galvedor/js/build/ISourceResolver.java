package com.galvedor.js.build;

import java.io.File;

/**
 * Resolves the source paths of HTML, CSS and JavaScript files that contain a <code>$</code>
 * reference (for example to a redirected root) to files.
 */
@FunctionalInterface
public interface ISourceResolver {

	/**
	 * Resolves a source path.
	 *
	 * @param path the source path
	 * @return the file the path refers to
	 */
	public File resolveSourcePath(String path);
}
