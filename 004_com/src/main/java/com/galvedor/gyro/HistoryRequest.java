package com.galvedor.gyro;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks a request of a client session to add an entry to the application history at the next
 * change of focus, for example when the user selects another tab.
 */
public class HistoryRequest {
    private final AtomicBoolean requested = new AtomicBoolean();

    /**
     * Requests a history entry to be added at the next change of focus.
     */
    public void requestHistoryEntry() {
        requested.set(true);
    }

    /**
     * Consumes the request.
     *
     * @return <code>true</code> if a history entry was requested since the last call
     */
    public boolean resetHistoryEventRequest() {
        return requested.getAndSet(false);
    }
}
