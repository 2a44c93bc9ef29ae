package com.galvedor.app.builder;

import com.galvedor.app.CancelException;

import java.io.IOException;

/**
 * Operation that adds a directory entry {@link #entryName} to the application jar. When created for a
 * directory on disk, {@link #addContentOperations(ApplicationDistributor, Object)} adds the operations that copy
 * the content of the directory under that entry.
 * 
 */
public class DirectoryOperation implements IOperation {

	/**
	 * The directory whose content is copied, or null for an entry without content from disk.
	 */
	private final IIDirectory directory;

	/**
	 * The name of the jar entry, a path relative to the root of the jar using '/' as separator, without the
	 * trailing '/'.
	 */
	public final String entryName;

	/**
	 * Creates a DirectoryOperation for a directory entry without content from disk.
	 * 
	 * @param entryName the name of the jar entry.
	 */
	public DirectoryOperation(String entryName) {
		this(null, entryName);
	}

	/**
	 * Creates a DirectoryOperation for a directory on disk.
	 * 
	 * @param directory the directory whose content is copied, or null.
	 * @param entryName the name of the jar entry.
	 */
	public DirectoryOperation(IIDirectory directory, String entryName) {
		this.directory = directory;
		this.entryName = entryName;
	}

	/**
	 * Adds to the distributor the operations that copy the content of the directory, its subdirectories
	 * recursively, under the entry of this operation. Nothing is added when the operation has no directory.
	 * 
	 * @param distributor the distributor the operations are added to.
	 * @param progressMonitor the progress monitor of the build, or null.
	 * 
	 * @throws IOException if a directory cannot be read.
	 * @throws CancelException if the build is canceled.
	 */
	public void addContentOperations(ApplicationDistributor distributor, Object progressMonitor) throws IOException, CancelException {
		if (directory == null) {
			return;
		}
		for (IIResource resource : directory.listDirectory(progressMonitor)) {
			distributor.checkCanceled(progressMonitor);
			String name = entryName + "/" + resource.getName();
			if (resource.isDirectory()) {
				DirectoryOperation op = new DirectoryOperation((IIDirectory) resource, name);
				distributor.addOperation(op);
				op.addContentOperations(distributor, progressMonitor);
			} else {
				distributor.addOperation(new FileOperation((IIFile) resource, name));
			}
		}
	}
}
