/*
 * Opens a WebSocket connection (ws, or wss when SSL properties are given) to a server and keeps a
 * property tree in step between client and server. The constructor resolves the host, builds the
 * session info and optional SSL engine, and starts a Worker on a virtual thread. connect() builds
 * a fresh property manager and TransactionComm, and commListener creates the client root container
 * when the link comes up and disposes it on error, closing or close. Inbound data and outbound
 * sends both run as tasks posted to the worker. Local, non-remote changes to the root call
 * scheduleSend, which uses the updatePending flag to collapse bursts into one posted sender run.
 */
package com.galvedor.comm.client;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.event.EventListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.SSLCommProps;
import com.galvedor.prop.TransactionCommProps;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.virtual.VirtualThreads;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLEngine;

public class ClientInstance {

    private final IClientInstanceListener listener;
    private final PropFactory propFactory;
    private final String host;
    private final int port;
    private final SSLEngine sslEngine;
    private final String requestUri;
    private final SessionInfo sessionInfo;
    private final Worker worker;
    private boolean verbose;
    /**
     * The three write cache fields stay zero, meaning no cache, until setWriteCacheParams runs;
     * they are only read when connect builds the comm properties.
     */
    private int writeCacheMin;
    private int writeCacheMax;
    private int writeCacheCount;
    /**
     * Null while disconnected; set by connect and cleared only by clearComm for the same instance,
     * so isDisconnected and getState rest on it.
     */
    private TransactionComm comm;
    private PropMgr propMgr;
    /**
     * Replaced on every connection and disposed on error or close, but the field is not reset to
     * null, which is why sender also checks isDisposed.
     */
    private ClientProps rootContainer;
    /**
     * Set in onCommClosing and reset in clearComm; getState reports Disconnecting while it is set
     * and comm is no longer connected.
     */
    private boolean disconnecting;
    private boolean disposed;
    
    private final TransactionCommListener commListener = new TransactionCommListener() {
        
        @Override
        public void onCommConnected(TransactionComm comm) {
            if (verbose) {
                System.err.println("onCommConnected " + getInfoString() + " @" + Utilities.formatCurrentDate());
            }
            if (listener.shouldLog(3)) {
                ILog.INFO(ClientInstance.class, "Connection established to " + getInfoString());
            }

            // Create Client Root
            rootContainer = propMgr.createClientRootContainer(null);
            try {
                rootContainer.getClientEnv().addSystemProperties();
            } 
            catch (PropException e) {
                if (listener.shouldLog(1)) {
                    ILog.SEVERE(getClass(), "Failed to update environment", e);
                }
            }
            
            // The outer listener sees the root before remoteEventListener is attached, and the
            // scheduleSend that follows sends any changes made in this callback as well.
            listener.onCommConnected(comm, rootContainer);
            listener.updateStates(comm);
            
            // Client Root listens to local changes to send commands to server
            rootContainer.addPropListener(remoteEventListener);
            
            // Send pending changes to the server
            scheduleSend();
        }

        @Override
        public void onCommData(TransactionComm comm, ReadTransaction transaction, int compressedSize) {
            if (verbose) {
                System.err.println("onCommData " + getInfoString() + " @" + Utilities.formatCurrentDate() + ", size = " + transaction.getTotalReadSize() + ", compressedSize = " + compressedSize);
            }
            // Reading is handed to the worker so the property manager is driven from the same
            // queue that runs sender.
            worker.post(() -> processTransactions(transaction));
        }

        @Override
        public void onCommHeartBeat(TransactionComm comm, long heartBeatDuration) {
            if (verbose) {
                System.err.println("onCommHeartBeat " + getInfoString() + " @" + Utilities.formatCurrentDate() + " - duration = " + heartBeatDuration + " nanoseconds");
            }
            listener.onCommHeartBeat(comm, heartBeatDuration);
        }

        @Override
        public void onCommTimeout(TransactionComm comm, boolean isReadTimeout) {
            if (verbose) {
                System.err.println("onCommTimeout " + getInfoString() + " @" + Utilities.formatCurrentDate() + ", isReadTimeout = " + isReadTimeout);
            }
            listener.onCommTimeout(comm, isReadTimeout);
        }

        @Override
        public void onCommError(TransactionComm comm, Throwable t) {
            if (verbose) {
                System.err.println("onCommError " + getInfoString() + " @" + Utilities.formatCurrentDate());
            }
            if (listener.shouldLog(2)) {
                ILog.WARNING(ClientInstance.class, "Connection error " + getInfoString() + ": " + t.getMessage());
            }
            listener.onCommError(comm, t);
            // The comm is closed and dropped before the root is released, so updateStates sees
            // this instance as disconnected.
            comm.close();
            clearComm(comm);
            releaseRootContainer();
            listener.updateStates(comm);
        }

        @Override
        public void onCommClosing(TransactionComm comm) {
            if (verbose) {
                System.err.println("onCommClosing " + getInfoString() + " @" + Utilities.formatCurrentDate());
            }
            listener.onCommClosing(comm);
            disconnecting = true;
            releaseRootContainer();
            listener.updateStates(comm);
        }

        @Override
        public void onCommClosed(TransactionComm comm, int closeCode, String closeReason) {
            if (verbose) {
                System.err.println("onCommClosed " + getInfoString() + " @" + Utilities.formatCurrentDate());
            }
            listener.onCommClosed(comm, closeCode, closeReason);
            // 1000 is the WebSocket normal-closure code and a code of 0 or less is treated as no
            // code; both log at INFO. With code 1006 and a null reason, the warning reads "close
            // code = 1006".
            if (closeCode == 1000 || closeCode <= 0) {
                if (listener.shouldLog(3)) {
                    ILog.INFO(ClientInstance.class, "Connection " + getInfoString() + " closed");
                }
            } 
            else {
                if (closeReason == null) {
                    closeReason = "close code = " + closeCode;
                }
                if (listener.shouldLog(2)) {
                    ILog.WARNING(ClientInstance.class, "Connection " + getInfoString() + " closed: " + closeReason);
                }
            }
            clearComm(comm);
            releaseRootContainer();
            listener.updateStates(comm);
        }
    };

    // Sends the pending property changes to the server
    private final Runnable sender = () -> {
        // Fields are copied to locals because the comm callbacks can change them from another
        // thread while this runs.
        TransactionComm c = comm;
        PropCnr cnr = rootContainer;
        if (c == null || !c.isConnected() || cnr == null || cnr.isDisposed()) {
            return;
        }
        synchronized (ClientInstance.this) {
            // The flag is cleared before the transaction is built, so a change arriving during the
            // send schedules another run instead of being lost.
            updatePending = false;
        }
        try {
            if (verbose) {
                System.err.println("sender " + getInfoString() + " @" + Utilities.formatCurrentDate());
            }
            final SendTransaction send = propMgr.getSendTransaction(c);
            // A null transaction means the property manager has nothing pending to send.
            if (send != null) {
                try {
                    c.send(send, propMgr.useWebSocketBinaryFrameCompression());
                } 
                catch (IOException e) {
                    ILog.SEVERE(getClass(), "Failed sending transaction: " + e.getMessage());
                }
                if (verbose) {
                    System.err.println("sent " + getInfoString() + " @" + Utilities.formatCurrentDate());
                }
            }
        } 
        catch (Throwable e) {
            ILog.SEVERE(getClass(), "rootUpdater error: " + getInfoString(), e);
        }
    };
    
    private final EventListener remoteEventListener = e -> {
        // Events caused by server updates are not sent back, which keeps changes from echoing
        // between client and server.
        if (!e.isRemoteInduced()) {
            scheduleSend();
        }
    };
    
    /**
     * Read and written only inside synchronized (this) blocks, in sender and scheduleSend.
     */
    private boolean updatePending;

    /**
     * Throws NullPointerException for a null propFactory. The host is resolved right away, so an
     * unknown host fails here rather than in connect.
     */
    public ClientInstance(PropFactory propFactory, String host, int port, String requestURI, SSLCommProps sslCommProps, boolean verbose, IClientInstanceListener listener) 
            throws IOException, UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, NoSuchProviderException {
        
        if (propFactory == null) {
            throw new NullPointerException("propFactory is null");
        }
        this.verbose = verbose;
        this.propFactory = propFactory;
        this.host = host;
        this.port = port;
        this.requestUri = requestURI;
        this.listener = listener;
        
        // Used only to create the SSL engine and to name the worker thread.
        String uri = (sslCommProps != null ? "wss://" : "ws://") + host + ":" + port + requestURI;
        
        InetAddress inetAddress = InetAddress.getByName(host);
        InetSocketAddress remoteSocketAddress = new InetSocketAddress(inetAddress, port);
        
        sessionInfo = new SessionInfo(remoteSocketAddress); 
        sessionInfo.assignServerSessionID(SessionInfo.getNextID());
        // The host is split at its last dot: "a.b.c" gives "c" and "a.b". A host with no dot
        // passes the whole name for both parts.
        int pos = host.lastIndexOf('.');
        if (pos >= 0) {
            sessionInfo.assignRemoteAddress(remoteSocketAddress, host.substring(pos + 1), host.substring(0, pos), port, sslCommProps != null);
        } 
        else {
            sessionInfo.assignRemoteAddress(remoteSocketAddress, host, host, port, sslCommProps != null);
        }
        
        sslEngine = sslCommProps != null ? sslCommProps.createClientSSLEngine(uri) : null;
        worker = new Worker(sessionInfo);
        worker.setVerbose(verbose);
        VirtualThreads.getVirtualThreads().startThread(() -> worker.process(), "Worker-" + uri);
    }
    
    public boolean isVerbose() {
        return verbose;
    }
    
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
        worker.setVerbose(verbose);
    }
    
    // A cache count of 0 disables the write cache
    public void setWriteCacheParams(int cacheMin, int cacheMax, int cacheCount) {
        // A non-zero count needs 7 <= min < max <= 1024 and 10 <= count <= 2048. For example, (8,
        // 64, 100) is accepted and (8, 8, 100) is rejected. New values take effect at the next
        // connect.
        if (cacheCount == 0) {
            cacheMin = 0;
            cacheMax = 0;
        } 
        else if (cacheMax <= cacheMin || cacheMin < 7 || cacheMax > 1024 || cacheCount < 10 || cacheCount > 2048) {
            throw new IllegalArgumentException("Arguments not valid");
        }
        this.writeCacheMin = cacheMin;
        this.writeCacheMax = cacheMax;
        this.writeCacheCount = cacheCount;
    }
    
    public boolean isConnected() {
        TransactionComm comm = this.comm;
        return comm != null && comm.isConnected();
    }
    
    /**
     * True only when there is no comm at all. A comm that is still connecting or closing makes
     * both this and isConnected false.
     */
    public boolean isDisconnected() {
        return comm == null;
    }
    
    public String getState() {
        TransactionComm comm = this.comm;
        if (comm == null) {
            return "Disconnected";
        }
        else if (comm.isConnected()) {
            return "Connected";
        }
        else if (disconnecting) {
            return "Disconnecting";
        }
        else {
            return "Connecting";
        }
    }
    
    public void connect() throws IOException {
        connect(false);
    }

    public void connect(boolean masked) throws IOException {
        // A second connect before the comm has been cleared by an error or close callback throws.
        if (comm != null) {
            throw new IllegalStateException("Already connected");
        }
        if (verbose) {
            System.err.println("Connect " + this + " " + requestUri + " @" + Utilities.formatCurrentDate());
        }
        TransactionCommProps commProps = new TransactionCommProps(Atom.SYSTEM); 
        commProps.setHost(host);
        commProps.setPort(port);
        commProps.setRequestURI(requestUri);
        commProps.setSubProtocols(ServerConstants.WS_PROTOCOLS);
        // Opening fails if the server does not agree to one of the listed sub-protocols.
        commProps.doFailForUnsupportedSubProtocol(true);
        commProps.setVerbose(verbose);
        commProps.setCacheParams(writeCacheMin, writeCacheMax, writeCacheCount);
        int programType = propFactory.getProgramType();
        // Program type 1 uses no class name map, 0 uses the client map, and any other value uses
        // the editor server map.
        propMgr = propFactory.createPropertyManager(programType, programType == 1 ? null
                : programType == 0 ? propFactory.createClientClassNameMap(false) : propFactory.createEditorServerClassNameMap());
        
        // The owner hook makes events queued by the property manager go through the same coalesced
        // send path as local changes.
        propMgr.setOwner(new IPropMgrOwner() {
            @Override
            public String getClientContextMenuReference(UIContextMenu menu) {
                return "";
            }
            @Override
            public void onRemoteEventQueued() {
                if (verbose) {
                    System.err.println("onRemoteEventQueued " + getInfoString() + " @" + Utilities.formatCurrentDate());
                }
                scheduleSend();
            }
        });

        if (verbose) {
            System.err.println("Opened " + this + " " + requestUri + " @" + Utilities.formatCurrentDate());
        }
        // comm is assigned before open so that callbacks fired during open pass the identity check
        // in clearComm.
        comm = new TransactionComm(commProps, worker, commListener, sslEngine);
        comm.open();
    }
    
    /**
     * Returns true on the first call and false afterwards. comm is not cleared here; only the
     * close and error callbacks clear it.
     */
    public boolean dispose() {
        synchronized (this) {
            if (disposed) {
               return false;
            }
            disposed = true;
        }
        TransactionComm comm = this.comm;
        if (comm != null) {
            comm.close(1000, "Normal close");
        }
        releaseRootContainer();
        return true;
    }

    /**
     * Detaches the listener before disposing, so disposing the root does not schedule a send.
     */
    private void releaseRootContainer() {
        PropCnr rootContainer = this.rootContainer;
        if (rootContainer != null) {
            rootContainer.removePropListener(remoteEventListener);
            rootContainer.dispose();
        }
    }
    
    private synchronized void clearComm(TransactionComm c) {
        // The identity check stops a late callback from an older comm from clearing a newer
        // connection.
        if (comm == c) {
            comm = null;
            disconnecting = false;
        }
    }

    /**
     * Only the first call after a sender run posts a task. Later calls return at once until sender
     * clears updatePending.
     */
    private void scheduleSend() {
        synchronized (this) {
            if (updatePending) {
                return;
            }
            updatePending = true;
        }
        worker.post(sender);
    }
    
    /**
     * Throws EOFException if the instance is disposed or has no comm. Returns whatever
     * TransactionComm.send returns, and always requests compression.
     */
    public int sendBinaryData(int blockType, String fileName, byte[] bytes) throws IOException {
        TransactionComm c;
        synchronized (this) {
            if (disposed) {
                throw new EOFException("Communication with License System is disposed of");
            }
            c = this.comm;
            if (c == null) {
                throw new EOFException("Connection is closed");
            }
        }
        SendTransaction send = new SendTransaction();
        // Code 11 is followed by length, block type, name and bytes, the same order case 11 of
        // processTransactions reads them in.
        send.appendByte(11);
        send.appendLong(bytes.length);
        send.appendUnsigned(blockType);
        send.appendString(fileName);
        send.append(bytes);
        return c.send(send, true);
    }
    
    private void processTransactions(ReadTransaction transaction) {
        ReadTransaction trans;
        // One inbound message can carry several nested transactions. Each one begins with a code
        // byte that picks its handler.
        while ((trans = transaction.readTransaction()) != null) {
            final int code = trans.readByte();
            if (verbose) {
                System.err.println("processTransaction: transaction code = " + code + " - " + getInfoString() + " @" + Utilities.formatCurrentDate());
            }
            switch (code) {
                case 0:
                    propMgr.readPropMgrData(trans);
                    break;
                case 3:
                    // Updates are applied to the current root container, the one created in
                    // onCommConnected.
                    propMgr.processUpdateTrans(rootContainer, trans);
                    break;
                case 6:
                    propMgr.processRemoveEvent(trans);
                    break;
                case 11: {
                    int dataSize = trans.readLong();
                    int type = trans.readUnsigned();
                    String name = trans.readString();
                    byte[] data = trans.readBytes(dataSize);
                     listener.onBinaryData(type, name, data);
                    }
                    break;
                default:
                    // Codes not handled here go to the outer listener, and they are logged as
                    // unknown only when it returns false.
                    if (!listener.processTransaction(code, trans)) {
                        ILog.SEVERE(getClass(), "Unknown transaction code " + code + " - " + getInfoString());
                    }
                    break;
            }
            // Bytes a handler left unread are logged; they are not passed on anywhere.
            int unreadDataSize = trans.getRemainingReadSize();
            if (unreadDataSize > 0) {
                ILog.SEVERE(getClass(), "Unread data size " + unreadDataSize + " in inbound transaction");
            }
        }
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Used as the connection label in every verbose and log message in this class.
     */
    public String getInfoString() {
        return SessionInfo.getConnectionIDString(sessionInfo);
    }

    @Override
    public String toString() {
        return SessionInfo.getConnectionIDString(sessionInfo);
    }
}
