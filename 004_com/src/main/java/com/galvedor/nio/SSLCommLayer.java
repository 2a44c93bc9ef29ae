package com.galvedor.nio;

import com.galvedor.comm.State;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * TLS layer of a {@link SocketCommNIO}: drives an {@link SSLEngine} over the communication's
 * non-blocking channel. It performs the handshake (the communication is in state
 * {@link State#SECURING} meanwhile and becomes {@link State#CONNECTED} when it completes), wraps
 * the queued outgoing data of the communication, unwraps the incoming data and hands it to the
 * communication's listener, and performs the TLS closure (close_notify) when the communication is
 * closed gracefully.
 * <p>
 * All channel I/O is done on the worker thread in {@link #process(SelectionKey)}; the methods called
 * from other threads ({@link #beginClose()}, {@link #dispose()}) only flag the work and wake up the
 * worker.
 */
public class SSLCommLayer
{
    private static final ByteBuffer EMPTY = ByteBuffer.allocate( 0 );

    private final SSLEngine engine;

    private final SocketCommNIO comm;

    /** Encrypted data read from the channel, in fill mode. */
    private ByteBuffer netIn;

    /** Encrypted data to write to the channel, in drain mode. */
    private ByteBuffer netOut;

    /** Decrypted data for the listener, in fill mode. */
    private ByteBuffer appIn;

    private boolean handshakeDone;

    /** The peer sent its close_notify. */
    private boolean peerClosed;

    /** The outbound side of the engine has been closed. */
    private boolean outboundClosed;

    /** The communication asked for the TLS closure. */
    private volatile boolean closeRequested;

    private volatile boolean disposed;

    /**
     * Creates the TLS layer of a communication that connects to a server: the engine is put in client
     * mode and the handshake starts when the connection is established ({@link #onConnected()}).
     *
     * @param engine the engine, created for the server's host and port
     * @param comm the communication
     */
    public SSLCommLayer( SSLEngine engine, SocketCommNIO comm )
    {
        this.engine = engine;
        this.comm = comm;
        engine.setUseClientMode( true );
        allocateBuffers();
    }

    /**
     * Creates the TLS layer of a communication whose connection is established and starts the
     * handshake at once. The engine is used in the mode it is configured for.
     *
     * @param engine the engine
     * @param comm the communication
     * @param initialData data already read from the channel that belongs to the handshake (for
     *        example a ClientHello read before the communication was known to be secure), or null
     * @throws IOException if the handshake cannot be started
     */
    public SSLCommLayer( SSLEngine engine, SocketCommNIO comm, ByteBuffer initialData )
        throws IOException
    {
        this.engine = engine;
        this.comm = comm;
        allocateBuffers();
        if ( initialData != null && initialData.hasRemaining() ) {
            if ( initialData.remaining() > this.netIn.remaining() )
                this.netIn = enlarge( this.netIn, this.netIn.position() + initialData.remaining() );
            this.netIn.put( initialData );
        }
        comm.connected = true;
        startHandshake();
        // let the worker drive the handshake: the channel is writable, so the key is selected
        requestWrite( comm.key );
    }

    private void allocateBuffers()
    {
        int packetSize = this.engine.getSession().getPacketBufferSize();
        int appSize = this.engine.getSession().getApplicationBufferSize();
        this.netIn = ByteBuffer.allocate( packetSize );
        this.netOut = ByteBuffer.allocate( packetSize );
        this.netOut.flip();
        this.appIn = ByteBuffer.allocate( appSize );
    }

    /** Copies a buffer in fill mode into a larger one. */
    private static ByteBuffer enlarge( ByteBuffer buf, int capacity )
    {
        ByteBuffer larger = ByteBuffer.allocate( Math.max( capacity, buf.capacity() ) );
        buf.flip();
        larger.put( buf );
        return larger;
    }

    private void startHandshake()
        throws IOException
    {
        this.comm.setState( State.SECURING );
        try {
            this.engine.beginHandshake();
        } catch ( IllegalStateException exc ) {
            // the engine's client/server mode is not set
            throw new SSLException( "TLS handshake cannot start: " + exc.getMessage(), exc );
        }
        this.comm.logDebug( "ssl->handshake started (client mode = " + this.engine.getUseClientMode() + ")" );
    }

    private static void requestWrite( SelectionKey key )
    {
        if ( key != null ) {
            try {
                key.interestOps( key.interestOps() | SelectionKey.OP_WRITE );
                key.selector().wakeup();
            } catch ( CancelledKeyException ignore ) {
            }
        }
    }

    /**
     * Called when the connection to the server is established: starts the handshake.
     *
     * @throws IOException if the handshake fails
     */
    public void onConnected()
        throws IOException
    {
        this.comm.connected = true;
        startHandshake();
        SelectionKey key = this.comm.key;
        try {
            pump();
        } catch ( SSLException exc ) {
            sendAlertQuietly();
            throw exc;
        }
        if ( !this.disposed && key != null && key.isValid() )
            updateInterestOps( key );
    }

    /**
     * Processes the ready operations of the communication's selection key: reads and unwraps
     * incoming data, continues the handshake, wraps and writes queued outgoing data, and
     * continues the closure.
     *
     * @param key the selection key
     * @throws IOException on a channel or TLS error, or when the peer closed the connection
     */
    public void process( SelectionKey key )
        throws IOException
    {
        if ( this.disposed )
            return;
        try {
            pump();
            while ( !this.disposed && key.isValid() && key.isReadable() ) {
                int read = this.comm.readChannel( this.netIn );
                if ( read < 0 ) {
                    onEndOfStream();
                    return;
                }
                if ( read == 0 )
                    break;
                pump();
            }
        } catch ( SSLException exc ) {
            this.comm.logDebug( "ssl->error: " + exc );
            sendAlertQuietly();
            throw exc;
        }
        if ( !this.disposed && key.isValid() )
            updateInterestOps( key );
    }

    /**
     * Runs the engine until it can make no more progress without channel I/O.
     */
    private void pump()
        throws IOException
    {
        boolean progress = true;
        while ( progress && !this.disposed ) {
            progress = false;
            flush();
            switch ( this.engine.getHandshakeStatus() ) {
                case NEED_TASK:
                    Runnable task;
                    while ( ( task = this.engine.getDelegatedTask() ) != null )
                        task.run();
                    progress = true;
                    break;
                case NEED_WRAP:
                    if ( !this.netOut.hasRemaining() )
                        progress = wrap( EMPTY );
                    break;
                case NEED_UNWRAP:
                case NEED_UNWRAP_AGAIN:
                    progress = unwrap();
                    break;
                default:
                    if ( !this.handshakeDone && !this.engine.isInboundDone() && !this.engine.isOutboundDone() ) {
                        markHandshakeDone();
                        progress = true;
                        break;
                    }
                    if ( this.netIn.position() > 0 && !this.engine.isInboundDone() )
                        progress = unwrap();
                    if ( !this.disposed && this.handshakeDone && !this.netOut.hasRemaining() && !this.outboundClosed )
                        progress |= wrapQueuedData();
                    break;
            }
            if ( !progress && !this.disposed )
                progress = continueClosing();
        }
        if ( !this.disposed )
            flush();
    }

    private void markHandshakeDone()
    {
        this.handshakeDone = true;
        this.comm.logDebug( "ssl->handshake completed: " + this.engine.getSession().getProtocol()
            + " " + this.engine.getSession().getCipherSuite() );
        this.comm.markConnected();
    }

    /** Writes the pending encrypted data, as far as the channel takes it. */
    private void flush()
        throws IOException
    {
        while ( this.netOut.hasRemaining() ) {
            if ( this.comm.writeChannel( this.netOut ) <= 0 )
                break;
        }
    }

    /**
     * Wraps data (or the handshake or closure messages) into the empty output buffer.
     *
     * @return true if progress was made
     */
    private boolean wrap( ByteBuffer src )
        throws IOException
    {
        this.netOut.clear();
        SSLEngineResult result;
        try {
            result = this.engine.wrap( src, this.netOut );
        } finally {
            this.netOut.flip();
        }
        if ( this.comm.debug )
            this.comm.logDebug( "ssl->wrap: " + result.getStatus() + ", " + result.getHandshakeStatus()
                + ", consumed = " + result.bytesConsumed() + ", produced = " + result.bytesProduced() );
        switch ( result.getStatus() ) {
            case OK:
                checkHandshakeFinished( result );
                return ( result.bytesConsumed() > 0 || result.bytesProduced() > 0
                    || result.getHandshakeStatus() != HandshakeStatus.NEED_WRAP );
            case BUFFER_OVERFLOW:
                this.netOut = ByteBuffer.allocate( Math.max( this.engine.getSession().getPacketBufferSize(),
                    this.netOut.capacity() * 2 ) );
                this.netOut.flip();
                return true;
            case CLOSED:
                return ( result.bytesProduced() > 0 );
            default:
                throw new SSLException( "Unexpected TLS wrap result: " + result );
        }
    }

    /**
     * Wraps the first buffer of the communication's send queue, removing it when it is completely
     * wrapped.
     *
     * @return true if data was wrapped
     */
    private boolean wrapQueuedData()
        throws IOException
    {
        ByteBuffer buf;
        synchronized ( this.comm ) {
            if ( this.comm.sendQueue.isEmpty() )
                return false;
            buf = this.comm.sendQueue.get( 0 );
        }
        this.comm.logBuffer( "ssl->send", buf );
        boolean progress = wrap( buf );
        if ( !buf.hasRemaining() ) {
            synchronized ( this.comm ) {
                this.comm.sendQueue.remove( 0 );
            }
            progress = true;
        }
        return progress;
    }

    /**
     * Unwraps the data read from the channel and hands the decrypted data to the listener.
     *
     * @return true if progress was made
     */
    private boolean unwrap()
        throws IOException
    {
        this.netIn.flip();
        SSLEngineResult result;
        try {
            result = this.engine.unwrap( this.netIn, this.appIn );
        } finally {
            this.netIn.compact();
        }
        if ( this.comm.debug )
            this.comm.logDebug( "ssl->unwrap: " + result.getStatus() + ", " + result.getHandshakeStatus()
                + ", consumed = " + result.bytesConsumed() + ", produced = " + result.bytesProduced() );
        checkHandshakeFinished( result );
        deliver();
        switch ( result.getStatus() ) {
            case OK:
                return ( result.bytesConsumed() > 0 || result.bytesProduced() > 0
                    || result.getHandshakeStatus() == HandshakeStatus.FINISHED );
            case BUFFER_UNDERFLOW: {
                // more data must be read; make room for a whole record
                int packetSize = this.engine.getSession().getPacketBufferSize();
                if ( this.netIn.capacity() < packetSize )
                    this.netIn = enlarge( this.netIn, packetSize );
                return false;
            }
            case BUFFER_OVERFLOW:
                this.appIn = ByteBuffer.allocate( Math.max( this.engine.getSession().getApplicationBufferSize(),
                    this.appIn.capacity() * 2 ) );
                return true;
            case CLOSED: {
                boolean first = !this.peerClosed;
                this.peerClosed = true;
                if ( first )
                    this.comm.logDebug( "ssl->close_notify received" );
                return ( first || result.bytesConsumed() > 0 );
            }
            default:
                throw new SSLException( "Unexpected TLS unwrap result: " + result );
        }
    }

    private void checkHandshakeFinished( SSLEngineResult result )
    {
        if ( !this.handshakeDone && result.getHandshakeStatus() == HandshakeStatus.FINISHED )
            markHandshakeDone();
    }

    /** Hands the decrypted data to the listener. */
    private void deliver()
    {
        this.appIn.flip();
        try {
            if ( this.appIn.hasRemaining() && !this.comm.closed ) {
                this.comm.logBuffer( "ssl->read", this.appIn );
                this.comm.socketCommListener.onCommData( this.comm, this.appIn );
            }
        } finally {
            this.appIn.clear();
        }
    }

    /**
     * Continues the closure when nothing else is to be done: starts it once the send queue of a
     * closing communication is written, sends the close_notify, and closes the communication when it
     * is written.
     *
     * @return true if progress was made
     * @throws EOFException when the closure was started by the peer
     */
    private boolean continueClosing()
        throws IOException
    {
        if ( this.netOut.hasRemaining() )
            return false;
        if ( this.closeRequested || this.peerClosed ) {
            if ( !this.outboundClosed ) {
                this.outboundClosed = true;
                this.comm.logDebug( "ssl->closeOutbound" );
                this.engine.closeOutbound();
                return true;
            }
            if ( !this.engine.isOutboundDone() )
                return false;
            // our close_notify is written
            if ( this.closeRequested ) {
                this.comm.logDebug( "ssl->closed" );
                this.comm.close( true );
                return false;
            }
            throw new EOFException( "Connection closed by peer" );
        }
        if ( this.handshakeDone && this.comm.getState() == State.CLOSING ) {
            boolean empty;
            synchronized ( this.comm ) {
                empty = this.comm.sendQueue.isEmpty();
            }
            if ( empty ) {
                // all data is written: the communication now asks for the closure (beginClose)
                this.comm.close( false );
                return this.closeRequested;
            }
        }
        return false;
    }

    /** The channel reached its end. */
    private void onEndOfStream()
        throws IOException
    {
        this.comm.logDebug( "ssl->read->EOF" );
        if ( this.closeRequested ) {
            this.comm.close( true );
            return;
        }
        throw new EOFException( "Connection closed by peer" );
    }

    /** Tries to send the alert the engine produces after a TLS error. */
    private void sendAlertQuietly()
    {
        try {
            if ( !this.disposed && !this.netOut.hasRemaining()
                && this.engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP ) {
                wrap( EMPTY );
                flush();
            }
        } catch ( IOException | RuntimeException ignore ) {
        }
    }

    private void updateInterestOps( SelectionKey key )
    {
        synchronized ( this.comm ) {
            int ops = SelectionKey.OP_READ;
            if ( this.netOut.hasRemaining() || ( this.closeRequested && !this.outboundClosed ) ) {
                ops |= SelectionKey.OP_WRITE;
            } else if ( this.handshakeDone && !this.outboundClosed && !this.comm.sendQueue.isEmpty() ) {
                HandshakeStatus hs = this.engine.getHandshakeStatus();
                if ( hs == HandshakeStatus.NOT_HANDSHAKING || hs == HandshakeStatus.FINISHED )
                    ops |= SelectionKey.OP_WRITE;
            }
            if ( key.interestOps() != ops )
                key.interestOps( ops );
        }
    }

    /**
     * Tells whether encrypted data or the closure is waiting to be written.
     *
     * @return true if output is pending
     */
    public boolean hasPendingOutput()
    {
        return ( this.netOut.hasRemaining() || ( this.closeRequested && !this.engine.isOutboundDone() ) );
    }

    /**
     * Starts the TLS closure: the close_notify is sent by the worker, then the communication is
     * closed. Called by the communication when it is closing and its send queue is written.
     */
    public void beginClose()
    {
        if ( this.closeRequested || this.disposed )
            return;
        this.comm.logDebug( "ssl->beginClose" );
        this.closeRequested = true;
        requestWrite( this.comm.key );
    }

    /**
     * Releases the engine when the communication is closed; the layer does nothing afterwards.
     */
    public void dispose()
    {
        if ( this.disposed )
            return;
        this.disposed = true;
        this.engine.closeOutbound();
        try {
            this.engine.closeInbound();
        } catch ( SSLException ignore ) {
            // no close_notify received from the peer
        }
    }
}
