package com.galvedor.image;

import com.galvedor.ILog;
import com.galvedor.Utilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Container for a {@link BufferedImage BufferedImage} and its file name, with the ability to also
 * keep its binary data.
 *
 */
public class CachedImage {

	/**
	 * Loaded image, see {@link #getBufferedImage}.
	 */
	private final BufferedImage bufferedImage;

	/**
	 * Canonical file path (absolute and normalized).
	 */
	private final String filePath;

	/**
	 * Image file extension without the dot (such as 'jpg', 'png', 'tif').
	 */
	private final String fileExtension;

	/**
	 * Loaded binary image when requested (null by default), see {@link #getData}.
	 */
	private byte[] fileData;

	/**
	 * Creates an image container with a canonical file name (absolute and normalized).
	 *
	 * @param imageFile
	 *          image file, required
	 * @param storeData
	 *          true to keep a copy of the binary data, false otherwise (typically to save memory)
	 *
	 * @throws IOException
	 *           when failing to read the image file
	 */
	public CachedImage(File imageFile, final boolean storeData) throws IOException {
		// Resolved first so the stored path and the not-found message both use the canonical form.
		imageFile = Utilities.getCanonicalFile(imageFile);
		filePath = imageFile.getPath();
		if (!imageFile.isFile())
			throw new FileNotFoundException("Image file not found: " + filePath);

		final String fileName = imageFile.getName();
		final int lastEx = fileName.lastIndexOf('.');
		// Only the text after the last dot is kept, lowercased with a fixed locale, so "Photo.JPG"
		// gives "jpg". A name without a dot leaves the extension null.
		fileExtension = (lastEx >= 0) ? fileName.substring(lastEx + 1).toLowerCase(Locale.ENGLISH) : null;

		if (storeData) {
			// The file is read once into memory and the image is decoded from those bytes, so the
			// kept data and the image come from the same read.
			fileData = Files.readAllBytes(imageFile.toPath());
			try (ByteArrayInputStream binaryStream = new ByteArrayInputStream(fileData)) {
				// ImageIO.read returns null rather than throwing when no reader recognizes the
				// data, so the image may be null.
				bufferedImage = ImageIO.read(binaryStream);
			} catch (final IOException e) {
				fileData = null;
				throw e;
			} catch (final Throwable e) {
				fileData = null;
				ILog.SEVERE(getClass(), "Failed loading image from file: " + filePath, e);
				throw new IOException("Failed loading image from file: " + filePath, e);
			}
		} else
			try {
				bufferedImage = ImageIO.read(imageFile);
			} catch (final IOException e) {
				throw e;
			} catch (final Throwable e) {
				ILog.SEVERE(getClass(), "Failed loading image from file: " + filePath, e);
				throw new IOException("Failed loading image from file: " + filePath, e);
			}
	}

	/**
	 * Image loaded on creation.
	 *
	 * @return Image loaded on creation
	 */
	public BufferedImage getBufferedImage() {
		return bufferedImage;
	}

	/**
	 * Image file canonical name (absolute and normalized).
	 *
	 * @return Image file canonical name (absolute and normalized).
	 */
	public String getFileName() {
		return filePath;
	}

	/**
	 * Image file extension if present without the dot, like 'jpg' or 'png'.
	 *
	 * @return Image file extension if present without the dot, like 'jpg' or 'png'
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Copy of the binary data, as loaded on creation when requested (null otherwise).
	 *
	 * @return Copy of the binary data, as loaded on creation when requested (null otherwise)
	 */
	public byte[] getData() {
		try {
			// A copy is returned so callers cannot alter the kept bytes. A failed copy also yields
			// null, the same as when no data was kept.
			return (fileData == null) ? null : fileData.clone();
		} catch (final Throwable e) {
			ILog.SEVERE(getClass(), "Failed cloning file data, file name: " + filePath, e);
			return null;
		}
	}
}
