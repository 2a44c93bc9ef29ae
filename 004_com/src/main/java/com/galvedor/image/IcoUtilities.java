package com.galvedor.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.coobird.thumbnailator.Thumbnails;
import net.sf.image4j.codec.bmp.BMPDecoder;
import net.sf.image4j.codec.ico.ICOEncoder;

/**
 * Utilities for creating ICO icon files.
 *
 */
public class IcoUtilities {

	/**
	 * Creates an ICO icon file from source files provided in BMP or alternate image formats.
	 *
	 * @param icoFile
	 *          destination ICO file
	 * @param inputFiles
	 *          input files in BMP or other image formats
	 *
	 * @throws IOException
	 *           when failing to create the ICO file
	 */
	public static void createIco(final File icoFile, final File... inputFiles) throws IOException {
		// All inputs are decoded before the destination is opened, so a bad input leaves an
		// existing ICO file untouched.
		final var images = new ArrayList<BufferedImage>();

		// Load images from all files as BufferedImage instances
		for (final var f : inputFiles) {
			final var fileName = f.getName();
			final int lastDot = fileName.lastIndexOf('.');

			// A name without a dot is rejected before anything is read.
			if (lastDot < 0)
				throw new FileNotFoundException(f.getAbsolutePath() + ": file extension not found");

			// Files other than BMP are loaded through Thumbnailator at scale 1.0, which keeps
			// their original size.
			if (fileName.substring(lastDot + 1).equalsIgnoreCase("bmp"))
				images.add(BMPDecoder.read(f));
			else
				images.add(Thumbnails.of(f).scale(1.0).asBufferedImage());
		}

		// Write the ICO file
		try (final var out = new FileOutputStream(icoFile)) {
			ICOEncoder.write(images, out);
		}
	}

	/**
	 * Command line utility for producing '.ico' files from a set of image files. The first argument
	 * is the destination file followed by more file names for the source file names that are
	 * individually incorporated in the ICO icon.
	 *
	 * @param args
	 *          ICO destination file and list of files to process
	 */
	public static void main(final String[] args) {
		if (args.length < 2) {
			System.err.println("IcoUtilities: syntax: IcoUtilities ico-destination-file ...list-of-input-files...");
			System.err.println("where the input files can be in JPEG/JPG, BMP or PNG formats.");
			System.err.println("The ico-destination-file is overwritten if present.");
			System.exit(9);
		}

		// Destination file
		final File icoDestination = new File(args[0]);

		// Input files
		final var inputFiles = new File[args.length - 1];
		// Fills from the last argument down and keeps the order: for "a.ico x.png y.bmp", slot 1
		// gets y.bmp and slot 0 gets x.png.
		for (int arg = args.length; --arg > 0;)
			inputFiles[arg - 1] = new File(args[arg]);

		// Creation failures are only printed and main then returns normally, unlike the syntax
		// error, which exits with status 9.
		try {
			createIco(icoDestination, inputFiles);
		} catch (final Throwable e) {
			System.err.println("Failed creating ICO file " + icoDestination.getAbsolutePath());
			e.printStackTrace(System.err);
		}
	}
}
