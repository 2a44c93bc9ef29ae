package com.galvedor.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Locale;

/**
 * Enumeration with all the supported types of barcodes.
 * <p>
 * Each enumeration value is associated with its ZXing {@link BarcodeFormat}, tells whether
 * the barcode is two-dimensional and creates the matching ZXing {@link Writer}.
 * @see Writer
 */
public enum BarcodeType {
   
    /**
     * Aztec 2D barcode format.
     */
    AZTEC(BarcodeFormat.AZTEC, true) {

        // Each constant overrides _createWriter with its own ZXing writer. The second constructor
        // argument marks the two-dimensional symbologies.
        @Override
        protected Writer _createWriter() {
            return new AztecWriter();
        }
    
    },


    /**
     * CODABAR 1D format.
     */
    CODABAR(BarcodeFormat.CODABAR, false) {

        @Override
        protected Writer _createWriter() {
            return new CodaBarWriter();
        }
    
    },


    /**
     * Code 39, is a 1D barcode symbology that can encode 43 different characters and extended set with ASCII values.
     */
    CODE_39(BarcodeFormat.CODE_39, false) {

        @Override
        protected Writer _createWriter() {
            return new Code39Writer();
        }
    
    },


    /**
     * Code 93, is a 1D barcode symbology.
     * Like {@linkplain #CODE_39 Code 39}, it is a variable length, discrete character set symbology.
     */
    CODE_93(BarcodeFormat.CODE_93, false) {

        @Override
        protected Writer _createWriter() {
            return new Code93Writer();
        }
    
    },


    /**
     * Code 128 is a high-density barcode.
     * It is used in measurement applications, healthcare, logistics, etc.
     */
    CODE_128(BarcodeFormat.CODE_128, false) {

        @Override
        protected Writer _createWriter() {
            return new Code128Writer();
        }
    
    },


    /**
     * This is a symbology used to encode large amounts of data in 2D format.
     */
    DATA_MATRIX(BarcodeFormat.DATA_MATRIX, true) {

        @Override
        protected Writer _createWriter() {
            return new DataMatrixWriter();
        }
    
    },


    /**
     * EAN-8 is a shortened form of the EAN 13 barcode,
     * used where the printing area is limited, e.g. on packages, etc... It is 8 digits instead of 13.
     */
    EAN_8(BarcodeFormat.EAN_8, false) {

        @Override
        protected Writer _createWriter() {
            return new EAN8Writer();
        }
    
    },


    /**
     * Same symbology as {@linkplain #EAN_8 EAN-8}, with 13 digits instead of 8.
     */
    EAN_13(BarcodeFormat.EAN_13, false) {

        @Override
        protected Writer _createWriter() {
            return new EAN13Writer();
        }
    
    },


    /**
     * Also known as (Interleaved Two of Five) is a high-density self-checking barcode symbology used extensively
     * in distribution and warehouse logistics. It is numeric only.
     */
    ITF(BarcodeFormat.ITF, false) {

        @Override
        protected Writer _createWriter() {
            return new ITFWriter();
        }
    
    },


    /**
     * PDF 417 is a stacked linear barcode symbology in 2D format.
     */
    PDF_417(BarcodeFormat.PDF_417, true) {

        @Override
        protected Writer _createWriter() {
            return new PDF417Writer();
        }
    
    },


    /**
     * QR Code 2D barcode format.
     */
    QR_CODE(BarcodeFormat.QR_CODE, true) {

        @Override
        protected Writer _createWriter() {
            return new QRCodeWriter();
        }
    
    },


    /**
     * UPC-A is a numeric-only linear barcode symbology.
     */
    UPC_A(BarcodeFormat.UPC_A, false) {

        @Override
        protected Writer _createWriter() {
            return new UPCAWriter();
        }
    
    },


    /**
     * UPC-E is a fixed-length, zero-suppressed UPC Symbol. It is used on small packages where space is limited.
     * It is a smaller version of {@linkplain #UPC_A UPC-A} when it can use zero suppression,
     * otherwise encoding is the same as {@linkplain #UPC_A UPC-A}.
     */
    UPC_E(BarcodeFormat.UPC_E, false) {

        @Override
        protected Writer _createWriter() {
            return new UPCEWriter();
        }
    
    }

    /**
     * Ends the constant list. Since _createWriter is abstract, any new constant needs a body that
     * overrides it.
     */
    ;


    /**
     * Maps {@link BarcodeFormat} instances to {@link BarcodeType} instances.
     */
    private static final HashMap<BarcodeFormat, BarcodeType> formatMap;
    /**
     * Maps lower case enum names to {@link BarcodeType} instances.
     */
    private static final HashMap<String, BarcodeType> lowerCaseMap;

    static {
        // Enum constants are constructed before this block runs, so values() is complete here.
        // Constructors must not use these maps.
        BarcodeType[] types = BarcodeType.values();
        formatMap = new HashMap<>(types.length);
        lowerCaseMap = new HashMap<>(types.length);

        for (BarcodeType t : types) {
            // Each format maps to one type. If two constants shared a format, the later one would
            // replace the earlier.
            formatMap.put(t.format, t);
            // Keys are the lowercase names. For example, QR_CODE is stored as "qr_code".
            lowerCaseMap.put(t.lowerCase, t);
        }
    }


    // The associated barcode format
    public final BarcodeFormat format;

    // The enum name converted to lowercase
    public final String lowerCase;

    // Says if barcode is 2 dimension
    public final boolean isTwoDimensional;

    // Holds the barcode writer
    private Writer writer;

    private BarcodeType(BarcodeFormat format, boolean isTwoDimensional) {
        this.format = format;
        this.isTwoDimensional = isTwoDimensional;
        // Locale.ENGLISH keeps the lowercase name independent of the default locale. This name is
        // the key used by from(String) and is the type name in barcode URNs.
        this.lowerCase = name().toLowerCase(Locale.ENGLISH);
    }


    /**
     * Returns the {@link BarcodeType} instance associated with the lower case name
     * of the enum value.
     * @param lowerCase the lower case identifier of the {@link BarcodeType}.
     * @return the {@link BarcodeType} instance associated with the lower case name
     *     of the enum value, or {@code null} if it is not found.
     */
    public static BarcodeType from(String lowerCase) {
        // Matching is exact. "QR_CODE" or "Qr_code" return null; only "qr_code" matches. A null
        // name also returns null.
        return lowerCaseMap.get(lowerCase);
    }


    /**
     * Returns the {@link BarcodeType} instance associated with the specified {@link BarcodeFormat}.
     * @param format the {@link BarcodeFormat} associated with {@link BarcodeType} to return.
     * @return the {@link BarcodeType} instance associated with the specified {@link BarcodeFormat},
     *     or {@code null} if it is not found.
     */
    public static BarcodeType from(BarcodeFormat format) {
        // A format with no constant, or a null format, returns null.
        return formatMap.get(format);
    }


    /**
     * Calls the constructor of the {@link Writer} class associated with the enum value.
     * @return the new {@link Writer}.
     */
    protected abstract Writer _createWriter();


    /**
     * Returns a {@link Writer} instance associated with the current enum instance.
     * The writer instance is stored to be used by later calls. The same writer instance is returned
     * by every call to this method.
     * @return a {@link Writer} instance associated with the enum instance.
     */
    public Writer getWriter() {
        // Reads the field once into a local. The second check inside the lock stops two threads
        // from both creating a writer. Each constant ends up holding one writer, shared by every
        // later call.
        Writer w = writer;

        if (w == null) {
            synchronized (this) {
                if ((w = writer) == null) {
                    writer = w = _createWriter();
                }
            }
        }

        return w;
    }


    /**
     * Creates a new {@link BarcodeBuilder} for this barcode type.
     * @return a new {@link BarcodeBuilder} for this barcode type.
     */
    public BarcodeBuilder createBuilder() {
        return new BarcodeBuilder(this);
    }


    /**
     * Shortcut method to get a XML string representing an SVG barcode image of the specified size.
     * @param text the barcode text.
     * @param width the desired width.
     * @param height the desired height.
     * @return a XML string representing an SVG barcode image.
     * @throws BarcodeException if the barcode cannot be built.
     * @see #getSVG(String, int, int, ErrorCorrectionLevel)
     * @see #createBuilder()
     */
    public String getSVG(String text, int width, int height) throws BarcodeException {
        // Each call creates a new builder, so calls do not share size or text.
        return
            createBuilder()
            .text(text)
            .size(width, height)
            .asSVG();
    }


    /**
     * Returns a XML string representing an SVG barcode image of the specified size with the specified
     * error correction level.
     * @param text the barcode text.
     * @param width the desired width.
     * @param height the desired height.
     * @param errorCorrectionLevel the error correction level of the barcode.
     * @return a XML string representing an SVG barcode image.
     * @throws BarcodeException if the barcode cannot be built.
     * @see #getSVG(String, int, int)
     * @see #createBuilder()
     */
    public String getSVG(String text, int width, int height, ErrorCorrectionLevel errorCorrectionLevel)
        throws BarcodeException {
        // Same as the three-argument form, except that the error correction level is also set.
        return
            createBuilder()
            .text(text)
            .size(width, height)
            .errorCorrection(errorCorrectionLevel)
            .asSVG();
    }


    /**
     * Validates a barcode text by trying to encode it with the writer of this barcode type.
     * @param barcodeText the barcode text to validate.
     * @return {@code null} if the barcode text is valid, a {@link String} containing
     *     the validation error message otherwise.
     */
    public String validate(String barcodeText) {
        // Null text is answered with TEXT_IS_NULL_ERROR before any encoding is attempted.
        if (barcodeText == null) {
            return TEXT_IS_NULL_ERROR;
        }

        try {
            // Encodes at zero width and height only to check the content; the encoded result is
            // thrown away. Both WriterException and IllegalArgumentException count as invalid
            // text, and their message becomes the result.
            getWriter().encode(barcodeText, format, 0, 0);
            return null;
        } catch(WriterException | IllegalArgumentException e) {
            return e.getMessage();
        }
    }


    /**
    * Indicates whether a barcode text is valid.
    * @param barcodeText the barcode text to validate.
    * @return {@code true} if the barcode text is valid, {@code false} otherwise.
    * @see #validate(String)
    */
    public boolean isValid(String barcodeText) {
        // Valid exactly when validate returns null.
        return validate(barcodeText) == null;
    }


    /**
     * Creates a new {@link BarcodeURN} instance for the given barcode.
     * @param text the barcode text.
     * @param width the desired width of the barcode in the URN.
     * @param height the desired height of the barcode in the URN.
     * @return the newly created {@link BarcodeURN} instance.
     * @throws BarcodeException if the barcode cannot be properly built.
     * @see #createBarcodeURN(String, int, int, ErrorCorrectionLevel)
     * @see #createBuilder()
     */
    public BarcodeURN createBarcodeURN(String text, int width, int height) throws BarcodeException {
        return
            createBuilder()
            .text(text)
            .size(width, height)
            .asURN();
    }


    /**
     * Creates a new {@link BarcodeURN} instance for the given barcode.
     * @param text the barcode text.
     * @param width the desired width of the barcode in the URN.
     * @param height the desired height of the barcode in the URN.
     * @param errorCorrectionLevel the error correction level of the barcode as a {@link ErrorCorrectionLevel}
     *     instance.
     * @return the newly created {@link BarcodeURN} instance.
     * @throws BarcodeException if the barcode cannot be properly built.
     * @see #createBarcodeURN(String, int, int)
     * @see #createBuilder()
     */
    public BarcodeURN createBarcodeURN(
        String text,
        int width,
        int height,
        ErrorCorrectionLevel errorCorrectionLevel)
        throws BarcodeException {
        // Differs from the three-argument form only by setting the error correction level.
        return
            createBuilder()
            .text(text)
            .size(width, height)
            .errorCorrection(errorCorrectionLevel)
            .asURN();
    }


    /**
     * The message validate returns for null text, so callers can compare against it.
     */
    public static final String TEXT_IS_NULL_ERROR = "Barcode text is null";

}
