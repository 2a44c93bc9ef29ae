package com.galvedor.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;

import net.sf.image4j.codec.ico.ICODecoder;

/**
 * The image tools: the command-line tool {@link IcoUtilities} that makes a Windows .ico of PNG, BMP and JPEG files,
 * and {@link RoundedCorners} that rounds the corners of an image. Without input files the tool, run in a child JVM,
 * ends with its syntax and exit code 9.
 */
class ImageToolsTest {

	@TempDir
	Path dir;

	private File imageFile(String name, String format, int size, Color color) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		File file = dir.resolve(name).toFile();
		assertTrue(ImageIO.write(image, format, file));
		return file;
	}

	@Test
	void icoToolMakesOneIconImagePerInputFile() throws Exception {
		File png = imageFile("small.png", "png", 16, Color.RED);
		File bmp = imageFile("medium.BMP", "bmp", 32, Color.GREEN);
		File jpeg = imageFile("large.jpg", "jpeg", 48, Color.BLUE);
		File ico = dir.resolve("app.ico").toFile();

		IcoUtilities.main(new String[] { ico.getPath(), png.getPath(), bmp.getPath(), jpeg.getPath() });

		List<BufferedImage> icons = ICODecoder.read(ico);
		assertEquals(3, icons.size());
		assertEquals(List.of(16, 32, 48), icons.stream().map(BufferedImage::getWidth).toList());
		assertEquals(List.of(16, 32, 48), icons.stream().map(BufferedImage::getHeight).toList());
		assertEquals(Color.RED.getRGB(), icons.get(0).getRGB(8, 8));
		assertEquals(Color.GREEN.getRGB(), icons.get(1).getRGB(16, 16));
	}

	@Test
	void icoToolRejectsAnInputWithoutExtensionBeforeWriting() throws Exception {
		File png = imageFile("small.png", "png", 16, Color.RED);
		File noExtension = imageFile("picture", "png", 16, Color.RED);
		File ico = dir.resolve("app.ico").toFile();

		FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> IcoUtilities.createIco(ico, png, noExtension));
		assertTrue(e.getMessage().contains("file extension not found"), e.getMessage());
		assertFalse(ico.exists());
	}

	@Test
	void icoToolWithoutInputFilesShowsItsSyntax() throws Exception {
		File ico = dir.resolve("app.ico").toFile();
		MainRun run = MainRun.run(IcoUtilities.class, ico.getPath());
		String output = run.output();

		assertEquals(9, run.exitCode(), output);
		assertTrue(output.contains("IcoUtilities: syntax: IcoUtilities ico-destination-file ...list-of-input-files..."), output);
		assertFalse(ico.exists());
	}

	@Test
	void roundedCornersMakeTheCornersTransparentAndKeepTheMiddle() throws Exception {
		File input = imageFile("square.png", "png", 40, Color.BLUE);
		File output = dir.resolve("rounded.png").toFile();

		RoundedCorners.round(input, output, "png", 50);

		BufferedImage rounded = ImageIO.read(output);
		assertEquals(40, rounded.getWidth());
		assertEquals(40, rounded.getHeight());
		for (int[] corner : new int[][] { { 0, 0 }, { 39, 0 }, { 0, 39 }, { 39, 39 } }) {
			assertEquals(0, rounded.getRGB(corner[0], corner[1]) >>> 24, "alpha at " + corner[0] + "," + corner[1]);
		}
		assertEquals(Color.BLUE.getRGB(), rounded.getRGB(20, 20));
		assertEquals(Color.BLUE.getRGB(), rounded.getRGB(20, 0));
	}

	@Test
	void roundedCornersKeepSquareCornersAtZeroAndRefuseOver100() throws Exception {
		BufferedImage image = ImageIO.read(imageFile("square.png", "png", 20, Color.BLUE));

		BufferedImage square = RoundedCorners.round(image, 0);
		assertEquals(Color.BLUE.getRGB(), square.getRGB(0, 0));
		assertEquals(Color.BLUE.getRGB(), square.getRGB(19, 19));

		assertThrows(IllegalArgumentException.class, () -> RoundedCorners.round(image, 101));
		assertThrows(IllegalArgumentException.class, () -> RoundedCorners.round(image, -1));
	}
}
