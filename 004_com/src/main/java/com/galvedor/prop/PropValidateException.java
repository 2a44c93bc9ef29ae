package com.galvedor.prop;

/**
 * Thrown when a value of a property fails its validation.
 */
public class PropValidateException extends PropException {
    private static final long serialVersionUID = 1L;

    /**
     * @param property the property whose value is validated
     * @param message  the description of the validation failure
     */
    public PropValidateException(final GProp<?> property, final String message) {
        super(property, message);
    }
}
