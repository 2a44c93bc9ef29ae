package com.galvedor.wsfile;

import java.io.File;
import java.net.URL;

/**
 * The download of a file from a URL into a web server file provider. The download runs in the
 * background; once it ends, either {@link #getFile()} or {@link #getException()} is set.
 */
public interface IWSFileDownload {

	/**
	 * @return the URL the file is downloaded from
	 */
	public URL getURL();

	/**
	 * @return the ID of the subject the file belongs to, or null
	 */
	public Object getID();

	/**
	 * @return the description of the file
	 */
	public String getDescription();

	/**
	 * @return the downloaded file, or null if the download has not ended or failed
	 */
	public File getFile();

	/**
	 * @return the error the download failed with, or null
	 */
	public Throwable getException();

	/**
	 * Disposes of the download: a download still running fails instead of setting its file.
	 */
	public void dispose();

	/**
	 * @return true if the download has been disposed of
	 */
	public boolean isDisposed();
}
