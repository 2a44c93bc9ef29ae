package com.galvedor.barcode;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galvedor.Utilities;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.urn.URN;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.xml.sax.SAXException;

/**
 * Barcode URN class.
 */
public class BarcodeURN extends URN implements Serializable, Cloneable {

    /**
     * Fixed so that serialized forms stay compatible across builds of this class.
     */
    private static final long serialVersionUID = -6062188386104445146L;

    /**
     * Creates a new Barcode URN with the given data.
     * Shorthand for {@link BarcodeType#createBarcodeURN(String, int, int)}.
     * @param format the {@link BarcodeType} of the barcode URN to create.
     * @param text the barcode text.
     * @param width the desired width of the barcode in the URN.
     * @param height the desired height of the barcode in the URN.
     * @return a newly created {@link BarcodeURN} instance.
     * @throws BarcodeException if the barcode cannot be properly built.
     * @see BarcodeType#createBarcodeURN(String, int, int)
     */
    public static BarcodeURN from(BarcodeType format, String text, int width, int height) throws BarcodeException {
        // Delegates to the type, so a null format throws before anything is built.
        return format.createBarcodeURN(text, width, height);
    }


    /**
     * Creates a new Barcode URN with the given data.
     * Shorthand for {@link BarcodeType#createBarcodeURN(String, int, int, ErrorCorrectionLevel)}.
     * @param format the {@link BarcodeType} of the barcode URN to create.
     * @param text the barcode text.
     * @param width the desired width of the barcode in the URN.
     * @param height the desired height of the barcode in the URN.
     * @param errorCorrectionLevel the error correction level of the barcode as a {@link ErrorCorrectionLevel}
     *     instance.
     * @return a newly created {@link BarcodeURN} instance.
     * @throws BarcodeException if the barcode cannot be properly built.
     * @see BarcodeType#createBarcodeURN(String, int, int, ErrorCorrectionLevel)
     */
    public static BarcodeURN from(
        BarcodeType format,
        String text,
        int width,
        int height,
        ErrorCorrectionLevel errorCorrectionLevel) throws BarcodeException {
        return format.createBarcodeURN(text, width, height, errorCorrectionLevel);
    }


    // The image builder
    private final BarcodeBuilder builder;

    // The SVG barcode image String to cache the result
    private String svg;

    // The data URI to cache the result
    private String url;

    // To cache the image target access
    private SVGInfo svgInfo;

    /**
     * Package-private; instances come from the builder and from BarcodeURNFactory. The builder
     * defines this URN's barcode, equality and parameter string.
     */
    BarcodeURN(String urnString, BarcodeBuilder builder) {
        super(urnString);
        this.builder = builder;
    }


    /**
     * Creates and returns a {@link BarcodeBuilder} for this barcode. The new builder
     * is a clone of the builder of this URN.
     * @return a {@link BarcodeBuilder} for this barcode.
     */
    public BarcodeBuilder createBuilder() {
        // Returns a clone, so changes made through the returned builder cannot alter this URN or
        // its cached SVG and data URI.
        return builder.clone();
    }


    /**
     * Creates and returns a {@link String} representing an SVG image.
     * The image is built on first call of the method and cached.
     * @return a {@link String} representing an SVG image.
     * @see BarcodeBuilder#asSVG()
     */
    public String getSVG() {
        // The SVG is built at most once. The local copy avoids a second field read, and the
        // re-check under the lock prevents building it twice.
        String sv = svg;

        if (sv == null) {
            synchronized(this) {
                if ((sv = this.svg) == null) {
                    try {
                        sv = builder.asSVG();
                    } catch (BarcodeException e) {
                        // BarcodeException becomes an unchecked InternalError, so getSVG declares
                        // no checked exception.
                        throw new InternalError("Shouldn't be", e);
                    }

                    svg = sv;
                }
            }
        }

        return sv;
    }


    @Override
    public String getURL() throws IOException {
        String u = url;

        if (u == null) {
            synchronized(this) {
                if ((u = url) == null) {
                    // The data URI is base64 of the SVG bytes, prefixed by
                    // "data:image/svg+xml;base64,". getSVG locks the same monitor, which Java
                    // allows because monitors are reentrant.
                    url =
                        u =
                        "data:image/svg+xml;base64," +
                            Utilities.encodeBase64(getSVG().getBytes(StandardCharsets.US_ASCII));
                }
            }
        }

        return u;
    }


    @Override
    public boolean isImageTargetSupported() {
        return true;
    }


    @Override
    public IImageTarget getImageTarget() {
        SVGInfo sv = svgInfo;

        if (sv == null) {
            synchronized(this) {
                if ((sv = svgInfo) == null) {
                    try {
                        // The SVG is parsed once and the resulting SVGInfo is shared by every
                        // image definition returned below.
                        svgInfo = sv = SVGInfo.fromString(getSVG());
                    } catch (IOException | SAXException e) {
                        throw new InternalError("Shouldn't be", e);
                    }
                }
            }
        }

        // A new image definition is made on each call, while only the parsed SVGInfo is cached.
        // Its name reads, for example, "Barcode QR_CODE hello".
        return
            new RuntimeImageDefinition(
                "Barcode " + builder.barcodeType + " " + builder.text,
                new ClientImageData(sv));
    }


    @Override
    public String getParamString() {
        return builder.getParamsString();
    }


    /**
     * Returns a hash code for this barcode URN instance.
     * @return a hash code for this barcode URN instance.
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // Depends only on the builder, not on the URN string or the cached values, to match
        // equals.
        return builder.hashCode();
    }


    /**
     * Indicates whether this barcode URN instance is equal to another,
     * by comparing their barcode builders.
     * @param obj the object to compare for equality with this barcode URN instance.
     * @return true if this object is equal to the obj argument; false otherwise.
     * @see #hashCode()
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance is never equal to a BarcodeURN.
        if (getClass() != obj.getClass()) {
            return false;
        }

        BarcodeURN other = (BarcodeURN)obj;
        // Two URNs with different strings but equal builders count as equal.
        return builder.equals(other.builder);
    }

}
