/*
 * Runs one selector loop on the calling thread for many connections plus extra timeout handlers.
 * Connections register their channel with themselves as the key's attachment. Each pass of
 * process() gathers the nearest deadline from all attachments and handlers and selects with that
 * timeout. It then passes each ready key to its connection with one shared direct read buffer, or
 * runs checkTimeout on everyone if nothing became ready. dispose force-closes all registered
 * connections and closes the selector, which ends the loop.
 */
package com.galvedor.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class WorkerNIO
{
    /**
     * Same size as the direct read buffer allocated in processSelectorKeys.
     */
    public static final int LAN_BUFFER_SIZE = 65536;

    private final Selector selector = Selector.open();

    /**
     * Allocated on first dispatch and shared by every connection; each read overwrites it.
     */
    private ByteBuffer readBuffer;

    private boolean disposed;

    private ArrayList<IWorkerTimeout> timeoutHandlers;

    /**
     * Reused between passes while the count of keys plus handlers is unchanged; key attachments
     * fill the first slots, handlers the rest.
     */
    private IWorkerTimeout[] timeouts;

    public WorkerNIO()
        throws IOException
    {
    }

    /**
     * Refuses a duplicate with false, and wakes the selector so a blocked select recomputes its
     * deadline with the new handler.
     */
    public synchronized boolean registerTimeoutHandler( IWorkerTimeout timeoutHandler )
    {
        synchronized( this )
        {
            if ( this.timeoutHandlers == null )
            {
                this.timeoutHandlers = new ArrayList( 1 );
            }
            else if ( this.timeoutHandlers.contains( timeoutHandler ) )
            {
                return false;
            }
            this.timeoutHandlers.add( timeoutHandler );
        }
        wakeupSelector();
        return true;
    }

    public synchronized boolean unregisterTimeoutHandler( IWorkerTimeout timeoutHandler )
    {
        return ( ( this.timeoutHandlers != null ) && ( this.timeoutHandlers.remove( timeoutHandler) ) );
    }

    /**
     * Stores comm as the key's attachment, which later serves as both timeout source and dispatch
     * target. The wakeup keeps register from waiting on a select in progress, and a closed
     * selector is turned into IOException so callers' cleanup runs.
     */
    public synchronized SelectionKey register(ISocketComm comm, SelectableChannel channel, int ops )
        throws IOException
    {
        if ( this.disposed ) {
            throw new ClosedChannelException();
        }
        try
        {
            wakeupSelector();
            return channel.register( this.selector, ops, comm );
        } catch ( ClosedSelectorException exc ) {
            throw new IOException( "Channel closed", exc);
        }
    }

    protected boolean processSelectorKeys( boolean blocking )
        throws IOException
    {
        long time = -1L;
        synchronized ( this )
        {
            if ( !blocking )
            {
                int n = this.timeoutHandlers != null ? this.timeoutHandlers.size() : 0;
                Set keys = this.selector.keys();
                int m = keys.size();
                int l = m + n;
                // E.g. 3 keys and 1 handler give length 4, keys at 0 to 2 and the handler at 3; a
                // changed total forces a new array.
                if ( ( this.timeouts != null ) && ( this.timeouts.length != l ) ) {
                    this.timeouts = null;
                }
                if ( ( this.timeouts == null ) && ( l > 0 ) ) {
                    this.timeouts = new IWorkerTimeout[l];
                }
                int i;
                if ( n > 0 )
                {
                    i = m;
                    for ( IWorkerTimeout t : this.timeoutHandlers ) {
                        this.timeouts[( i++)] = t;
                    }
                }
                i = 0;
                for ( SelectionKey sk : (Set<SelectionKey>) keys )
                {
                    Object attachment = sk.attachment();
                    // Every key's attachment must be an ISocketComm here, or the cast fails.
                    this.timeouts[( i++)] = ( (ISocketComm) attachment);
                }
                if ( this.timeouts != null )
                {
                    long now = System.currentTimeMillis();
                    for ( IWorkerTimeout t : this.timeouts)
                    {
                        long result = t.getRemainingTimeout( now );
                        // Takes the smallest non-negative value and ignores -1; e.g. 500, -1 and
                        // 2000 give 500.
                        if ( ( result >= 0L ) && ( ( time < 0L )
                                || ( result < time ) ) )
                        {
                            time = result;
                        }
                    }
                }
            }
        }

        // Zero (overdue) or blocking uses selectNow, -1 waits until a key is ready or a wakeup
        // comes, and otherwise waits at most time milliseconds.
        int n = ( ( blocking ) || ( time == 0L ) ? this.selector.selectNow()
            : time < 0L ? this.selector.select() : this.selector.select( time ) );

        if ( n > 0) {
            Iterator it = this.selector.selectedKeys().iterator();
            while ( it.hasNext() ) {
                SelectionKey k = (SelectionKey) it.next();
                // Removed from the selected set before dispatch, so it comes back only when it is
                // selected again.
                it.remove();
                Object attachment = k.attachment();
                if ( ( attachment instanceof ISocketComm ) ) {
                    ISocketComm socketComm = (ISocketComm) attachment;
                    if ( this.readBuffer == null) {
                        this.readBuffer = ByteBuffer.allocateDirect( 65_536 );
                    }
                    socketComm.process( this.readBuffer );
                }
            }
            return true;
        }

        // Timeouts are checked only after a pass with a deadline found no ready key.
        if ( time >= 0L )
        {
            IWorkerTimeout[] handlers = this.timeouts;
            if ( handlers != null )
            {
                long now = System.currentTimeMillis();
                for ( IWorkerTimeout t : handlers ) {
                    t.checkTimeout( now );
                }
            }
        }
        return false;
    }

    public void process()
    {
        while ( processOnce() );
    }

    /**
     * After a pass with ready keys, zero-wait passes repeat until none are ready. A closed
     * selector returns false quietly, and any other IOException is logged and also returns false,
     * which ends process().
     */
    protected boolean processOnce()
    {
        try {
            if ( processSelectorKeys( false ) )
            {
                while ( processSelectorKeys( true ) );
            }
            return true;
        } catch ( ClosedSelectorException ignore ) {
            return false;
        } catch (IOException exc) {
            SocketCommNIO.log( "WorkerNIO.processOnce error: " + exc);
        }
        return false;
    }

    public void checkDisposed()
    {
        if ( this.disposed )
            throw new IllegalStateException( "Worker is disposed of" );
    }

    /**
     * Returns false if already disposed; later register calls are refused. Connections are
     * force-closed outside the lock, then the selector is closed so a running loop ends.
     */
    public boolean dispose()
    {
        SelectionKey[] tmpKeys;
        synchronized( this )
        {
            if ( this.disposed ) {
                return false;
            }

            this.disposed = true;
            Set keys = this.selector.keys();
            tmpKeys = (SelectionKey[]) keys.toArray( new SelectionKey[0] );
        }

        for ( SelectionKey k : tmpKeys )
        {
            Object attachment = k.attachment();
            if ( ( attachment instanceof ISocketComm ) ) {
                ISocketComm comm = (ISocketComm) attachment;
                comm.close( true );
            }
        }
        try {
            this.selector.close();
        } catch ( IOException exc ) {
            SocketCommNIO.log( "WorkerNIO.dispose caused selector.close() error: " + exc );
        }
        return true;
    }

    public synchronized boolean isDisposed()
    {
        return this.disposed;
    }

    /**
     * Ignores a closed selector, so SocketCommNIO.close still works after dispose.
     */
    protected void wakeupSelector()
    {
        try {
            this.selector.wakeup();
        } catch ( ClosedSelectorException ignore) {
        }
    }
}
