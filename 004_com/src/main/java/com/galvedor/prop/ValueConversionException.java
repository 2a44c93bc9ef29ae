package com.galvedor.prop;

import com.galvedor.prop.vs.VSField;

/**
 * Thrown when the value of a VirtualSpace field cannot be converted to or from the requested type.
 */
public class ValueConversionException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The field whose value failed conversion */
    private final transient VSField field;

    /**
     * @param field   the field whose value failed conversion
     * @param message the description of the failure
     */
    public ValueConversionException(final VSField field, final String message) {
        super(message);
        this.field = field;
    }

    /**
     * @param field   the field whose value failed conversion
     * @param message the description of the failure
     * @param cause   the cause of the failure
     */
    public ValueConversionException(final VSField field, final String message, final Throwable cause) {
        super(message, cause);
        this.field = field;
    }

    /**
     * @return the field whose value failed conversion
     */
    public VSField getField() {
        return field;
    }
}
