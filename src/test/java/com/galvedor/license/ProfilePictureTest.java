package com.galvedor.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Profile pictures: a {@link ProfilePicture} read from a PNG file keeps its type and data through
 * serialization and writes them to a file in a given folder or in a temporary folder that it deletes again; a picture
 * file that is neither PNG nor JPEG is refused.
 */
class ProfilePictureTest {

	@TempDir
	Path dir;

	@Test
	void aPictureIsSerializedAndWrittenToFiles() throws Exception {
		File file = dir.resolve("face.png").toFile();
		assertTrue(ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", file));
		byte[] data = Files.readAllBytes(file.toPath());
		ProfilePicture picture = new ProfilePicture(file, "IZS-LargeImage");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(picture);
		}
		ProfilePicture copy;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			copy = (ProfilePicture) in.readObject();
		}
		assertEquals(picture, copy);
		assertEquals(picture.hashCode(), copy.hashCode());
		assertEquals("IZS-LargeImage", copy.getType());
		assertArrayEquals(data, copy.getImageInputStream().readAllBytes());

		File temporary = copy.getFile(null, true);
		assertEquals("face.png", temporary.getName());
		assertArrayEquals(data, Files.readAllBytes(temporary.toPath()));
		Path written = dir.resolve("written");
		File kept = copy.getFile(Files.createDirectories(written).toFile(), false);
		assertEquals(written.resolve("face.png").toFile().getCanonicalFile(), kept);
		assertArrayEquals(data, Files.readAllBytes(kept.toPath()));
		// writing into a folder deletes the temporary one first
		assertFalse(temporary.getParentFile().exists());
	}

	@Test
	void aGifPictureIsRefused() throws Exception {
		File gif = dir.resolve("face.gif").toFile();
		assertTrue(ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", gif));
		IOException refused = assertThrows(IOException.class, () -> new ProfilePicture(gif));
		assertEquals("File extension for \"" + gif.getPath() + "\" must be either .png, .jpg or .jpeg", refused.getMessage());
	}
}
