/*
 * Adapts one Jetty WebSocket session to IWebSocketComm. Jetty calls the Session.Listener
 * callbacks, which store the session and forward data, close, error and heartbeat results to the
 * WebSocketCommListener. The send, heartbeat and close methods issue asynchronous writes on the
 * session, and each write's failure callback routes back into onWebSocketError. Lifecycle state is
 * held in the opened, closing and closed flags plus the session field, and getState derives a
 * State from them. The listener is used without a null check, so setListener must run before Jetty
 * delivers the open callback.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.State;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.eclipse.jetty.util.NanoTime;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * WebSocket {@link com.galvedor.nio.IWebSocketComm} implementation running on the embedded Jetty web socket layer.
 *
 */
public class InternalWebSocket implements IWebSocketComm, Session.Listener, Session.Listener.AutoDemanding {
    /**
     * Read once when the class loads; it gates most of the diagnostic logging below.
     */
    private final static boolean debug = "true".equals(System.getProperty("iizi.InternalWebSocket-debug"));

    /**
     * Applied to the session in onWebSocketOpen.
     */
    private final static Duration idleTimeout = Duration.ofSeconds(60);

    private WebSocketCommListener listener;
    private final String subProtocol;
    private boolean compressionSupported;
    private Session session;
    /**
     * opened is set by open(), closing by the graceful close path, and closed once no further
     * traffic is accepted. Most changes to closed happen under the object lock.
     */
    private boolean closed, closing, opened;

    private final String remoteAddr;
    private final String remoteHost;
    private final String domain;
    private final int port;
    private final boolean secure;

    private Object attachment;

    /**
     * The session is not known at construction; Jetty supplies it later through onWebSocketOpen.
     */
    InternalWebSocket(final String subProtocol,
                      final String remoteAddr, final String remoteHost, final String domain, final int port, final boolean secure) {
        this.subProtocol = subProtocol;
        this.remoteAddr = remoteAddr;
        this.remoteHost = remoteHost;
        this.domain = domain;
        this.port = port;
        this.secure = secure;
    }

    @Override
    public void open() throws IOException {
        opened = true;
    }

    /**
     * Checks run from most final to least final: closed beats closing, and both beat the session's
     * own state. For example, with no session yet but open() already called, the result is
     * CONNECTING.
     */
    @Override
    public State getState() {
        if (closed) {
            return State.CLOSED;
        }
        if (closing) {
            return State.CLOSING;
        }
        Session s = session;
        if (s == null) {
            return opened ? State.CONNECTING : State.UNINITIALIZED;
        }
        // A session that exists but is no longer open reports CONNECTED rather than OPEN.
        return s.isOpen() ? State.OPEN : State.CONNECTED;
    }

    /*
     *********
     * Getters ,Setters
     *********/

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    public void setListener(final WebSocketCommListener listener) {
        this.listener = listener;
    }

    /*
     *********
     * WebSocket listening implementation methods
     *********/
    public void onWebSocketOpen(final Session session) {
        // closed can already be true here, because close() before a session arrives marks it
        // closed directly.
        if (closed) {
            throw new InternalError("WebSocket already closed upon onWebSocketOpen call");
        }
        synchronized (this) {
            assert this.session == null : "Session alread set";
            this.session = session;
        }

        final String proto = getSubProtocol();

        // Compression is enabled only when the sub-protocol given at construction is exactly
        // "iizic".
        compressionSupported = proto.equals("iizic");

        session.setIdleTimeout(idleTimeout);
        if (debug) {
            ILog.INFO(getClass(), "onWebSocketOpen @" + Utilities.formatCurrentDate() + " --> ProtocolVersion = " + session.getProtocolVersion() + ", SubProtocol = " + proto + ", IdleTimeout = " + session.getIdleTimeout() + ", MaxBinaryMessageSize = " + session.getMaxBinaryMessageSize() + ", MaxFrameSize = " + session.getMaxFrameSize() + ", MaxOutgoingFrames = " + session.getMaxOutgoingFrames() + ", MaxTextMessageSize = " + session.getMaxTextMessageSize() + ", OutputBufferSize = " + session.getOutputBufferSize() + ", InputBufferSize = " + session.getInputBufferSize() + ", isAutoFragment = " + session.isAutoFragment() + ", RemoteSocketAddress = " + session.getRemoteSocketAddress() + ", LocalSocketAddress = " + session.getLocalSocketAddress() + ", isIIZICompressionProtocolSupported = " + compressionSupported);
        }

        // The listener is notified after the session is stored, so it can send from within
        // onCommConnected.
        listener.onCommConnected(this);
    }

    @Override
    public void onWebSocketBinary(final ByteBuffer payload, final Callback callback) {
        // The frame is copied into an array before the listener sees it. Any Throwable, including
        // one thrown by the listener, fails Jetty's callback. Frames arriving after close are
        // dropped, yet their callback still succeeds.
        final byte[] data;
        try {
            assert session != null : "Session not set";
            data = Utilities.asByteArray(payload);
            final int length = data.length;
            if (!closed) {
                if (debug) {
                    ILog.INFO(getClass(), "onWebSocketBinary @" + Utilities.formatCurrentDate() + " --> DataSize = " + length);
                }
                listener.onCommData(this, data, 0, length);
            } else {
                if (debug) {
                    ILog.WARNING(getClass(), "onWebSocketBinary @" + Utilities.formatCurrentDate() + " --> DataSize = " + length + " --> Ignored because WebSocket is closed");
                }
            }
        } catch (final Throwable t) {
            callback.fail(t);
            return;
        }

        callback.succeed();
    }

    /**
     * Text frames have no callback. Unlike binary frames, text that arrives after close is logged
     * as a warning even when debug is off.
     */
    @Override
    public void onWebSocketText(final String text) {
        assert session != null : "Session not set";
        if (!closed) {
            if (debug) {
                ILog.INFO(getClass(), "onWebSocketText @" + Utilities.formatCurrentDate() + " --> TextLength = " + text.length());
            }
            listener.onCommData(this, text);
        } else {
            ILog.WARNING(getClass(), "onWebSocketText @" + Utilities.formatCurrentDate() + " --> TextLength = " + text.length() + " --> Ignored because WebSocket is closed");
        }
    }

    @Override
    public void onWebSocketClose(final int statusCode, final String reason) {
        if (debug) {
            ILog.INFO(getClass(), "onWebSocketClose @" + Utilities.formatCurrentDate() + " --> Code = " + statusCode + ", Reason = " + reason);
        }
        assert session != null : "Session not set";
        // The check and set under the lock make sure this method reports onCommClosed at most
        // once. After close(true) has set closed, no onCommClosed is reported.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        listener.onCommClosed(this, statusCode, reason);
    }

    @Override
    public void onWebSocketError(final Throwable cause) {
        if (debug) {
            ILog.INFO(getClass(), "onWebSocketError @" + Utilities.formatCurrentDate() + " --> Error = " + cause, cause);
        }
        // If the socket is still open, the listener hears about the error and a graceful close()
        // follows. If it is already closed, the connection is simply disconnected.
        final boolean alreadyClosed;
        synchronized (this) {
            alreadyClosed = closed;
        }
        if (!alreadyClosed) {
            listener.onCommError(this, cause);
            close();
            return;
        }
        // already closed: only drop the underlying connection
        final Session s = session;
        if (s != null) {
            s.disconnect();
        }
    }

    @Override
    public void onWebSocketPing(final ByteBuffer payload) {
        // The size is read before the buffer is handed to sendPong, which echoes the ping payload
        // back unchanged.
        final int paySize = payload.remaining();

        final Session sess = session;
        if (sess == null) {
            ILog.WARNING(getClass(), "onWebSocketFrame: PING message length = " + paySize + ": cannot send PONG, session is (closed) null");
            return;
        }
        if (closing) {
            ILog.WARNING(getClass(), "onWebSocketFrame: PING message length = " + paySize + ": cannot send PONG, session is closing");
            return;
        }
        if (closed) {
            ILog.WARNING(getClass(), "onWebSocketFrame: PING message length = " + paySize + ": cannot send PONG, session is closed");
            return;
        }
        if (debug) {
            ILog.INFO(getClass(), "onWebSocketPing @" + Utilities.formatCurrentDate() + " --> ASYNC");
        }

        // A failed PONG write is treated like any socket error.
        final Callback result = Callback.from(() -> {
            if (debug) {
                ILog.INFO(getClass(), "onWebSocketPing @" + Utilities.formatCurrentDate() + " <-- COMPLETED ASYNC");
            }
        }, (reason) -> {
            ILog.SEVERE(getClass(), "Failed websocket send PONG frame", reason);
            InternalWebSocket.this.onWebSocketError(reason);
        });

        sess.sendPong(payload, result);
    }

    @Override
    public void onWebSocketPong(final ByteBuffer payload) {
        final int paySize = payload.remaining();
        // Accepts 1 to 31 bytes, which covers the hex nanoTime text sent by sendHeartBeat (at most
        // 16 digits). For example, if 250,000,000 ns have passed since the ping, the heartbeat
        // reported is 250 ms.
        if (paySize > 0 && paySize < 32) { // expected ping data length
            final byte[] data = new byte[paySize];
            payload.get(data);
            try {
                final long timeHeartBeat = NanoTime.since(Long.parseLong(new String(data, StandardCharsets.ISO_8859_1),
                                                                         16)) / 1_000_000;
                if (debug) {
                    ILog.INFO(getClass(), "onWebSocketFrame @" + Utilities.formatCurrentDate() + " --> PONG, HeartBeatTime = " + timeHeartBeat + " ms");
                }
                listener.onCommHeartBeat(this, timeHeartBeat);
                return;
            } catch (final NumberFormatException ignore) { // then ignore and log warning
            }
        }

        // Pongs with an empty, oversized or non-hex payload get no listener call and are logged
        // only in debug mode.
        if (debug) {
            ILog.WARNING(getClass(), "onWebSocketFrame @" + Utilities.formatCurrentDate() + " --> PONG frame received with invalid data: length = " + paySize);
        }
    }

    /*
    *********
    * Close Methods
    *********/

    @Override
    public synchronized boolean isConnecting() {
        // True only while no session has arrived and no close has started.
        return session == null && !closed && !closing;
    }

    @Override
    public synchronized boolean isConnected() {
        final Session s = session;
        return s != null && !closed && !closing && s.isOpen();
    }

    @Override
    public synchronized boolean isClosing() {
        return closing;
    }

    @Override
    public synchronized boolean isClosed() {
        final Session s = session;
        // Also true when a session exists but Jetty reports it as no longer open, even if closed
        // is still false.
        return closed || s != null && !s.isOpen();
    }

    @Override
    public void close() {
        // Status 0 selects Jetty's plain session close with no status or reason.
        close(0, null);
    }

    @Override
    public void close(final int closeStatus, String reason) {
        if (debug) {
            ILog.INFO(getClass(), "close @" + Utilities.formatCurrentDate() + " --> Reason = " + reason + ", Thread = " + Thread.currentThread());
        }
        final Session s = session;
        synchronized (this) {
            if (closed) {
                return;
            }
            if (s == null) {
                closed = true;
                return;
            }
            if (closing) {
                return;
            }
            closing = true;
        }

        listener.onCommClosing(this);
        try {
            if (closeStatus == 0) {
                s.close();
            } else {
                if (reason == null) {
                    reason = "Close";
                } else {
                    final int len = reason.length();
                    if (len > 120) {
                        ILog.WARNING(getClass(), "close(" + closeStatus + ",reason=" + reason + "): Close msg len = " + len + ", long message truncated to 120 characters");
                        reason = reason.substring(0,
                                                  120);
                    }
                }
                final String closeMsg = reason;
                final Callback result = Callback.from(() -> {
                }, (t) -> {
                    if (WSHelper.isDisconnectException(t)) {
                        ILog.WARNING(getClass(), "Failed websocket send CLOSE, reason = " + closeMsg + ": " + t);
                    } else {
                        ILog.SEVERE(getClass(), "Failed websocket send CLOSE, reason = " + closeMsg + ": " + t);
                    }
                    InternalWebSocket.this.onWebSocketError(t);
                });

                s.close(closeStatus, reason, result);
            }
        } catch (final Exception ex) {
            // If the session throws while closing, the socket is marked closed and the connection
            // is dropped outright.
            closed = true;
            ILog.SEVERE(getClass(), "Failed session close, disconnecting", ex);
            s.disconnect();
        }
    }

    /*
    *********
    * Network Methods
    *********/

    @Override
    public boolean close(final boolean trueMeansRight) {
        if (debug) {
            ILog.INFO(getClass(), "close @" + Utilities.formatCurrentDate() + " --> RightNow = " + trueMeansRight);
        }
        synchronized (this) {
            if (closed) {
                return false;
            }
            if (trueMeansRight) {
                closed = true;
            }
        }
        if (!trueMeansRight) {
            close();
            return true;
        }
        final Session s = session;
        if (s != null) {
            s.close();
            s.disconnect();
        }
        return true;
    }

    @Override
    public void setSubProtocol(final String name) throws IllegalStateException {
        // The sub-protocol is fixed by the constructor, so this setter always throws.
        throw new IllegalStateException("Already set!");
    }

    @Override
    public String getSubProtocol() {
        return subProtocol;
    }

    @Override
    public boolean areBinaryDataFramesSupported() {
        return true;
    }

    /**
     * Throws IOException when no session has arrived, and EOFException when one exists but
     * isConnected is false. Write failures reported later go to onWebSocketError. If Jetty throws
     * IllegalStateException at once, the socket is closed immediately and EOFException is thrown
     * with that cause; if it was already closing or closed, the exception is dropped and the call
     * returns normally.
     */
    @Override
    public void send(final byte[] payload) throws IOException {
        final Session s = this.session;
        if (s == null) {
            throw new IOException("Not connected");
        }
        if (debug) {
            ILog.INFO(getClass(), "send BINARY @" + Utilities.formatCurrentDate() + " --> DataSize = " + payload.length + " --> ASYNC BEGIN");
        }
        if (isConnected()) {
            try {
                final Callback result = Callback.from(() -> {
                    if (debug) {
                        ILog.INFO(getClass(), "send BINARY @" + Utilities.formatCurrentDate() + " --> DataSize = " + payload.length + " --> ASYNC SUCESSS");
                    }
                }, t -> {
                    if (WSHelper.isDisconnectException(t)) {
                        ILog.WARNING(getClass(), "Failed websocket send Binary data, size = " + payload.length + ": " + t);
                    } else {
                        ILog.SEVERE(getClass(), "Failed websocket send Binary data, size = " + payload.length, t);
                    }
                    InternalWebSocket.this.onWebSocketError(t);
                });
                s.sendBinary(ByteBuffer.wrap(payload),
                             result);
            } catch (final IllegalStateException ex) {
                if (!closed && !closing) {
                    close(true);
                    final EOFException eof = new EOFException("Send failure: " + ex.getMessage());
                    eof.initCause(ex);
                    throw eof;
                }
            }
        } else {
            throw new EOFException("Session is closed");
        }
    }

    /**
     * Follows the same rules as the binary send, except that the EOFException thrown on an
     * immediate IllegalStateException carries no cause.
     */
    @Override
    public void send(final String payload) throws IOException {
        final Session s = this.session;
        if (s == null) {
            throw new IOException("Not connected");
        }
        if (debug) {
            ILog.INFO(getClass(), "send TEXT @" + Utilities.formatCurrentDate() + " --> Text length = " + payload.length() + " --> ASYNC BEGIN");
        }
        if (isConnected()) {
            try {
                final Callback result = Callback.from(() -> {
                    if (debug) {
                        ILog.INFO(getClass(), "send TEXT @" + Utilities.formatCurrentDate() + " --> Text length = " + payload.length() + " --> ASYNC SUCCESS");
                    }
                }, t -> {
                    if (WSHelper.isDisconnectException(t)) {
                        ILog.WARNING(getClass(), "Failed websocket send Text data, size = " + payload.length() + ": " + t);
                    } else {
                        ILog.SEVERE(getClass(), "Failed websocket send Text data, size = " + payload.length(), t);
                    }
                    InternalWebSocket.this.onWebSocketError(t);
                });
                s.sendText(payload,
                           result);
            } catch (final IllegalStateException ex) {
                if (!closed && !closing) {
                    close(true);
                    throw new EOFException("Send failure: " + ex.getMessage());
                }
            }
        } else {
            throw new EOFException("Session is closed");
        }
    }

    /**
     * One callback shared by every ping. Its success message is logged whether or not debug is on,
     * and a failure is treated as a socket error.
     */
    private final Callback heartBeatCallback = Callback.from(() -> {
        ILog.INFO(getClass(), "sendHeartBeat @" + Utilities.formatCurrentDate() + " --> ASYNC SUCCESS");
    }, t -> {
        if (WSHelper.isDisconnectException(t)) {
            ILog.WARNING(getClass(), "Failed websocket send Heartbeat PING: " + t);
        } else {
            ILog.SEVERE(getClass(), "Failed websocket send Heartbeat PING", t);
        }
        InternalWebSocket.this.onWebSocketError(t);
    });

    /**
     * Returns false without sending when there is no session or isConnected is false. The ping
     * payload is System.nanoTime as hex ISO-8859-1 text; a nanoTime of 4660, for example, is sent
     * as "1234". onWebSocketPong parses that text back to measure the round trip.
     */
    @Override
    public boolean sendHeartBeat() throws IOException {
        final Session s = this.session;
        if (s == null) {
            return false;
        }
        if (isConnected()) {
            if (debug) {
                ILog.INFO(getClass(), "sendHeartBeat @" + Utilities.formatCurrentDate() + " --> ASYNC BEGIN");
            }
            /* send ping */
            try {
                s.sendPing(ByteBuffer.wrap(Long.toHexString(System.nanoTime()).getBytes(StandardCharsets.ISO_8859_1)),
                           heartBeatCallback);
                return true;
            } catch (final IllegalStateException ex) {
                throw new IOException("Send failure", ex);
            }
        }
        return false;
    }

    @Override
    public String getRemoteAddr() {
        return remoteAddr;
    }

    @Override
    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     * Returns null until Jetty has supplied the session.
     */
    @Override
    public SocketAddress getSocketAddress() {
        final Session s = this.session;
        return s != null ? s.getRemoteSocketAddress() : null;
    }

    @Override
    public Object getAttachment() {
        return attachment;
    }

    @Override
    public void setAttachment(final Object obj) {
        this.attachment = obj;
    }

    @Override
    public boolean isCompressionSupported() {
        // Stays false until onWebSocketOpen sees the "iizic" sub-protocol.
        return this.compressionSupported;
    }
}
