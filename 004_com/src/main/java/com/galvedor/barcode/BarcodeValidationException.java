package com.galvedor.barcode;

/**
 * Thrown by a validating {@link BarcodeBuilder} when the barcode text or an encoding parameter is not valid for
 * the barcode type.
 */
public class BarcodeValidationException extends BarcodeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public BarcodeValidationException(String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause   the failure that made the validation fail
     */
    public BarcodeValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
