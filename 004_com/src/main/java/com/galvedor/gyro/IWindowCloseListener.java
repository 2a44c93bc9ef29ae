package com.galvedor.gyro;

/**
 * Listener notified when a window opened on the client (a browser window or an in-app browser) is closed.
 */
@FunctionalInterface
public interface IWindowCloseListener {

    /**
     * Called when the window is closed.
     *
     * @param byNativeUser <code>true</code> if the client platform reported the window closed natively
     *                     (for an in-app browser also when it blocked the page), <code>false</code> otherwise
     */
    void onWindowClosed(boolean byNativeUser);
}
