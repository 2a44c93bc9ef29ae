package com.galvedor.gyro;

import com.galvedor.text.KString;

/**
 * Shows message boxes: a modal message with an icon, a title and buttons; the reply listener gets the index of the
 * button pressed.
 */
public interface IMessageBox {

    /**
     * The icon of a message box; the client shows the icon of its character.
     */
    public enum Icon {
        /** No icon. */
        NONE(' '),
        /** An information. */
        INFORMATION('i'),
        /** A question. */
        QUESTION('?'),
        /** A warning. */
        WARNING('!'),
        /** An error. */
        ERROR('x');

        private final char iconChar;

        Icon(char iconChar) {
            this.iconChar = iconChar;
        }

        /**
         * @return the character identifying the icon on the client
         */
        public char getChar() {
            return iconChar;
        }
    }

    /**
     * Shows a message box.
     *
     * @param reply   the listener of the reply, or <code>null</code>
     * @param icon    the icon, not <code>null</code>
     * @param title   the title, or <code>null</code>
     * @param message the message, not <code>null</code>
     * @param buttons the button texts
     */
    void messageBox(IMessageBoxReply reply, Icon icon, KString title, KString message, KString... buttons);
}
