package com.galvedor.prop;

/**
 * Exception thrown by an operation on a property, e.g. an invalid value, a duplicate name or a read-only tree.
 * It keeps the property at fault. It is unchecked, but the property methods declare it.
 */
public class PropException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** The property at fault, may be null */
    private final transient GProp<?> property;

    /**
     * @param property the property at fault, may be <code>null</code>
     * @param message  the description of the problem
     */
    public PropException(final GProp<?> property, final String message) {
        super(message);
        this.property = property;
    }

    /**
     * @param property the property at fault, may be <code>null</code>
     * @param message  the description of the problem
     * @param cause    the cause of the problem
     */
    public PropException(final GProp<?> property, final String message, final Throwable cause) {
        super(message, cause);
        this.property = property;
    }

    /**
     * @return the property at fault, <code>null</code> if unknown
     */
    public GProp<?> getProperty() {
        return property;
    }

    @Override
    public String getMessage() {
        final String message = super.getMessage();
        return property == null ? message : message + " [" + GProp.toString(property) + "]";
    }
}
