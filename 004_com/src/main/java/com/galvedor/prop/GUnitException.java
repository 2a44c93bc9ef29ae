package com.galvedor.prop;

/**
 * Thrown when a unit value ({@code GUnit}) cannot be parsed or evaluated.
 */
public class GUnitException extends Exception {

    private static final long serialVersionUID = -3404452312278126921L;

    /**
     * Constructs the exception.
     *
     * @param message The description of the problem.
     */
    public GUnitException(String message) {
        super(message);
    }

    /**
     * Constructs the exception.
     *
     * @param message The description of the problem.
     * @param cause The cause of the problem.
     */
    public GUnitException(String message, Throwable cause) {
        super(message, cause);
    }
}
