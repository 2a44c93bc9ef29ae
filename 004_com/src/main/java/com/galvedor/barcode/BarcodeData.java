package com.galvedor.barcode;

import com.google.zxing.BarcodeFormat;
import com.galvedor.Utilities;

/**
 * Holds data extracted from a barcode.
 */
public class BarcodeData {

    private final BarcodeFormat format;
    private final BarcodeType type;
    private final String text;
    private final long timeStamp;


    /**
     * Package-private, so instances come only from this package, such as BarcodeReader. The type
     * is derived from the format rather than passed in, so the two always agree.
     */
    BarcodeData(BarcodeFormat format, String text, long timeStamp) {
        super();
        this.format = format;
        this.text = text;
        this.timeStamp = timeStamp;
        // Null when no BarcodeType constant maps to this format; getType, asURN and createBuilder
        // all depend on this.
        this.type = BarcodeType.from(format);
    }

    /**
     * Returns the text extracted from the barcode.
     * @return the text extracted from the barcode.
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the barcode type from the underlying {@link BarcodeType}, or {@code null} if
     * its format is unknown.
     * @return the barcode type from the underlying {@link BarcodeType}, or {@code null} if
     *     its format is unknown.
     */
    public BarcodeType getType() {
        return type;
    }

    /**
     * Creates a {@link BarcodeURN} that represents this barcode when properly encoded.
     * This method is a shortcut for {@code asURN(0, 0)}.
     * @return a {@link BarcodeURN} that represents this barcode properly encoded, or
     *     {@code null} if the barcode type is unknown.
     * @throws BarcodeException if the barcode cannot be built.
     */
    public BarcodeURN asURN() throws BarcodeException {
        // Passes zero for both sizes, which the range checks in asURN(int, int) accept.
        return asURN(0, 0);
    }

    /**
     * Creates a {@link BarcodeURN} that represents this barcode when properly encoded.
     * @param width the desired width of the barcode in the URN.
     * @param height the desired height of the barcode in the URN.
     * @return a {@link BarcodeURN} that represents this barcode properly encoded, or
     *     {@code null} if the barcode type is unknown.
     * @throws BarcodeException if the barcode cannot be built.
     */
    public BarcodeURN asURN(int width, int height) throws BarcodeException {
        // An unknown type returns null before the sizes are checked, so negative sizes are only
        // rejected when a URN can actually be built.
        if (type != null) {
            if (width < 0) {
                throw new IllegalArgumentException("width cannot be negative: " + width);
            }

            if (height < 0) {
                throw new IllegalArgumentException("height cannot be negative: " + height);
            }

            return type.createBarcodeURN(text, width, height);
        }

        return null;
    }

    /**
     * Creates a new {@link BarcodeBuilder} for this barcode.
     * The barcode type and text are copied.
     * @return a {@link BarcodeBuilder} for this barcode, or {@code null} if the barcode type is unknown.
     */
    public BarcodeBuilder createBuilder() {
        // Only the type and text carry over; size and error correction keep the builder's
        // defaults.
        return  type != null ? type.createBuilder().text(text) : null;
    }

    /**
     * Returns the name of this barcode format as a {@link String} from the underlying
     * zxing format, whether it has a valid type associated or not.
     * @return the name of this barcode format as a {@link String} from the underlying
     *     zxing format.
     * @see #getZxingFormat() #getType()
     */
    public String getFormatString() {
        return format.toString();
    }

    /**
     * Returns the {@link BarcodeFormat} from the underlying ZXing library of this barcode.
     * @return the {@link BarcodeFormat} from the underlying ZXing library of this barcode.
     * @see #getFormatString() #getType()
     */
    public BarcodeFormat getZxingFormat() {
        return format;
    }

    /**
     * Returns the timeStamp a result was found.
     * @return the timeStamp a result was found.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Returns a hash code for this <code>BarcodeData</code> instance.
     * @return a hash code for this <code>BarcodeData</code> instance.
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals. The type is left out because it follows from the
        // format. Format and text must not be null.
        int hash = format.hashCode();
        hash = hash * 31 + text.hashCode();
        hash = hash * 31 + Long.hashCode(timeStamp);
        return hash;
    }

    /**
     * Checks if this <code>BarcodeData</code> instance is equal to another one.
     * @param obj the <code>BarcodeData</code> instance to compare for equality with this one.
     * @return {@code true} if this <code>BarcodeData</code> instance is equal to {@code obj},
     *     {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        BarcodeData other = (BarcodeData) obj;
        // Formats are enum constants, so comparing by identity is enough.
        return
            format == other.format &&
            timeStamp == other.timeStamp &&
            text.equals(other.text);
    }

    /**
     * Returns a {@link String} representation of this <code>BarcodeData</code> instance.
     * @return a {@link String} representation of this <code>BarcodeData</code> instance.
     */
    @Override
    public String toString() {
        // The timestamp is shown through Utilities.formatDate, not as the raw millisecond value.
        return
            getClass().getName() +
            "[" +
            "format=" + format +
            ",type=" + type +
            ",text=" + text +
            ",timeStamp=" + Utilities.formatDate(timeStamp) +
            "]";
    }

}
