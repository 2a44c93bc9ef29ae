package com.galvedor.nio;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.function.Function;

/**
 * A listening socket served by a {@link WorkerNIO}: it binds to the first free port of a range
 * and accepts the incoming connections on the worker thread. Each accepted connection becomes a
 * connected {@link SocketCommNIO}, processed by the same worker, whose events go to the listener
 * the acceptor function gives for its channel.
 */
public class ServerSocketCommNIO implements ISocketComm
{
    private final WorkerNIO worker;

    private final String bindAddress;

    private final int portStart;

    private final int portEnd;

    private final Function<SocketChannel, SocketCommListener> acceptor;

    private final boolean debug;

    private ServerSocketChannel channel;

    private SelectionKey key;

    private boolean closed;

    /**
     * Creates the listening socket; it is bound with {@link #open()}.
     *
     * @param worker the worker accepting the connections and processing the accepted ones
     * @param bindAddress the address to bind to, null for all
     * @param portStart the first port of the range
     * @param portEnd the last port of the range
     * @param acceptor gives the listener of each accepted connection, or null to refuse it (its
     *        channel is then closed); called on the worker thread
     * @param isDebug true to log the activity of the accepted connections
     */
    public ServerSocketCommNIO(
        WorkerNIO worker, String bindAddress, int portStart, int portEnd,
        Function<SocketChannel, SocketCommListener> acceptor, boolean isDebug
    )
    {
        this.worker = worker;
        this.bindAddress = bindAddress;
        this.portStart = portStart;
        this.portEnd = Math.max( portStart, portEnd );
        this.acceptor = acceptor;
        this.debug = isDebug;
    }

    /**
     * Binds to the first free port of the range and starts accepting connections.
     *
     * @throws BindException if no port of the range is free
     * @throws IOException if the socket cannot be opened or registered with the worker
     */
    public void open()
        throws IOException
    {
        synchronized ( this ) {
            if ( this.channel != null ) {
                throw new IOException( "Already open" );
            }
            ServerSocketChannel ch = ServerSocketChannel.open();
            try {
                ch.configureBlocking( false );
                BindException bindError = null;
                boolean bound = false;
                for ( int port = this.portStart; ( !bound ) && ( port <= this.portEnd ); port++ ) {
                    try {
                        ch.bind( this.bindAddress != null ? new InetSocketAddress( this.bindAddress, port )
                            : new InetSocketAddress( port ) );
                        bound = true;
                    } catch ( BindException exc ) {
                        bindError = exc;
                    }
                }
                if ( !bound ) {
                    BindException be = new BindException( "No free port in " + this.portStart + "-" + this.portEnd
                        + ( this.bindAddress != null ? " on " + this.bindAddress : "" ) );
                    be.initCause( bindError );
                    throw be;
                }
                this.channel = ch;
                this.key = this.worker.register( this, ch, SelectionKey.OP_ACCEPT );
                // A registration made while the worker waits in select() is only polled from its next select()
                this.worker.wakeupSelector();
            } catch ( IOException exc ) {
                this.channel = null;
                try {
                    ch.close();
                } catch ( IOException ignore ) {
                }
                throw exc;
            }
        }
    }

    /**
     * @return the port the socket is bound to, -1 if not bound
     */
    public synchronized int getPort()
    {
        ServerSocketChannel ch = this.channel;
        return ( ch != null ) ? ch.socket().getLocalPort() : -1;
    }

    @Override
    public void process( ByteBuffer readBuffer )
    {
        synchronized ( this ) { } // open() assigns the key after register(): wait for it
        try {
            while ( ( this.key != null ) && ( this.key.isValid() ) && ( this.key.isAcceptable() ) ) {
                SocketChannel ch = this.channel.accept();
                if ( ch == null ) {
                    return;
                }
                accepted( ch );
            }
        } catch ( CancelledKeyException exc ) {
            close( true );
        } catch ( IOException exc ) {
            SocketCommNIO.log( "ServerSocketCommNIO accept error on port " + getPort() + ": " + exc );
            if ( !this.channel.isOpen() ) {
                close( true );
            }
        }
    }

    /**
     * Makes a connected communication of an accepted channel.
     */
    private void accepted( SocketChannel ch )
    {
        SocketCommListener listener;
        try {
            listener = this.acceptor.apply( ch );
        } catch ( RuntimeException exc ) {
            SocketCommNIO.log( "ServerSocketCommNIO acceptor failed: " + exc );
            listener = null;
        }
        if ( listener == null ) {
            try {
                ch.close();
            } catch ( IOException ignore ) {
            }
            return;
        }
        SocketCommNIO comm;
        try {
            comm = new SocketCommNIO( this.worker, ch, listener, this.debug );
        } catch ( IOException exc ) {
            // The constructor closed the channel
            SocketCommNIO.log( "ServerSocketCommNIO failed registering an accepted connection: " + exc );
            return;
        }
        comm.connected = true;
        comm.markConnected();
    }

    @Override
    public long getRemainingTimeout( long now )
    {
        return -1L;
    }

    @Override
    public void checkTimeout( long now )
    {
        // No time-out for a listening socket
    }

    /**
     * Stops accepting connections and closes the socket; the accepted connections stay open.
     *
     * @param force unused: a listening socket has no pending output
     * @return false if already closed
     */
    @Override
    public boolean close( boolean force )
    {
        synchronized ( this ) {
            if ( this.closed ) {
                return false;
            }
            this.closed = true;
            if ( this.key != null ) {
                try {
                    this.key.cancel();
                } catch ( CancelledKeyException ignore ) {
                }
            }
            if ( this.channel != null ) {
                try {
                    this.channel.close();
                } catch ( IOException ignore ) {
                }
            }
        }
        this.worker.wakeupSelector();
        return true;
    }
}
