package com.galvedor.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Listener of the events of a {@link SocketCommNIO}. The callbacks are made on the worker thread,
 * except when they result from a call of the communication on another thread (open, close, send).
 * All callbacks do nothing here: subclasses override the ones they need.
 */
public class SocketCommListener
{
    /**
     * The socket is opened and connecting.
     *
     * @param comm the communication
     */
    public void onCommOpen( SocketCommNIO comm )
    {
    }

    /**
     * The connection is established (for a secure communication: the TLS handshake is completed).
     *
     * @param comm the communication
     */
    public void onCommConnected( SocketCommNIO comm )
    {
    }

    /**
     * The state of the communication changed, see {@link SocketCommNIO#getState()}.
     *
     * @param comm the communication
     */
    public void onCommState( SocketCommNIO comm )
    {
    }

    /**
     * Data is received.
     *
     * @param comm the communication
     * @param data the data, from its position to its limit; only valid during the call
     */
    public void onCommData( SocketCommNIO comm, ByteBuffer data )
    {
    }

    /**
     * A time-out occurred.
     *
     * @param comm the communication
     * @param readTimeout true for a read time-out, false for a write time-out
     */
    public void onCommTimeout( SocketCommNIO comm, boolean readTimeout )
    {
    }

    /**
     * A communication error occurred; the communication is closed after the call.
     *
     * @param comm the communication
     * @param error the error
     */
    public void onCommError( SocketCommNIO comm, IOException error )
    {
    }

    /**
     * The communication is closed.
     *
     * @param comm the communication
     */
    public void onCommClosed( SocketCommNIO comm )
    {
    }
}
