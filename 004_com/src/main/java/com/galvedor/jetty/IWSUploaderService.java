package com.galvedor.jetty;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The file upload service of the web server, mounted at <code>/|izupload</code> when enabled.
 */
public interface IWSUploaderService
{
	/**
	 * @return true if file uploads are enabled
	 */
	public boolean isFileUploadEnabled();

	/**
	 * @return the maximum size of an uploaded file, in megabytes
	 */
	public int getMaximumUploadFileSize();

	/**
	 * @return the directory where uploaded files are staged
	 */
	public String getFileUploadStagingDirectory();

	/**
	 * Gets the acceptor for an upload request.
	 *
	 * @param request the upload request
	 * @param response the response
	 * @return the acceptor, or null if the upload is not accepted
	 * @throws IOException if sending an error response failed
	 */
	public IWSUploaderAcceptor getAcceptor(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
