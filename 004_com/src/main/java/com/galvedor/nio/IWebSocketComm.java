package com.galvedor.nio;

import com.galvedor.comm.State;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * A WebSocket communication, client or server side. Events are reported to a {@link WebSocketCommListener}.
 */
public interface IWebSocketComm {

    /**
     * Opens the communication: a client connects, a server side socket starts accepting the connection.
     *
     * @throws IOException if opening failed
     */
    public void open() throws IOException;

    /**
     * @return the current state
     */
    public State getState();

    /**
     * @return true while connecting
     */
    public boolean isConnecting();

    /**
     * @return true if connected and not closing
     */
    public boolean isConnected();

    /**
     * @return true while closing
     */
    public boolean isClosing();

    /**
     * @return true if closed
     */
    public boolean isClosed();

    /**
     * Closes the connection normally.
     */
    public void close();

    /**
     * Closes the connection with a close code and reason.
     *
     * @param code the close code (see {@link com.galvedor.comm.GCloseCodes})
     * @param reason the close reason, may be null
     */
    public void close(int code, String reason);

    /**
     * Closes the connection.
     *
     * @param immediate true to drop the connection at once, false to close it normally, flushing pending output
     * @return true if a close was initiated, false if already closed (implementations may always return false)
     */
    public boolean close(boolean immediate);

    /**
     * @return the domain (host name) of the connection's URL
     */
    public String getDomain();

    /**
     * @return the port of the connection's URL
     */
    public int getPort();

    /**
     * @return true for a secure (TLS) connection
     */
    public boolean isSecure();

    /**
     * @return the IP address of the peer
     */
    public String getRemoteAddr();

    /**
     * @return the host name of the peer
     */
    public String getRemoteHost();

    /**
     * @return the socket address of the peer, or null if not connected
     */
    public SocketAddress getSocketAddress();

    /**
     * Sets the WebSocket sub-protocol to use.
     *
     * @param subProtocol the sub-protocol
     * @throws IllegalStateException if the sub-protocol cannot be set (already negotiated or fixed)
     */
    public void setSubProtocol(String subProtocol) throws IllegalStateException;

    /**
     * @return the negotiated WebSocket sub-protocol, or null if none yet
     */
    public String getSubProtocol();

    /**
     * @return true if binary data frames can be sent, otherwise data is sent as Base64 text
     */
    public boolean areBinaryDataFramesSupported();

    /**
     * @return true if the peer supports compressed data
     */
    public boolean isCompressionSupported();

    /**
     * Sends binary data in a binary frame.
     *
     * @param data the data
     * @throws IOException if not connected or sending failed
     */
    public void send(byte[] data) throws IOException;

    /**
     * Sends text in a text frame.
     *
     * @param text the text
     * @throws IOException if not connected or sending failed
     */
    public void send(String text) throws IOException;

    /**
     * Sends a heart-beat (WebSocket ping); its answer is reported by {@link WebSocketCommListener#onCommHeartBeat(IWebSocketComm, long)}.
     *
     * @return true if sent, false if not connected
     * @throws IOException if sending failed
     */
    public boolean sendHeartBeat() throws IOException;

    /**
     * @return the object attached to this communication, or null
     */
    public Object getAttachment();

    /**
     * Attaches an object to this communication.
     *
     * @param attachment the object, may be null
     */
    public void setAttachment(Object attachment);
}
