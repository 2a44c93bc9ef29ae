/*
 * Drives one non-blocking TCP connection for a WorkerNIO selector loop, either started outward by
 * open() or wrapped around a channel that is already connected. Each state change goes through
 * setState to the listener. send queues buffers under the instance lock and turns on write
 * interest. The worker then calls process, which finishes a pending connect, writes queued data,
 * reads into the worker's shared buffer and passes the data to the listener, or hands everything
 * to the SSL layer when one is set. Read and write times feed the worker's deadline calculation,
 * and close either drains the queue first or shuts down at once.
 */
package com.galvedor.nio;

import com.galvedor.Utilities;
import com.galvedor.comm.State;

import java.io.EOFException;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLEngine;

public class SocketCommNIO implements ISocketComm
{
    /**
     * Counter behind nextId; it is incremented under the class lock, so each instance gets a
     * distinct connectionId starting at 1.
     */
    private static long m_lngLastId;
    /**
     * When null, log writes to standard error instead.
     */
    private static LoggerNIO m_logger;

    public final String host;

    public final int port;

    public final String bindAddress;

    /**
     * When true, getRemoteHost does one reverse lookup and caches it in remoteHost; otherwise the
     * numeric address is returned.
     */
    public boolean doResolveHostNames;

    /**
     * When non-null, process hands all work for a ready key to this layer and close(false) passes
     * graceful shutdown to it; set by the constructor when an engine is given, or later by
     * enterSecureMode.
     */
    private SSLCommLayer sslLayer;

    /**
     * Changed only through setState so the listener sees every transition; send, close and
     * getState read it under the instance lock.
     */
    private State state;

    /**
     * Set once by close and never cleared; it makes a second close return false and stops error
     * callbacks once closed.
     */
    boolean closed;

    /**
     * Set only on the plain (non-SSL) connect path in process; an invalid key before this is
     * reported as a probable refusal.
     */
    boolean connected;

    SocketChannel channel;

    SelectionKey key;

    final WorkerNIO worker;

    final SocketCommListener socketCommListener;

    /**
     * Buffers waiting to be written, in order, guarded by the instance lock; the head stays queued
     * until fully written, so a partial write resumes from its position.
     */
    final ArrayList<ByteBuffer> sendQueue;

    final boolean debug;

    final long connectionId;

    /**
     * Read timeout in milliseconds used in every state except CONNECTED; zero or less disables it.
     */
    private long nonConnectedReadTimeout;

    private long readTimeout;

    private long writeTimeout;

    /**
     * Zero until the first write or send, which keeps the write timeout inactive.
     */
    private long lastWriteTime;

    /**
     * Zero until the first read, so no read timeout can fire before one.
     */
    private long lastReadTime;

    private String remoteHost;

    static synchronized long nextId()
    {
        return ++m_lngLastId;
    }

    static void log( String msg )
    {
        LoggerNIO logger = m_logger;
        if ( logger != null )
            logger.logErr( msg );
        else
            System.err.println( msg );
    }

    public static void setLogger( LoggerNIO logger )
    {
        m_logger = logger;
    }

    /**
     * Builds an outgoing connection that does nothing until open(); channel and key stay null
     * until then, and a non-null engine makes the connection secure from the start.
     */
    public SocketCommNIO(
        String host, int port, String bindAddress, WorkerNIO worker, SocketCommListener socketCommListener,
        boolean isDebug, SSLEngine engine
    )
    {
        this.sendQueue = new ArrayList();
        this.connectionId = nextId();

        this.host = host;
        this.port = port;
        this.bindAddress = bindAddress;
        this.socketCommListener = socketCommListener;
        this.debug = isDebug;
        this.worker = worker;

        this.state = State.UNINITIALIZED;

        this.sslLayer = ( engine != null ? new SSLCommLayer( engine, this ) : null );
    }

    /**
     * Wraps a channel that is already connected, makes it non-blocking, applies the socket options
     * and registers it for OP_READ (1) at once.
     */
    protected SocketCommNIO(
        WorkerNIO worker, SocketChannel _channel, SocketCommListener socketCommListener, boolean isDebug
    )
        throws IOException
    {
        this.sendQueue = new ArrayList();
        this.connectionId = nextId();

        this.port = -1;
        this.host = null;
        this.bindAddress = null;

        this.worker = worker;
        this.debug = isDebug;

        this.channel = _channel;
        this.socketCommListener = socketCommListener;

        this.sslLayer = null;

        _channel.configureBlocking( false );

        setupSocket();
        try {
            // If registration fails, the channel is closed before rethrowing, so no open socket
            // outlives the failed constructor.
            this.key = worker.register( this, _channel, 1 );
        } catch ( IOException exc ) {
            try {
                _channel.close();
            } catch ( IOException ignore ) {
            }
            throw exc;
        }
    }

    /**
     * Reports only a real change, so repeated calls with the same state produce one callback.
     */
    void setState( State _s )
    {
        if ( this.state != _s) {
            this.state = _s;
            this.socketCommListener.onCommState( this );
        }
    }

    public boolean isSecure()
    {
        return ( this.sslLayer != null );
    }

    public SSLCommLayer getSSLCommLayer()
    {
        return this.sslLayer;
    }

    /**
     * Moves to CONNECTED and reports the connection; unlike the plain path in process, the
     * connected flag is not set here.
     */
    void markConnected()
    {
        setState( State.CONNECTED );
        this.socketCommListener.onCommConnected( this );
    }

    void logDebug( String s )
    {
        if ( this.debug )
            System.out.println( getClass().getName() + "[" + this.connectionId + ","
                + String.format( Locale.ENGLISH, "%1$tH:%1$tM:%1$tS.%1$tL", new Object[] { new Date() } ) + "]: " + s);
    }

    /**
     * Reads from a duplicate, so the caller's position and limit stay unchanged while the
     * remaining bytes are dumped as hex.
     */
    void logBuffer( String msg, ByteBuffer buf )
    {
        if ( this.debug ) {
            ByteBuffer bbf = buf.duplicate();
            int length = bbf.remaining();
            byte[] data = new byte[length];
            bbf.get( data );
            StringBuilder sb = new StringBuilder( msg);
            sb.append( ": length = " + length );
            if ( length > 0 )
                sb.append( '\n' ).append( Utilities.toHex( data ) );
            System.out.println( getClass().getName() + "[" + this.connectionId + ","
                + String.format( Locale.ENGLISH, "%1$tH:%1$tM:%1$tS.%1$tL", new Object[] { new Date()} ) + "]: " + sb);
        }
    }

    /**
     * Requires channel to be set. The preferences rank connection time and latency equally and
     * ahead of bandwidth; keep-alive is on, linger off and Nagle's algorithm disabled. Only the
     * traffic-class failure is logged and skipped; the others propagate SocketException.
     */
    protected Socket setupSocket()
        throws SocketException
    {
        Socket socket = this.channel.socket();
        socket.setPerformancePreferences( 2, 2, 0 );
        socket.setKeepAlive( true );
        socket.setSoLinger( false, 0 );
        socket.setTcpNoDelay( true );
        try {
            // low delay, high throughput and reliability
            socket.setTrafficClass( 28 );
        } catch ( SocketException se ) {
            log( " -- socket.setTrafficClass error: " + se );
        }
        return socket;
    }

    /**
     * Stays true after close, because channel is only cleared when open fails.
     */
    public boolean hasBeenOpen()
    {
        return ( this.channel != null );
    }

    /**
     * Starts a non-blocking connect and returns before it completes, with the key set to
     * OP_CONNECT (8); process finishes the handshake later. A second call throws, and onCommOpen
     * is called after the lock is released.
     */
    public void open()
        throws IOException
    {
        synchronized ( this ) {
            logDebug( "open()" );
            if ( this.channel != null ) {
                throw new IOException( "Already open" );
            }
            this.channel = SocketChannel.open();
            this.channel.configureBlocking( false );
            Socket socket = null;
            try {
                socket = setupSocket();
                // SO_REUSEADDR must be set before bind to take effect; port 0 binds to any free
                // local port.
                socket.setReuseAddress( true );
                if ( this.bindAddress != null ) {
                    socket.bind( new InetSocketAddress( this.bindAddress, 0) );
                }
                // Any failure, including unchecked ones such as an unresolved address, is wrapped
                // as IOException so the cleanup below runs.
                try {
                    this.channel.connect( new InetSocketAddress( this.host, this.port ) );
                } catch ( Throwable exc ) {
                    IOException ioe = new IOException( "Socket connect error" );
                    ioe.initCause( exc );
                    throw ioe;
                }
                // Wakes a blocked select so the registration below does not wait for it.
                this.worker.wakeupSelector();
                this.key = this.worker.register(
                    this, this.channel, 8
                );
            } catch ( IOException exc ) {
                // Socket and channel are closed and channel reset to null, so open can be tried
                // again.
                if ( socket != null ) {
                    try {
                        socket.close();
                    } catch ( IOException ignore ) {
                    }
                }
                try {
                    this.channel.close();
                } catch ( IOException ignore ) {
                }
                this.channel = null;
                throw exc;
            }
            // CONNECTING is set only after key is assigned, while this method still holds the lock
            // that process waits on.
            setState( State.CONNECTING );
        }
        logDebug( "onCommOpen" );
        this.socketCommListener.onCommOpen( this );
    }

    /**
     * Replaces any current layer; later process calls hand readiness to the new layer instead of
     * the plain read and write path.
     */
    public void enterSecureMode( SSLEngine _defaultSSLEngine, ByteBuffer initialData )
        throws IOException
    {
        this.sslLayer = new SSLCommLayer( _defaultSSLEngine, this, initialData );
    }

    @Override
    public void process( ByteBuffer readBuffer )
    {
        logDebug( "process" );
        synchronized ( this ) { } // open() assigns key and state after register(): wait for it
        try {
            // Before a plain connect has completed, this is reported as a likely refusal;
            // afterwards the close is reported only through onCommClosed.
            if ( ( this.key == null ) || ( !this.key.isValid() ) ) {
                logDebug( "process->invalidKey->close()" );
                if ( ( !this.connected ) && ( !this.closed ) ) {
                    this.socketCommListener.onCommError( this, new IOException( "Connection refused?" ) );
                }
                close( true );
                return;
            }
            if ( this.key.isConnectable() ) {
                logDebug( "process->isConnectable()" );
                if ( this.channel.isConnectionPending() ) {
                    // False means the connect is still in progress; the key keeps OP_CONNECT and
                    // process runs again on the next selection.
                    if ( !this.channel.finishConnect() ) {
                        return;
                    }
                    // OP_READ | OP_WRITE
                    this.key.interestOps( 5 );
                    // With SSL, the layer runs the handshake and reports the connection itself, so
                    // state and listener are left alone here.
                    if ( this.sslLayer != null ) {
                        this.sslLayer.onConnected();
                        return;
                    }
                    this.connected = true;
                    setState( State.CONNECTED );
                    logDebug( "onCommConnected" );
                    this.socketCommListener.onCommConnected( this );
                }
            }

            if ( this.sslLayer == null )
            {
                // True only when the queue ran empty, the only case in which OP_WRITE is dropped
                // below; after a partial write it stays on, so the selector fires again when the
                // socket can take more.
                boolean __break = false;

                while ( ( this.key.isValid() ) && ( this.key.isWritable() ) )
                {
                    ByteBuffer buf;
                    synchronized ( this )
                    {
                        if ( this.sendQueue.isEmpty() ) {
                            __break = true;
                            break;
                        }

                        // The head is taken under the lock but written outside it, so send is not
                        // held up during the write.
                        buf = this.sendQueue.get( 0 );
                    }
                    boolean close = false;

                    logBuffer( "process->send", buf );
                    writeChannel( buf );

                    // Partial write: the buffer's position records progress, it stays at the head,
                    // and writing waits for the next writable event.
                    if ( buf.hasRemaining() ) {
                        logBuffer( "process->send: hasRemaining()", buf );
                        break;
                    }
                    logDebug( "process->send: completed!" );
                    synchronized ( this ) {
                        this.sendQueue.remove( 0 );
                        // A graceful close requested earlier (CLOSING) completes here once the
                        // last queued buffer is fully sent.
                        if ( ( this.state == State.CLOSING ) && ( this.sendQueue.isEmpty() ) ) {
                            close = true;
                        }
                    }
                    if ( close ) {
                        logDebug( "process->send->close()" );
                        close( true );
                        break;
                    }
                }

                if ( ( __break ) && ( this.key.isValid() ) ) {
                    logDebug( "process->send->remove-OP_WRITE" );
                    // Interest 1 keeps only OP_READ, so the selector stops reporting writability
                    // while nothing is queued.
                    this.key.interestOps( 1 );
                }
                try
                {
                    // Reads until the socket returns zero bytes, so one selection can deliver
                    // several onCommData calls.
                    while ( ( this.key.isValid() ) && ( this.key.isReadable() ) ) {
                        logDebug( "process->read" );
                        // The worker's shared buffer is cleared before every read, so the listener
                        // must use or copy the data before onCommData returns.
                        readBuffer.clear();
                        int read = readChannel( readBuffer );
                        if ( read < 0 ) {
                            logDebug( "process->read->EOF" );
                            throw new EOFException( "Connection closed by peer" );
                        }
                        if ( read == 0 ) {
                            return;
                        }
                        readBuffer.flip();
                        logBuffer( "process->read", readBuffer );
                        this.socketCommListener.onCommData( this, readBuffer );
                    }
                } catch ( IOException exc ) {
                    if ( this.debug ) {
                        logDebug( "process->read->close(): " + exc );
                    }
                    if ( !this.closed ) {
                        // Every read failure reaches the listener as an EOFException, with the
                        // original kept as its cause when it was another type.
                        IOException ce = ( ( exc instanceof EOFException ) ? exc
                            : new EOFException( "Connection closed by peer" ) );
                        if ( ce != exc )
                            ce.initCause( exc );
                        this.socketCommListener.onCommError( this, ce );
                    }
                    close( true );
                    return;
                }
            }
            else {
                this.sslLayer.process( this.key );
            }
        } catch ( IOException exc ) {
            if ( !this.closed ) {
                if ( this.debug ) {
                    logDebug( "process->onCommError->close(): " + exc );
                }
                this.socketCommListener.onCommError( this, exc );
            }
            close( true);
        } catch ( CancelledKeyException exc) {
            if ( !this.closed ) {
                if ( this.debug ) {
                    logDebug( "process->CancelledKeyException->close(): " + Utilities.getStackTrace( exc ) );
                }
                this.socketCommListener.onCommError( this, new IOException( "Selection Key cancelled" ) );
            }
            close( true);
        }
    }

    public void setNonConnectedReadTimeout( long timeout )
    {
        this.nonConnectedReadTimeout = timeout;
    }

    public long getNonConnectedReadTimeout()
    {
        return this.nonConnectedReadTimeout;
    }

    public void setReadTimeout( long timeout )
    {
        this.readTimeout = timeout;
    }

    public long getReadTimeout()
    {
        return this.readTimeout;
    }

    public void setWriteTimeout( long timeout )
    {
        this.writeTimeout = timeout;
    }

    public long getWriteTimeout()
    {
        return this.writeTimeout;
    }

    /**
     * The write timeout counts only while data is waiting, either in the queue or inside the SSL
     * layer.
     */
    private boolean hasPendingOutput()
    {
        return ( ( !this.sendQueue.isEmpty() ) || ( ( this.sslLayer != null ) && ( this.sslLayer.hasPendingOutput() ) ) );
    }

    @Override
    public long getRemainingTimeout( long now )
    {
        long result = -1L;

        if ( ( this.writeTimeout > 0L ) && ( this.lastWriteTime != 0L ) && ( hasPendingOutput() ) ) {
            long sinceActivity = now - this.lastWriteTime;
            result = Math.max( this.writeTimeout - sinceActivity, 0L );
        }

        // The read deadline uses nonConnectedReadTimeout in every state but CONNECTED, including
        // CONNECTING, PROXY_SETUP, SECURING and CLOSING.
        long t = this.state != State.CONNECTED ? this.nonConnectedReadTimeout : this.readTimeout;
        if ( ( t > 0L ) && ( this.lastReadTime != 0L ) ) {
            long sinceActivity = now - this.lastReadTime;
            result = ( result < 0L ? Math.max( t - sinceActivity, 0L )
                : Math.min( result, Math.max( t - sinceActivity, 0L) ) );
        }

        if( this.debug )
            logDebug( "getRemainingTimeout: time = " + result );

        return result;
    }

    @Override
    public void checkTimeout( long now )
    {
        if ( ( this.writeTimeout > 0L ) && ( this.lastWriteTime != 0L ) && ( hasPendingOutput() ) ) {
            long sinceActivity = now - this.lastWriteTime;

            if ( sinceActivity >= this.writeTimeout ) {
                logDebug( "checkTimeout: timeout for write" );
                this.lastWriteTime = now;
                this.socketCommListener.onCommTimeout( this, false );
            }
        }

        long t = this.state != State.CONNECTED ? this.nonConnectedReadTimeout : this.readTimeout;
        if ( ( t > 0L ) && ( this.lastReadTime != 0L ) ) {
            long sinceActivity = now - this.lastReadTime;

            // In CONNECTED the listener is told and the connection stays open; in PROXY_SETUP,
            // SECURING or CLOSING an error is reported and the connection closed; in any other
            // state nothing is done.
            if ( sinceActivity >= t ) {
                if ( this.state == State.CONNECTED ) {
                    logDebug( "checkTimeout: timeout for read" );
                    this.lastReadTime = now;
                    this.socketCommListener.onCommTimeout( this, true );
                }
                else if ( this.state == State.PROXY_SETUP ) {
                    logDebug( "checkTimeout: Proxy Connect timeout for read: closing..." );
                    this.lastReadTime = now;
                    this.socketCommListener.onCommError( this, new IOException( "Proxy Connect negotation timeout, peer non-responsive" ) );
                    close( true );
                }
                else if ( this.state == State.SECURING ) {
                    logDebug( "checkTimeout: SSL handshake timeout for read: closing..." );
                    this.lastReadTime = now;
                    this.socketCommListener.onCommError( this, new IOException( "SSL Handshake timeout, peer non-responsive" ) );
                    close( true );
                }
                else if ( this.state == State.CLOSING ) {
                    logDebug( "checkTimeout: Closing timeout for read: closing..." );
                    this.lastReadTime = now;
                    this.socketCommListener.onCommError( this, new IOException( "Closing timeout, peer non-responsive" ) );
                    close( true );
                }
            }
        }
    }

    /**
     * Every read, even one returning 0 or -1, refreshes lastReadTime.
     */
    int readChannel( ByteBuffer buf )
        throws IOException
    {
        int read = this.channel.read( buf );
        this.lastReadTime = System.currentTimeMillis();
        return read;
    }

    int writeChannel( ByteBuffer buf )
        throws IOException
    {
        int written = this.channel.write( buf );
        this.lastWriteTime = System.currentTimeMillis();
        return written;
    }

    /**
     * Accepted only in CONNECTED. The buffer is queued as given and written from its current
     * position, so the caller must not change it afterwards; setting lastWriteTime here starts the
     * write timeout from the moment it is queued.
     */
    public void send( ByteBuffer buf )
        throws IOException
    {
        try
        {
            synchronized ( this )
            {
                if ( this.state != State.CONNECTED ) {
                    throw new IOException( "Socket not connected but " + this.state );
                }

                this.sendQueue.add( buf );
            }

            this.lastWriteTime = System.currentTimeMillis();
            logBuffer( "send->OP_WRITE: wakeup selector", buf );

            // Interest 5 is OP_READ | OP_WRITE, and the wakeup lets a blocked select notice it.
            this.key.interestOps( 5 );
            this.key.selector().wakeup();
        } catch ( CancelledKeyException exc ) {
            if ( this.debug ) {
                logDebug( "send->CancelledKeyException: " + exc );
            }
            IOException ie = new IOException( "Selection Key cancelled" );
            this.socketCommListener.onCommError( this, ie );
            close( true);
            throw ie;
        }
    }

    public synchronized State getState()
    {
        return this.state;
    }

    public String getRemoteAddr()
    {
        try {
            InetAddress addr = this.channel.socket().getInetAddress();
            if ( ( ( addr instanceof Inet6Address ) ) && ( ( (Inet6Address) addr).isIPv4CompatibleAddress() ) ) {
                byte[] as = addr.getAddress();
                int i = as.length;
                return Integer.toString(as[( i - 4) ] & 0xFF) + "."
                    + ( as[( i - 3 ) ] & 0xFF ) + "."
                    + ( as[( i - 2 ) ] & 0xFF ) + "."
                    + ( as[( i - 1 ) ] & 0xFF );
            }
            return addr.getHostAddress();
        } catch ( Exception exc ) {
        }
        return "0.0.0.0";
    }

    /**
     * The first reverse lookup is cached, so later calls return it even if doResolveHostNames
     * changes; the numeric fallback is not cached.
     */
    public String getRemoteHost()
    {
        if ( this.remoteHost != null ) {
            return this.remoteHost;
        }
        try {
            if ( this.doResolveHostNames ) {
                return this.remoteHost = this.channel.socket().getInetAddress().getHostName();
            }
        } catch ( Exception exc ) {
        }
        return getRemoteAddr();
    }

    /**
     * Returns null before open or on IOException; any other throwable falls back to the socket's
     * own remote address.
     */
    public InetSocketAddress getSocketAddress()
    {
        SocketChannel ch = this.channel;
        if ( ch == null ) {
            return null;
        }
        try {
            return (InetSocketAddress) ch.getRemoteAddress();
        } catch ( IOException ioe ) {
            return null;
        } catch ( Throwable exc ) {
            Socket s = ch.socket();
            return s != null ? (InetSocketAddress)s.getRemoteSocketAddress() : null;
        }
    }

    public synchronized boolean isClosed()
    {
        return this.closed;
    }

    /**
     * Graceful close: data already queued is sent before the channel closes.
     */
    public boolean close()
    {
        logDebug( "close()" );
        return close( false );
    }

    @Override
    public boolean close( boolean force )
    {
        if ( this.debug ) {
            logDebug( "close(now=" + force + ")" );
        }
        synchronized ( this ) {
            if ( this.closed ) {
                return false;
            }
            // Never opened: there is no key or channel to release, and onCommClosed is not called
            // on this path.
            if ( this.state == State.UNINITIALIZED ) {
                this.closed = true;
                setState( State.CLOSED );
                return true;
            }
            if ( !force ) {
                if ( this.state == State.CLOSING ) {
                    if ( !this.sendQueue.isEmpty() ) {
                        logDebug( "close(state=closing)->sendQueue->notEmpty" );
                        return true;
                    }
                    if ( this.sslLayer != null ) {
                        this.sslLayer.beginClose();
                        return true;
                    }
                }
                else if ( this.state == State.CONNECTED ) {
                    setState( State.CLOSING );
                    if ( !this.sendQueue.isEmpty() ) {
                        logDebug( "close(state=connected)->sendQueue->notEmpty" );
                        return true;
                    }
                    if ( this.sslLayer != null ) {
                        this.sslLayer.beginClose();
                        return true;
                    }
                }
            }
            logDebug( "close->sendQueue->clear" );
            this.closed = true;
            setState( State.CLOSED );
            this.sendQueue.clear();
            if ( this.sslLayer != null ) {
                this.sslLayer.dispose();
            }
            if ( this.key != null ) {
                try {
                    // Each step ignores CancelledKeyException, because the key may already have
                    // been cancelled elsewhere.
                    this.key.interestOps( 0 );
                } catch ( CancelledKeyException ignore ) {
                }
                try {
                    this.key.cancel();
                } catch ( CancelledKeyException ignore ) {
                }
            }
            this.worker.wakeupSelector();
            if ( this.channel != null) {
                try {
                    this.channel.close();
                } catch ( IOException ignore ) {
                }
            }
        }
        // Woken again after the lock is released; onCommClosed is also called outside the instance
        // lock.
        this.worker.wakeupSelector();

        logDebug( "onCommClosed" );
        this.socketCommListener.onCommClosed( this );
        return true;
    }
}
