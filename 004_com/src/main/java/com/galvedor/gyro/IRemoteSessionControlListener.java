package com.galvedor.gyro;

/**
 * Listener of the framework notified of events of the remote client that concern the whole session.
 */
public interface IRemoteSessionControlListener {

    /**
     * Called when the browser window of the remote client has been closed.
     */
    void onRemoteBrowserWindowClosed();
}
