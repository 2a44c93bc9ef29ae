package com.galvedor.gyro;

/**
 * Listener notified of the reply to a message box.
 */
@FunctionalInterface
public interface IMessageBoxReply {

    /**
     * Called when the message box is closed.
     *
     * @param buttonIndex the index of the button the user pressed, or a negative value if the message box
     *                    was closed without a button (<code>-2</code> when the client session was disposed)
     */
    void onMessageBoxReply(int buttonIndex);
}
