package com.galvedor.barcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.galvedor.NotFoundException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Class that reads barcodes from input sources.
 * The image formats supported are those readable by {@link ImageIO}.
 */
public class BarcodeReader {

    /**
     * Reads a barcode from a file given its path string.
     * @param path the barcode image file path string.
     * @return a {@link BarcodeData} instance containing the information found in
     *     the barcode.
     * @throws IOException if a general i/o error occurs or the image file is invalid.
     * @throws NotFoundException if the given image does not have a barcode
     *     in it.
     */
    public static BarcodeData readBarcode(String path) throws IOException, NotFoundException {
        return readBarcode(new File(path));
    }

    /**
     * Reads a barcode from an image file.
     * @param file the barcode image file.
     * @return a {@link BarcodeData} instance containing the information found in
     *     the barcode.
     * @throws IOException if a general i/o error occurs or the image file is invalid.
     * @throws NotFoundException if the given image does not have a barcode
     *     in it.
     */
    public static BarcodeData readBarcode(File file) throws IOException, NotFoundException {
        // Try-with-resources closes the file stream even when decoding throws.
        try (FileInputStream fis = new FileInputStream(file)) {
            return readBarcode(fis);
        }
    }

    /**
     * Reads a barcode from an image stream.
     * The stream is not closed.
     * @param in the {@link InputStream} holding the barcode image.
     * @return a {@link BarcodeData} instance containing the information
     *     found in the barcode.
     * @throws IOException if a general i/o error occurs or the image file is invalid.
     * @throws NotFoundException if the given image does not have a barcode
     *     in it.
     */
    public static BarcodeData readBarcode(InputStream in) throws IOException, NotFoundException {
        // ImageIO.read returns null instead of throwing when no installed reader recognises the
        // data. That null is turned into an IOException here.
        BufferedImage img = ImageIO.read(in);

        if (img == null) {
            throw new IOException("Failed reading image");
        }

        return readBarcode(img);
    }

    /**
     * Reads a barcode from a {@link BufferedImage}.
     * @param img the image instance containing the barcode.
     * @return a {@link BarcodeData} instance containing the information
     *     found in the barcode.
     * @throws NotFoundException if the given image does not have a barcode
     *     in it.
     */
    public static BarcodeData readBarcode(BufferedImage img) throws NotFoundException {
        // A fresh hints map and reader on every call, so this method keeps no shared state between
        // calls. TRY_HARDER trades decoding speed for a better chance of finding a barcode.
        HashMap<DecodeHintType,Object> hints = new HashMap<>();
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // The pipeline goes from image luminance, to black-and-white via the hybrid binarizer, to
        // the bitmap the reader scans.
        BinaryBitmap bitmap = 
            new BinaryBitmap(
                    new HybridBinarizer(
                            new BufferedImageLuminanceSource(img)));
        MultiFormatReader reader = new MultiFormatReader();
        Result result;
        try {
            result = reader.decode(bitmap, hints);
        } catch (com.google.zxing.NotFoundException e) {
            // ZXing's own NotFoundException is wrapped, so callers only depend on the project's
            // exception type.
            throw new NotFoundException(e.getMessage(), e);
        }

        // The format, text and timestamp all come straight from the ZXing result.
        return
            new BarcodeData(
                    result.getBarcodeFormat(),
                    result.getText(),
                    result.getTimestamp());
    }

}
