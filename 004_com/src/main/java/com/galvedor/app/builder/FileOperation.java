package com.galvedor.app.builder;

/**
 * Operation that copies a file into the application jar as the entry {@link #entryName}.
 * 
 */
public class FileOperation implements IOperation {

	/**
	 * The file to copy.
	 */
	public final IIFile file;

	/**
	 * The name of the jar entry, a path relative to the root of the jar using '/' as separator.
	 */
	public final String entryName;

	/**
	 * Creates a FileOperation.
	 * 
	 * @param file      the file to copy.
	 * @param entryName the name of the jar entry.
	 */
	public FileOperation(IIFile file, String entryName) {
		this.file = file;
		this.entryName = entryName;
	}
}
