package com.galvedor.wsfile;

import java.io.File;
import java.io.IOException;

/**
 * A file reserved in a web server file provider. Once published, the web server serves the file
 * under its URL name.
 */
public interface IWSFile {

	/**
	 * @return the file
	 */
	public File getFile();

	/**
	 * @return the name of the file
	 */
	public String getFileName();

	/**
	 * @return the name of the file in its URL
	 */
	public String getURLName();

	/**
	 * @return the description of the file
	 */
	public String getDescription();

	/**
	 * @return the ID of the subject the file belongs to, or null
	 */
	public Object getID();

	/**
	 * @return the file if it is published and exists, otherwise null
	 */
	public File getPublishedFile();

	/**
	 * @return the full URL of the file if it is published and exists, otherwise null
	 */
	public String getFullTargetURL();

	/**
	 * @return true if the file is published
	 */
	public boolean isPublished();

	/**
	 * Publishes the file so that the web server serves it.
	 *
	 * @return true if the file was published, false if it was published already
	 * @throws IOException if the file does not exist, is not a file or cannot be published
	 */
	public boolean publish() throws IOException;

	/**
	 * Stops serving the file.
	 *
	 * @return true if the file was published and is not any longer, false if it was not published
	 */
	public boolean unpublish();

	/**
	 * Unpublishes the file, removes it from its provider and deletes it.
	 *
	 * @return true if the file was published
	 * @throws IOException if the file cannot be removed or deleted
	 */
	public boolean delete() throws IOException;
}
