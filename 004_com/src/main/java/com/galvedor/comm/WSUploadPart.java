package com.galvedor.comm;

import java.io.File;

/**
 * One part of a file upload request to the web server (multipart/form-data).
 */
public class WSUploadPart {

	private final String name;
	private final String fileName;
	private final String contentType;
	private final long size;
	private File file;

	/**
	 * Creates an upload part.
	 *
	 * @param name the name of the form field
	 * @param fileName the file name submitted by the client, or null if the part is not a file
	 * @param contentType the content type, or null if not specified
	 * @param size the size in bytes of the part's content
	 */
	public WSUploadPart(String name, String fileName, String contentType, long size) {
		this.name = name;
		this.fileName = fileName;
		this.contentType = contentType;
		this.size = size;
	}

	/**
	 * @return the file name submitted by the client, or null if the part is not a file
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the size in bytes of the part's content
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return the file holding the uploaded content, or null while the part is not stored yet
	 */
	public synchronized File getFile() {
		return file;
	}

	/**
	 * Assigns the file the part's content has been stored to.
	 *
	 * @param file the file
	 */
	public synchronized void setFile(File file) {
		this.file = file;
	}

	@Override
	public String toString() {
		return "WSUploadPart[name=" + name + ",fileName=" + fileName + ",contentType=" + contentType + ",size=" + size + ",file=" + getFile() + "]";
	}
}
