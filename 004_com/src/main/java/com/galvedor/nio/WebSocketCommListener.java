package com.galvedor.nio;

/**
 * Listener of the events of an {@link IWebSocketComm}. All callbacks do nothing here: subclasses
 * override the ones they need.
 */
public class WebSocketCommListener {

    /**
     * The communication is accepted or opened, the connection is not established yet.
     *
     * @param comm the communication
     */
    public void onCommOpen(IWebSocketComm comm) {
    }

    /**
     * The connection is established.
     *
     * @param comm the communication
     */
    public void onCommConnected(IWebSocketComm comm) {
    }

    /**
     * Binary data is received.
     *
     * @param comm the communication
     * @param data the buffer holding the data
     * @param offset the offset of the data in the buffer
     * @param length the length of the data
     */
    public void onCommData(IWebSocketComm comm, byte[] data, int offset, int length) {
    }

    /**
     * Text data is received.
     *
     * @param comm the communication
     * @param text the text
     */
    public void onCommData(IWebSocketComm comm, String text) {
    }

    /**
     * The answer to a heart-beat is received.
     *
     * @param comm the communication
     * @param duration the round trip time of the heart-beat
     */
    public void onCommHeartBeat(IWebSocketComm comm, long duration) {
    }

    /**
     * A time-out occurred.
     *
     * @param comm the communication
     * @param readTimeout true for a read time-out, false for a write time-out
     */
    public void onCommTimeout(IWebSocketComm comm, boolean readTimeout) {
    }

    /**
     * A communication error occurred.
     *
     * @param comm the communication
     * @param error the error
     */
    public void onCommError(IWebSocketComm comm, Throwable error) {
    }

    /**
     * The connection is closing.
     *
     * @param comm the communication
     */
    public void onCommClosing(IWebSocketComm comm) {
    }

    /**
     * The connection is closed.
     *
     * @param comm the communication
     * @param closeCode the close code
     * @param closeReason the close reason, may be null
     */
    public void onCommClosed(IWebSocketComm comm, int closeCode, String closeReason) {
    }
}
