package com.galvedor.jetty;

import com.galvedor.comm.WSUploadPart;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Accepts file uploads sent to the web server.
 */
public interface IWSUploaderAcceptor
{
	/**
	 * @param request the upload request
	 * @return true if this acceptor accepts the upload request
	 */
	public boolean isAccepted(HttpServletRequest request);

	/**
	 * Gets another acceptor to handle a request this acceptor does not accept itself.
	 *
	 * @param request the upload request
	 * @return the alternate acceptor, or null if there is none (the default)
	 */
	public default IWSUploaderAcceptor getAlternateAcceptor(HttpServletRequest request)
	{
		return null;
	}

	/**
	 * Gets the directory to store the uploaded parts in.
	 *
	 * @param stagingDirectory the staging directory of the upload service
	 * @param parts the parts to store
	 * @return the directory, or null to use the staging directory
	 */
	public File getUploadDirectory(File stagingDirectory, List<WSUploadPart> parts);

	/**
	 * Called when all parts of an upload are stored.
	 *
	 * @param parts the stored parts
	 * @return true if the upload is processed successfully
	 * @throws IOException if processing the uploaded files failed
	 */
	public boolean onUploaded(List<WSUploadPart> parts) throws IOException;
}
