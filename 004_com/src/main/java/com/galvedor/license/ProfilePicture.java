package com.galvedor.license;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.user.IBasicUserInfoDetailNames;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * <code>ProfilePicture</code> represents a profile picture. This class reads a profile picture
 * from an external file on disk and makes it available through a
 * {@link #getImageInputStream() ByteArrayInputStream}.
 * The encapsulated image data should be in either PNG or JPEG format. This class does
 * not check if the data is actually valid. The extension of an external file
 * must be either <code>.png</code>, <code>.jpg</code> or <code>.jpeg</code>.
 * <p>
 * The file object must <em>not</em> be greater than <code>1 MB</code> in size.
 * <p>
 * Profile pictures can also be serialized.
 */
public final class ProfilePicture implements Serializable, Cloneable {
	private static final long serialVersionUID = 861913089086797397L;

	private static final String[] typeNames = new String[] {
			"IZS-UploadImage", "IZS-LargeImage", "IZS-ThumbnailImage"
	};

	/**
	 * null selects the upload type; any other string must match typeNames exactly, case included,
	 * or IllegalArgumentException is thrown.
	 */
	private static int indexOfType(String profilePictureDetailsKey) {
		if (profilePictureDetailsKey == null) {
			profilePictureDetailsKey = "IZS-UploadImage";
		}

		for (int i = 0; i < typeNames.length; i++) {
			if (profilePictureDetailsKey.equals(typeNames[i]))
				return i;
		}

		throw new IllegalArgumentException("Invalid profile picture type: " + profilePictureDetailsKey);
	}

	/**
	 * Position in typeNames; serialized as a single byte.
	 */
	private int typeIndex;
	private String fileName;
	private byte[] imageData;
	/**
	 * Transient fields are null or 0 after deserialization, so temporaries never carry over and
	 * the hash is recomputed.
	 */
	private transient Path temporaryDirectory;
	private transient File temporaryFile;
	private transient int cachedHash;

	/**
	 * Creates a profile picture from a file.
	 *
	 * @param file the file.
	 *
	 * @throws IOException upon errors.
	 */
	public ProfilePicture(File file) throws IOException {
		this(file, null);
	}

	/**
	 * Creates a profile picture from a file.
	 *
	 * @param file the file.
	 * @param profilePictureDetailsKey the type of the profile picture.
	 * May be IZS-UploadImage (default), IZS-LargeImage, IZS-ThumbnailImage
	 * or <code>null</code>.
	 *
	 * @throws IOException upon errors.
	 */
	public ProfilePicture(File file, String profilePictureDetailsKey) throws IOException {
		if (!file.isFile())
			throw new FileNotFoundException("File not found: " + file.getPath());

		// The type is checked before the extension, so a bad key fails even for a valid file.
		typeIndex = indexOfType(profilePictureDetailsKey);
		fileName = file.getName();
		final String s = fileName.toLowerCase();
		if (!(s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png")))
			throw new IOException("File extension for \"" + file.getPath() + "\" must be either .png, .jpg or .jpeg");
		// Unlike getProfilePictureAsString, an empty file is accepted here.
		if (file.length() > 1024L * 1024L)
			throw new IOException("Profile picture file \"" + file.getPath() + "\" is larger than 1 MB");
		try {
			imageData = Files.readAllBytes(file.toPath());
		} catch (InvalidPathException e) {
			throw new IOException("Invalid path: " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Creates a profile picture from image data as a representation
	 * of a <code>.png</code>, <code>.jpg</code> or <code>.jpeg</code> file.
	 *
	 * @param profilePictureDetailsKey the type of the profile picture.
	 * May be IZS-UploadImage, IZS-LargeImage, IZS-ThumbnailImage
	 * or <code>null</code> (which will translate into IZS-UploadImage).
	 * @param fileName the name of the file of the image. Preferably no path.
	 * This name will be used upon creation of temporary files and files written to disk.
	 * @param imageData the image data.
	 */
	public ProfilePicture(String profilePictureDetailsKey, String fileName, byte imageData[]) {
		typeIndex = indexOfType(profilePictureDetailsKey);
		this.fileName = fileName;
		this.imageData = imageData;
	}

	@Override
	public ProfilePicture clone() {
		try {
			// The copy shares the imageData array; clearing its temporaries keeps
			// deleteTemporaries on one object from removing files the other wrote.
			final ProfilePicture p = (ProfilePicture)super.clone();
			p.temporaryDirectory = null;
			p.temporaryFile = null;
			return p;
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * Gets the type of the profile picture.
	 *
	 * @return the type, for example, IZS-UploadImage, IZS-LargeImage or IZS-ThumbnailImage.
	 */
	public String getType() {
		return typeNames[typeIndex];
	}

	/**
	 * Gets the file name of the file that this profile picture references.
	 *
	 * @return the file name.
	 */
	public String getName() {
		return fileName;
	}

	/**
	 * Gets an <code>InputStream</code> for the image data.
	 *
	 * @return the instance.
	 */
	public ByteArrayInputStream getImageInputStream() {
		return new ByteArrayInputStream(imageData);
	}

	/**
	 * Gets the image data size.
	 *
	 * @return the size.
	 */
	public int getImageDataSize() {
		return imageData.length;
	}

	/**
	 * Gets the image format extension (type) of the image.
	 *
	 * @return "png" or "jpg".
	 */
	public String getImageExtension() {
		// Any name not ending in .png, including .jpeg, reports jpg.
		return fileName.toLowerCase().endsWith(".png") ? "png" : "jpg";
	}

	/**
	 * Deletes any previous temporary file for this object.
	 *
	 * @return <b>true</b> on success.
	 */
	public synchronized boolean deleteTemporaries() {
		if (temporaryFile != null) {
			try {
				Files.deleteIfExists(temporaryFile.toPath());
			} catch (IOException|InvalidPathException e) {
				ILog.WARNING(getClass(), "Failed deleting temporary profile picture file"
						+ " " + temporaryFile.getPath() + ": " + e.getMessage());
			}
			// The reference is dropped even when deletion fails, so that file is not retried.
			temporaryFile = null;
		}

		if (temporaryDirectory != null) {
			try {
				Utilities.deleteDirectoryRecursive(temporaryDirectory, null);
			} catch (IOException e) {
				ILog.WARNING(getClass(), "Failed deleting temporary profile picture directory"
						+ " " + temporaryDirectory + ": " + e.getMessage());
			}
			temporaryDirectory = null;
		}

		return true;
	}

	/**
	 * Writes the image data to a file named after this profile picture.
	 *
	 * @param dir a directory in where to write the file, or <code>null</code>
	 * to put the file in a temporary directory.
	 * @param deleteOnExit when <b>true</b>, the file is written to a new temporary directory
	 * and kept as a temporary that is removed by {@linkplain #deleteTemporaries() deleteTemporaries()};
	 * when <b>false</b>, previous temporaries are deleted first.
	 *
	 * @return the file.
	 *
	 * @throws IOException upon errors.
	 */
	public synchronized File getFile(File dir, boolean deleteOnExit) throws IOException {
		if (!deleteOnExit)
			deleteTemporaries();

		File f;
		// A null dir forces temporary handling, so the file is then tracked and removed by
		// deleteTemporaries.
		if (dir == null || deleteOnExit) {
			deleteOnExit = true;
			temporaryDirectory = Files.createTempDirectory("izProfilePicure");
			f = temporaryDirectory.toFile();
		} else if (dir.isDirectory())
			f = Utilities.getCanonicalFile(dir);
		else
			throw new IOException("'dir' parameter is not a directory");

		final File base = f.getCanonicalFile();
		f = new File(base, fileName);
		final File canonical = f.getCanonicalFile();
		// Rejects names that resolve to the base itself or outside it, e.g. "." or "../x.png".
		if (canonical.equals(base) || !canonical.toPath().startsWith(base.toPath()))
			throw new IOException("Invalid profile picture file name: " + fileName);
		try (FileOutputStream fos = new FileOutputStream(f)) {
			fos.write(imageData);
			fos.close();
		}

		if (deleteOnExit)
			temporaryFile = f;

		return f;
	}

	/**
	 * Gets a temporary copy of the file that this profile picture references.
	 * The temporary file exists until the next time {@linkplain #getFile() getFile()}
	 * method is called, or {@linkplain #deleteTemporaries() deleteTemporaries()} method is called.
	 *
	 * @return the file.
	 *
	 * @throws IOException upon errors.
	 */
	public synchronized File getFile() throws IOException {
		deleteTemporaries();

		final int j = fileName.lastIndexOf('.');
		String name = j < 0 ? fileName : fileName.substring(0, j);
		// A .jpeg source gets a .jpg suffix here.
		final String suffix = "." + getImageExtension();
		// File.createTempFile requires a prefix of at least 3 characters.
		if (name.length() < 3) {
			// e.g. "ab.png" gives "ab---", cut to the prefix "ab-".
			name = name + "---";
			name = name.substring(0, 3);
		}
		temporaryFile = File.createTempFile(name, suffix);
		try (FileOutputStream fos = new FileOutputStream(temporaryFile)) {
			fos.write(imageData);
			fos.close();
		}

		return temporaryFile;
	}

	@Override
	public String toString() {
		return getClass().getName()
				+ "[fileName=" + fileName
				+ ",size=" + imageData.length
				+ ",type=" + typeNames[typeIndex] + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (obj instanceof ProfilePicture) {
			ProfilePicture p = (ProfilePicture)obj;
			// Compares the same three fields that hashCode uses, so equal objects get equal
			// hashes.
			return typeIndex == p.typeIndex
					&& fileName.equals(p.fileName)
					&& Arrays.equals(imageData, p.imageData);
		}

		return false;
	}

	@Override
	public int hashCode() {
		int h = cachedHash;
		// 0 means not yet computed, so a real hash of 0 is recomputed on every call; * binds
		// tighter than ^, so typeIndex is scaled by 11 before the XOR.
		if (h == 0) {
			final CRC32 crc = new CRC32();
			crc.update(imageData);
			cachedHash = fileName.hashCode() ^ typeIndex * 11 ^ (int)crc.getValue();
			h = cachedHash;
		}
		return h;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Removes any temporaries still present when the object is collected.
			deleteTemporaries();
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Failed finalize", t);
		}

		super.finalize();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Field order and widths must match readObject: type byte, name length as short, name
		// bytes, data length as int, data.
		out.writeByte(typeIndex);
		byte[] d = fileName.getBytes(Utilities.UTF8);
		out.writeShort(d.length);
		out.write(d);
		out.writeInt(imageData.length);
		out.write(imageData);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		typeIndex = in.readByte();
		// Rejects negative or out-of-range type bytes before the rest is read.
		if (typeIndex < 0 || typeIndex >= IBasicUserInfoDetailNames.profilePictureDetailsList.size())
			throw new IOException("Invalid type: " + typeIndex);
		// readShort is signed, so names longer than 32,767 UTF-8 bytes do not read back.
		final byte[] d = new byte[in.readShort()];
		in.readFully(d);
		fileName = new String(d, Utilities.UTF8);
		imageData = new byte[in.readInt()];
		in.readFully(imageData);
	}
}
