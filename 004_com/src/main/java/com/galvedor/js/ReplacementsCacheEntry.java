package com.galvedor.js;

import java.io.File;

/**
 * A cached file content of {@link JSFiles#getReplacementsFile(String, String...)}, valid as long as the
 * file is not modified.
 */
class ReplacementsCacheEntry {

	/**
	 * The file.
	 */
	File file;

	/**
	 * The last modification time of the file when it was read.
	 */
	long lastModified;

	/**
	 * The content of the file, before replacements.
	 */
	String content;
}
