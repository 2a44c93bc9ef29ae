package com.galvedor.gyro.history;

/**
 * Callback notified when a backward or forward operation of the application history has completed.
 */
@FunctionalInterface
public interface IAppHistoryOperationCompleted {

    /**
     * Called when the operation has completed.
     *
     * @param exception the exception that made the operation fail, <code>null</code> on success
     */
    void operationCompleted(Throwable exception);
}
