package com.galvedor.gyro;

/**
 * Toast messages: short messages shown for a while on the client, then hidden automatically.
 * The nested enumerations describe where and how a toast appears.
 */
public interface IToaster {

    /**
     * Where the toast is shown on the screen.
     */
    public enum Position {
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT;
    }

    /**
     * The direction the toast moves in when it appears.
     */
    public enum Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT;
    }

    /**
     * The kind of message, deciding the look of the toast.
     */
    public enum Type {
        /**
         * An information message.
         */
        MESSAGE,
        /**
         * A warning.
         */
        WARNING,
        /**
         * An error.
         */
        ERROR,
        /**
         * A fatal error.
         */
        FATAL;
    }
}
