package com.galvedor.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Images: a {@link CachedImage} loaded from a file, with or without a copy of its data, and the
 * {@link ImageType} of its extension and media type, as the server looks up the type of an asset by its extension and
 * the extension of a download by its media type; a missing image file is refused.
 */
class CachedImageTest {

	@TempDir
	Path dir;

	@Test
	void anImageIsLoadedWithACopyOfItsDataAndTyped() throws Exception {
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 2, Color.ORANGE.getRGB());
		File file = Files.createDirectories(dir.resolve("sub")).resolve("../Photo.PNG").toFile();
		assertTrue(ImageIO.write(image, "png", file));
		byte[] bytes = Files.readAllBytes(file.toPath());

		CachedImage kept = new CachedImage(file, true);
		assertEquals(dir.resolve("Photo.PNG").toFile().getCanonicalPath(), kept.getFileName());
		assertEquals(Color.ORANGE.getRGB(), kept.getBufferedImage().getRGB(1, 2));
		assertArrayEquals(bytes, kept.getData());
		kept.getData()[0] = 0;
		assertArrayEquals(bytes, kept.getData(), "a copy each time");

		CachedImage light = new CachedImage(file, false);
		assertNull(light.getData());
		assertEquals(3, light.getBufferedImage().getHeight());

		ImageType type = ImageType.fromExtension(light.getFileExtension());
		assertSame(ImageType.PNG, type);
		assertSame(type, ImageType.fromMediaType(type.mediaType));
		assertSame(ImageType.JPEG, ImageType.fromExtension(".JFIF"));
		assertEquals("jpg", ImageType.fromMediaType("image/jpeg").firstExtension);
		assertSame(ImageType.ALL_IMAGES, ImageType.fromMediaType("image/*"));
		assertNull(ImageType.fromExtension("txt"));
		assertNull(ImageType.fromExtension(""));
	}

	@Test
	void aMissingImageFileIsRefused() {
		File missing = dir.resolve("missing.png").toFile();
		FileNotFoundException refused = assertThrows(FileNotFoundException.class, () -> new CachedImage(missing, true));
		assertTrue(refused.getMessage().startsWith("Image file not found: "), refused.getMessage());
	}
}
