package com.galvedor.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Input image file is saved to a different output image file while setting the corners round.
 *
 */
public class RoundedCorners {

	/**
	 * Reads the provided image and writes out the round-corners version.
	 *
	 * @param inputFile
	 *          input image file
	 * @param outputFile
	 *          output image file
	 * @param imageFormat
	 *          image format
	 * @param roundPercent
	 *          percentage from 0 (perfectly rectangular) to 100 (maximal rounding, to have an elliptic
	 *          outer edge)
	 *
	 * @throws IOException
	 *           when failing to read the input file or saving the output file
	 */
	public static void round(final File inputFile, final File outputFile, final String imageFormat, final int roundPercent)
			throws IOException {
		final var image = ImageIO.read(inputFile);
		if (image == null)
			throw new IOException("No readable image in " + inputFile);
		final var result = round(image, roundPercent);

		// The output file is opened, and so emptied, before the writer lookup, so an unsupported
		// format still leaves it truncated.
		try (var out = new FileOutputStream(outputFile)) {
			if (!ImageIO.write(result, imageFormat, out))
				throw new IOException("No image writer for format " + imageFormat);
		}
	}

	/**
	 * Returns the round-corners version of the provided image.
	 *
	 * @param image
	 *          input image
	 * @param roundPercent
	 *          percentage from 0 (perfectly rectangular) to 100 (maximal rounding, to have an elliptic
	 *          outer edge)
	 *
	 * @return new image with rounded corners
	 */
	public static BufferedImage round(final BufferedImage image, final int roundPercent) {
		// Both ends are allowed: 0 gives square corners and 100 gives the widest rounding.
		if (roundPercent < 0 || roundPercent > 100)
			throw new IllegalArgumentException("radiusPercent must be 0-100: " + roundPercent);

		int w = image.getWidth();
		int h = image.getHeight();
		// The arc size scales with the longer side: a 200x100 image at 50% gives arcs 100 wide and
		// 100 high. Arcs larger than the image are limited to its size, which gives an ellipse at
		// 100%.
		int r = Math.max(w, h) * roundPercent / 100;

		// ARGB is needed so the area outside the rounded shape can stay transparent.
		BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = output.createGraphics();

		// Fake soft-clipping by first drawing the desired clip shape
		// in fully opaque white with antialiasing enabled...
		g2.setComposite(AlphaComposite.Src);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.WHITE);
		g2.fill(new RoundRectangle2D.Float(0, 0, w, h, r, r));

		// ... then compositing the image on top,
		// using the white shape from above as alpha source
		g2.setComposite(AlphaComposite.SrcAtop);
		// The image is drawn at its origin without scaling, so it covers the white shape pixel for
		// pixel.
		g2.drawImage(image, 0, 0, null);

		g2.dispose();

		return output;
	}
}
