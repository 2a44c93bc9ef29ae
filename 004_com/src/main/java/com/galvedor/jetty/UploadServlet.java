package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.WSUploadPart;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the files uploaded with multipart POST requests: the {@link IWSUploaderService} gives the
 * {@link IWSUploaderAcceptor} accepting the request (or its alternate acceptor), which chooses the upload directory
 * (the staging directory by default) and is notified of the uploaded files.
 */
public class UploadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final transient IWSUploaderService uploaderService;

	/**
	 * @param uploaderService the upload service of the web server
	 */
	public UploadServlet(IWSUploaderService uploaderService) {
		this.uploaderService = uploaderService;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		IWSUploaderAcceptor acceptor = uploaderService.getAcceptor(request, response);
		if (acceptor == null) {
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Upload not accepted");
			}
			return;
		}
		final IWSUploaderAcceptor alternate = acceptor.getAlternateAcceptor(request);
		if (alternate != null) {
			acceptor = alternate;
		}

		final ArrayList<Part> fileParts = new ArrayList<>();
		final List<WSUploadPart> uploadParts = new ArrayList<>();
		for (final Part part : request.getParts()) {
			final String fileName = part.getSubmittedFileName();
			if (fileName != null && !fileName.isEmpty()) {
				fileParts.add(part);
				uploadParts.add(new WSUploadPart(part.getName(), baseName(fileName), part.getContentType(), part.getSize()));
			}
		}
		if (uploadParts.isEmpty()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No file in upload request");
			return;
		}

		final File stagingDirectory = new File(uploaderService.getFileUploadStagingDirectory());
		File directory = acceptor.getUploadDirectory(stagingDirectory, uploadParts);
		if (directory == null) {
			directory = stagingDirectory;
		}
		Files.createDirectories(directory.toPath());

		try {
			for (int i = 0; i < fileParts.size(); ++i) {
				final Part part = fileParts.get(i);
				final WSUploadPart uploadPart = uploadParts.get(i);
				final File file = Files.createTempFile(directory.toPath(), "upload-", '-' + uploadPart.getFileName()).toFile();
				part.write(file.getAbsolutePath());
				uploadPart.setFile(file);
			}
		} finally {
			for (final Part part : fileParts) {
				part.delete();
			}
		}

		final boolean accepted;
		try {
			accepted = acceptor.onUploaded(uploadParts);
		} catch (IOException e) {
			ILog.WARNING(getClass(), "Upload processing failed", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
		if (accepted) {
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			response.sendError(HttpServletResponse.SC_UNPROCESSABLE_CONTENT, "Upload refused");
		}
	}

	/**
	 * @return the file name without the path some browsers include
	 */
	private static String baseName(String fileName) {
		final int i = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return i >= 0 ? fileName.substring(i + 1) : fileName;
	}
}
