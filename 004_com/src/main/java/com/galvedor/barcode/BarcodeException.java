package com.galvedor.barcode;

/**
 * Thrown when a barcode cannot be built: invalid parameters in a barcode parameter string or URN, or a failure of
 * the ZXing encoding.
 */
public class BarcodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public BarcodeException(String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause   the failure that prevented the barcode from being built
     */
    public BarcodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
