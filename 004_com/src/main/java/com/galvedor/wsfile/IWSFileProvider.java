package com.galvedor.wsfile;

import com.galvedor.NotFoundException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.urn.URNResourceType;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Provides files published through the web server: files of a resource type (and subject), stored in a directory and
 * served under a URL path.
 */
public interface IWSFileProvider {

	/**
	 * @return the resource type of the files
	 */
	public URNResourceType getType();

	/**
	 * @return the directory of the files
	 * @throws IOException when the directory cannot be created
	 */
	public File getRoot() throws IOException;

	/**
	 * @return true when the provider is disposed
	 */
	public boolean isDisposed();

	/**
	 * @return the URL path the files are served under
	 */
	public String getURLPath();

	/**
	 * Creates the download of a file into this provider.
	 *
	 * @param source the URL to download
	 * @param id the ID of the file, of the class of the resource type, or null
	 * @param index the index of the file, or null
	 * @return the download
	 */
	public IWSFileDownload createDownloadInstance(URL source, Object id, String index);

	/**
	 * Downloads files in the background of an application session.
	 *
	 * @param gyro the application session
	 * @param downloads the downloads
	 * @param runAfterAll run when all downloads are completed, or null
	 */
	public void downloadFiles(IAppSessionGyro gyro, IWSFileDownload[] downloads, Runnable runAfterAll);

	/**
	 * Reserves a file of this provider, moving the given file into it.
	 *
	 * @param file the file
	 * @param description the description of the file
	 * @param id the ID of the file, of the class of the resource type, or null
	 * @return the reserved file
	 * @throws NotFoundException when the file is not found
	 * @throws IllegalArgumentException when the ID is not valid for the resource type
	 * @throws IOException on I/O error
	 */
	public IWSFile reserveFile(File file, String description, Object id) throws NotFoundException, IllegalArgumentException, IOException;

	/**
	 * Gets a file of this provider by file name.
	 *
	 * @param fileName the file name
	 * @return the file, or null when not found
	 */
	public IWSFile getFileFromFileName(String fileName);
}
