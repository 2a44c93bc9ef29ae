package com.galvedor.comm.client;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.comm.TransactionComm;
import com.galvedor.prop.ClientProps;

/**
 * Listener of a Java client connected to an IIZI server ({@link ClientInstance},
 * {@link com.galvedor.jetty.JettyClientWebSocketInstance}): the events of its connection, the transactions the
 * client does not process itself and the binary data blocks the server sends. All the methods have a default:
 * the events are ignored, no transaction is processed and messages are logged as {@link ILog} logs them.
 */
public interface IClientInstanceListener {

    /**
     * Called when the connection is established, after the client root container is created and before the
     * pending property changes are sent to the server.
     *
     * @param comm the connection
     * @param clientRoot the client root container
     */
    default void onCommConnected(TransactionComm comm, ClientProps clientRoot) {
    }

    /**
     * Called after each change of the connection state (connected, closing, closed, error), to update what shows
     * it, e.g. with the client's <code>getState()</code>.
     *
     * @param comm the connection
     */
    default void updateStates(TransactionComm comm) {
    }

    /**
     * Called when a heart-beat reply has been received.
     *
     * @param comm the connection
     * @param duration the round trip time of the heart-beat in nanoseconds
     */
    default void onCommHeartBeat(TransactionComm comm, long duration) {
    }

    /**
     * Called on a time-out of the connection.
     *
     * @param comm the connection
     * @param isReadTimeout true for a read time-out, false for a write time-out
     */
    default void onCommTimeout(TransactionComm comm, boolean isReadTimeout) {
    }

    /**
     * Called on a connection error, before the connection is closed.
     *
     * @param comm the connection
     * @param error the error
     */
    default void onCommError(TransactionComm comm, Throwable error) {
    }

    /**
     * Called when the connection starts closing.
     *
     * @param comm the connection
     */
    default void onCommClosing(TransactionComm comm) {
    }

    /**
     * Called when the connection has been closed.
     *
     * @param comm the connection
     * @param closeCode the close code, 1000 or less than 1 for a normal close
     * @param closeReason the close reason, or null
     */
    default void onCommClosed(TransactionComm comm, int closeCode, String closeReason) {
    }

    /**
     * Called when the server has sent a binary data block (transaction code 11).
     *
     * @param type the type of the data
     * @param name the file name or other description of the data
     * @param data the data
     */
    default void onBinaryData(int type, String name, byte[] data) {
    }

    /**
     * Processes an inbound transaction whose code the client does not know.
     *
     * @param code the transaction code, already read
     * @param trans the transaction, positioned after the code; all its data should be read
     * @return true if processed, false if the code is unknown (the client then logs an error)
     */
    default boolean processTransaction(int code, ReadTransaction trans) {
        return false;
    }

    /**
     * Tells whether the client logs a message of a level.
     *
     * @param level the level: {@link ILog#SEVERE} (1), {@link ILog#WARNING} (2) or {@link ILog#INFO} (3)
     * @return true to log the message; by default when {@link ILog} logs the level
     */
    default boolean shouldLog(int level) {
        return ILog.isLogged(level);
    }
}
