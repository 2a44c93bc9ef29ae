package com.galvedor.prop;

/**
 * Thrown when a value of the wrong type is set in a property.
 */
public class PropTypeException extends PropException {
    private static final long serialVersionUID = 1L;

    /**
     * @param property the property whose value is set
     * @param message  the description of the type problem
     */
    public PropTypeException(final GProp<?> property, final String message) {
        super(property, message);
    }
}
