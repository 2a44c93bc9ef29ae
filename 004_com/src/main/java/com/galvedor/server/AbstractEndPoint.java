/*
 * Each instance serves one client session on the server. The constructor starts a dedicated worker
 * thread and blocks until it runs. Incoming WebSocket frames are turned into bytes, queued on that
 * worker, and split into transactions. Each transaction's leading code byte routes it to the
 * property manager or to the subclass hook. Outgoing transactions are merged into one pending send
 * under the worker's monitor and written by a worker task. The comm callbacks and the heartbeat
 * timeout handler share lastActivityTime, where zero switches heartbeats off, and dispose tears
 * everything down once.
 */
package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.WorkerTask;
import com.galvedor.WriteCache;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.nio.DataPacket;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.IWorkerTimeout;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.server.prop.IRootPropTransactionSender;
import com.galvedor.server.prop.RootPropTransactionSender;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;
import java.util.HashMap;

/**
 * 该类用于处理与客户端之间收发的交易数据
 *
 */
public abstract class AbstractEndPoint
        implements IServerWebSocketCommListener, IEndPoint, IRootPropTransactionSender {

    /**
     * Gates only the System.err trace lines. It is per-instance and not final, so a subclass can
     * switch tracing on.
     */
    protected boolean DEBUG = false;

    /**
     * Runs the worker's loop. Its exit callback calls dispose, and dispose in turn waits for it
     * through awaitExit.
     */
    private final WorkerThread workerThread;

    protected final long serverSessionID;

    protected final String name;

    protected final Worker worker;

    protected final ServerShell server;

    protected final SessionInfo sessionInfo;

    protected final VirtualThreadGroup threadGroup;

    protected final IEndPoint.Type endPointType;

    protected final PropMgr endPointPropertyManager;

    protected PropCnr root;

    protected RootPropTransactionSender propTransSender;

    private IWebSocketComm webSocketComm;

    /**
     * Set under synchronized(this) so teardown happens at most once. paramString reads it without
     * the lock.
     */
    private boolean disposed;

    /**
     * 读取交易数据时使用的字符串表
     */
    private final HashMap<Integer, String> stringTable = new HashMap<Integer, String>(700);

    /**
     * Every SendTransaction from createTransaction shares this cache. It is built from the three
     * cache parameters of the server settings.
     */
    private final WriteCache writeCache;

    /**
     * 该类用于加密解密数据
     */
    private final DataPacket dataPacket = new DataPacket();

    /**
     * 记录最后一次交易发生的时间，用于判断是否超时,如果超时则向client端发送心跳信息
     */
    long lastActivityTime;

    /**
     * Registered with the worker only when the heartbeat interval is positive. It reads
     * lastActivityTime, which the comm callbacks reset on traffic and set to zero on close.
     */
    private final IWorkerTimeout heartBeatTimeout = new IWorkerTimeout() {

        @Override
        public long getRemainingTimeout(long now) {
            // Zero means the link is not yet connected or is closing, so the handler reports no
            // remaining time.
            if (lastActivityTime == 0) {
                return 0;
            }
            long heartBeatInterval = getHeartBeatInterval();
            // With an interval of 15000, last 100000 and now 110000, remaining is 5000. At now
            // 120000 the result is clamped to 0 instead of -5000.
            long remaining = Math.max(lastActivityTime + heartBeatInterval - now, 0L);
            if (DEBUG) {
                System.err.println("getRemainingTimeout @" + Utilities.formatCurrentDate()
                        + " remaining " + remaining + ", last " + Utilities.formatDate(lastActivityTime));
            }
            return remaining;
        }

        @Override
        public void checkTimeout(long now) {
            long heartBeatInterval = getHeartBeatInterval();
            // Fires once a full interval has passed with no activity. For example, last 100000 and
            // now 115000 gives 115000 >= 115000, so it fires.
            if (lastActivityTime > 0 && now >= lastActivityTime + heartBeatInterval) {
                if (DEBUG) {
                    long remaining = Math.max(lastActivityTime + heartBeatInterval - now, 0L);
                    System.err.println("checkTimeout @" + Utilities.formatCurrentDate()
                            + " remaining " + remaining + ", last " + Utilities.formatDate(lastActivityTime));
                }
                // Moving lastActivityTime forward before posting pushes the next fire at least one
                // interval away, even if the heartbeat send later fails.
                lastActivityTime = now; // do not spam continuously with timeouts!
                // The heartbeat is sent as a worker task, so it is queued behind the transaction
                // writes that the same worker runs.
                worker.post(new WorkerTask<Object, Object, Object>() {

                    public Object execute(Object req, Object worker) {
                        onSendHeartHeat();
                        return null;
                    }
                });
            }
        }
    };

    /**
     * Guarded by the worker's monitor. When it is non-null, a writer task is already queued and
     * later sends are appended to it instead of posting another task.
     */
    private SendTransaction pendingSend;

    /**
     * Stores this endpoint in the session info under IEndPoint.STORAGE_NAME. It then builds the
     * worker and starts its thread in a new thread group before creating the property manager and
     * write cache.
     */
    public AbstractEndPoint(Type endPointType, final String name, final long serverSessionID, IWebSocketComm webSocketComm,
                            ServerShell server, HashMap<String, String> endPointParams, ClassLoader classLoader)
            throws IOException {
        super();
        this.serverSessionID = serverSessionID;
        this.endPointType = endPointType;
        this.name = name;

        this.webSocketComm = webSocketComm;
        this.server = server;
        this.sessionInfo = new SessionInfo(serverSessionID, webSocketComm.getSocketAddress(),
                webSocketComm.getRemoteHost());
        sessionInfo.setPrivateData(IEndPoint.STORAGE_NAME, this);
        worker = new Worker(sessionInfo); // NOT in separate thread yet
        sessionInfo.setWorker(worker);
        workerThread = new WorkerThread(worker, () -> dispose());
        threadGroup = new VirtualThreadGroup(ThreadGroupType.SERVER_END_POINT, name, sessionInfo, classLoader);
        threadGroup.startThread(workerThread, "<worker>", Thread.NORM_PRIORITY + 1);
        // Blocks the constructor until isRunning turns true. The loop wakes only when something
        // notifies the workerThread monitor.
        synchronized (workerThread) { // wait until its running
            try {
                while (!workerThread.isRunning()) workerThread.wait();
            } catch (Exception e) {
            }
        }

        // The interval is checked only here for registration. A subclass returning 0 never gets a
        // timeout handler.
        if (getHeartBeatInterval() > 0)
            worker.registerTimeoutHandler(heartBeatTimeout);
        endPointPropertyManager = server.getPropertyFactory().createPropertyManager(1, endPointParams);
        int[] cache = server.getServerProperties().getServerSettings().getCacheParams();
        writeCache = new WriteCache(cache[2], cache[0], cache[1]);
    }

    public final IEndPoint getEndPoint() {
        return this;
    }

    public final long getServerSessionID() {
        return serverSessionID;
    }

    public final ServerShell getServer() {
        return server;
    }

    public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm webSocketComm) {
        return this;
    }

    public final IEndPoint.Type getEndPointType() {
        return endPointType;
    }

    public String getEndPointName() {
        return name;
    }

    /**
     * The default is 15 seconds. The value is re-read on every check and callback, so an override
     * returning 0 also stops all lastActivityTime updates.
     */
    protected long getHeartBeatInterval() {
        return 15000;
    }

    /**
     * Uses a local copy of the field so a connection swapped in by onCommOpen is not switched
     * mid-call. lastActivityTime moves only after a successful send.
     */
    protected void onSendHeartHeat() {
        try {
            IWebSocketComm webSocketCommLoc = AbstractEndPoint.this.webSocketComm;
            if (webSocketCommLoc != null) {
                if (DEBUG) System.err.println("onSendHeartHeat @" + Utilities.formatCurrentDate());
                webSocketCommLoc.sendHeartBeat();
                lastActivityTime = System.currentTimeMillis();
            }
        } catch (IOException e) {
            // Failures are logged only while the link is still open, so errors raised during
            // closing stay quiet.
            if (!webSocketComm.isClosed())
                ILog.WARNING(getClass(), "Failed sending heart-beat: " + e.getMessage());
        }
    }

    protected void onSessionConnected() {
    }

    public final PropMgr getPropertyManager() {
        return endPointPropertyManager;
    }

    public final PropCnr getProperties() {
        return root;
    }

    public final SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * The test-and-set under the lock lets only the first caller tear down, and later calls return
     * false. Teardown order is root properties, worker, connection close, wait for the worker
     * thread, then tell the server.
     */
    public boolean dispose() {
        synchronized (this) {
            if (disposed) {
                return false;
            }
            disposed = true;
        }
        if (DEBUG) System.err.println("dispose @" + Utilities.formatCurrentDate());
        if (root != null) {
            root.dispose();
        }
        if (worker != null) {
            worker.dispose();
        }
        if (webSocketComm != null)
            webSocketComm.close(true);
        if (workerThread != null)
            workerThread.awaitExit();
        server.onEndPointDisposed(this);
        return true;
    }

    public void onCommOpen(IWebSocketComm webSocketComm) {
        // Only a different comm object is adopted and logged. A repeated open for the current one
        // is ignored.
        if (this.webSocketComm != webSocketComm) {
            if (DEBUG) System.err.println("onCommOpen @" + Utilities.formatCurrentDate());
            boolean secured = webSocketComm.isSecure();
            String secure = secured ? " (secured)" : "";
            ILog.INFO(getClass(), "Communication link open with " + webSocketComm.getRemoteHost()
                    + " / " + webSocketComm.getRemoteAddr() + secure);
            this.webSocketComm = webSocketComm;
            sessionInfo.assignRemoteAddress(webSocketComm.getSocketAddress(), webSocketComm.getRemoteHost(),
                    webSocketComm.getDomain(), webSocketComm.getPort(), secured);
        }
    }

    public void onCommConnected(IWebSocketComm webSocketComm) {
        if (DEBUG) System.err.println("onCommConnected @" + Utilities.formatCurrentDate());
        boolean secured = webSocketComm.isSecure();
        String secure = secured ? " (secured)" : "";
        ILog.INFO(getClass(), "Communication link established with " + webSocketComm.getRemoteHost()
                + " / " + webSocketComm.getRemoteAddr() + secure);
        sessionInfo.assignRemoteAddress(webSocketComm.getSocketAddress(), webSocketComm.getRemoteHost(),
                webSocketComm.getDomain(), webSocketComm.getPort(), secured);
        onSessionConnected();
        // Heartbeat tracking starts only here, because lastActivityTime stays 0 until the first
        // successful connect.
        if (getHeartBeatInterval() > 0)
            lastActivityTime = System.currentTimeMillis(); // enable timeout checking after we are connected OK
    }

    /**
     * A binary frame is decrypted first. The high bit of its first byte then marks compression.
     * For example, a first byte of 0x85 is compressed, becomes 0x05, and the buffer is then
     * decompressed.
     */
    public void onCommData(IWebSocketComm webSocketComm, byte[] data, int offset, int length) {
        if (DEBUG) System.err.println("onCommData @" + Utilities.formatCurrentDate());
        if (getHeartBeatInterval() > 0)
            lastActivityTime = System.currentTimeMillis(); // reset timeout
        try {
            byte[] decrypted = dataPacket.decrypt(data, offset, length);
            if ((decrypted[0] & 0x80) != 0) { // compressed flag
                try {
                    // The flag bit must be cleared before decompress so the first byte passes on
                    // without it.
                    decrypted[0] &= 0x7f;
                    decrypted = DataPacket.decompress(decrypted);
                } catch (IOException e) {
                    onCommError(webSocketComm, new IOException("Error decompressing incoming data", e));
                    webSocketComm.close(true);
                    return;
                }
            }
            forwardData(decrypted);
        } catch (ArrayIndexOutOfBoundsException e) { // bad data received
            onCommError(webSocketComm, new IOException("Error processing Transaction", e));
            webSocketComm.close(true);
        }
    }

    /**
     * A text frame is only Base64-decoded, with no decryption or decompression. This mirrors the
     * text branch of sendTransaction.
     */
    public void onCommData(IWebSocketComm webSocketComm, String encoded) {
        if (DEBUG) System.err.println("onCommData @" + Utilities.formatCurrentDate());
        if (getHeartBeatInterval() > 0)
            lastActivityTime = System.currentTimeMillis(); // reset timeout
        byte[] decoded = Utilities.decodeBase64(encoded);
        forwardData(decoded);
    }

    public void onCommHeartBeat(IWebSocketComm webSocketComm, long timestampMillis) {
        if (DEBUG) System.err.println("onCommHeartBeat @" + Utilities.formatCurrentDate());
        if (getHeartBeatInterval() > 0)
            lastActivityTime = System.currentTimeMillis(); // reset timeout
        // just note in the log
        ILog.FINE(getClass(), "Web socket heart-beat @" + timestampMillis + "ms");
    }

    public void onCommTimeout(IWebSocketComm webSocketComm, boolean readTimeout) {
        if (DEBUG) System.err.println("onCommTimeout @" + Utilities.formatCurrentDate());
        ILog.WARNING(getClass(), "Communication link timeout: isReadTimeout=" + readTimeout);
    }

    public void onCommError(IWebSocketComm webSocketComm, Throwable th) {
        if (DEBUG) System.err.println("onCommError @" + Utilities.formatCurrentDate());
        // Matches the class by its name rather than instanceof, so a remote EOF is logged briefly
        // without a stack trace.
        if (th.getClass().getName().equals("org.eclipse.jetty.io.EofException"))
            ILog.INFO(getClass(), "Communication link remotly closed (EOF)");
        else
            ILog.INFO(getClass(), "Communication link error", th);
        // Every reported error closes the link, including send and decode failures raised
        // elsewhere in this class.
        webSocketComm.close(true);
    }

    public void onCommClosing(IWebSocketComm webSocketComm) {
        if (DEBUG) System.err.println("onCommClosing @" + Utilities.formatCurrentDate());
        ILog.FINE(getClass(), "Communication link closing");
        // Zeroing the timestamp makes getRemainingTimeout return 0 and checkTimeout skip.
        lastActivityTime = 0; // no more timeouts
    }

    public void onCommClosed(IWebSocketComm webSocketComm, int closeCode, String closeReason) {
        if (DEBUG) System.err.println("onCommClosed @" + Utilities.formatCurrentDate());
        lastActivityTime = 0; // no more timeouts
        // A close event for a connection already replaced through onCommOpen does not dispose this
        // endpoint.
        if (webSocketComm != this.webSocketComm) {
            return; // ignore this one
        }
        ILog.INFO(getClass(), "Communication link closed");
        dispose();
    }

    /**
     * The same stringTable is passed for every incoming buffer, so its contents persist across
     * calls. Parsing happens on the calling thread, but processing is queued on the worker.
     */
    private void forwardData(byte[] decrypted) {
        if (DEBUG) System.err.println("forwardData @" + Utilities.formatCurrentDate());
        ReadTransaction readTrans = ReadTransaction.from(decrypted, stringTable);
        WorkerTask<Object, ReadTransaction, Object> processRequest = new WorkerTask<Object, ReadTransaction, Object>(null,
                readTrans, null, 10) {
            public Object processQueueTransaction(Object appLink, ReadTransaction readTransaction) {
                if (DEBUG) System.err.println("processQueueTransaction @" + Utilities.formatCurrentDate());
                processTransactions(readTransaction);
                return null;
            }

            public Object execute(Object req, ReadTransaction transaction) throws Exception {
                return processQueueTransaction(req, transaction);
            }
        };
        worker.post(processRequest);
    }

    /**
     * One buffer can hold several transactions, read until readTransaction returns null. A failure
     * in one is logged and the loop goes on. Bytes a handler leaves unread are logged with their
     * transaction code.
     */
    private void processTransactions(ReadTransaction readTransaction) {
        for (; ; ) {
            ReadTransaction trans = readTransaction.readTransaction();
            if (trans == null) {
                break; // no more transactions, done :-)
            }
            int transCode = trans.readByte();
            if (DEBUG)
                System.err.println("processQueueTransaction: code=" + transCode + " -- @" + Utilities.formatCurrentDate());
            try {
                dispatchTransaction(transCode, trans);
            } catch (Throwable th) {
                ILog.SEVERE(getClass(), "Failed transaction processing", th);
            }
            int remaining = trans.getRemainingReadSize();
            if (remaining > 0) {
                ILog.SEVERE(getClass(), "Unread transaction data remaining, size = " + remaining
                        + " for code " + transCode);
            }
        }
    }

    /**
     * Codes 0, 1, 3 and 6 are handled here, and every other code goes to the subclass. A false
     * return from the subclass is logged as an invalid code.
     */
    private void dispatchTransaction(int transCode, ReadTransaction trans) {
        switch (transCode) {
            case 0: { // property manager data
                endPointPropertyManager.readPropMgrData(trans);
                break;
            }
            case 1: { // log message from the client
                // The first byte is the log level, followed by the message string.
                ILog.log(trans.readByte(), "<endpoint>", trans.readString());
                break;
            }

            // The first code-3 transaction builds root and the sender, then calls
            // onClientPropsCreated. Later code-3 transactions apply updates to the existing root.
            case 3: { // root property container
                if (root == null) {
                    root = endPointPropertyManager.createRootContainer(trans, null);
                    propTransSender = new RootPropTransactionSender(endPointPropertyManager, root,
                            worker, this);
                    // more base env. stuff
                    onClientPropsCreated(root);
                } else {
                    endPointPropertyManager.processUpdateTrans(root, trans);
                }
                break;
            }
            case 6: { // property removal
                endPointPropertyManager.processRemoveEvent(trans);
                break;
            }
            // application level transactions
            default: {
                if (!processQueuedTransaction(transCode, trans)) { // subclass handler
                    ILog.SEVERE(getClass(), "Invalid transaction code received. Code = " + transCode + ".");
                }
                break;
            }
        }
    }

    /**
     * The default adds system properties to the client environment. An override that does not call
     * super skips this step.
     */
    protected void onClientPropsCreated(PropCnr client) {
        try {
            client.getEnvironment().getServerEnv().addSystemProperties();
        } catch (PropException e) {
            ILog.SEVERE(getClass(), "Failed to update environment", e);
        }
    }

    /**
     * Return true when the code was recognised and its data read. This runs on the worker thread.
     */
    protected abstract boolean processQueuedTransaction(int transCode, ReadTransaction trans);

    public final boolean isConnected() {
        return webSocketComm.isConnected();
    }

    /**
     * Each transaction is built on the shared writeCache.
     */
    public final SendTransaction createTransaction() {
        return new SendTransaction(writeCache);
    }

    /**
     * Sends are merged. For example, three calls made before the writer runs yield one posted
     * writer and one combined message, because the second and third calls append to pendingSend.
     */
    public final void sendTransaction(SendTransaction trans) {
        // A disconnected link is reported through onCommError, which also closes it, and the
        // transaction is dropped.
        if (!webSocketComm.isConnected()) {
            onCommError(webSocketComm, new IOException("Send failure: communication link is not connected"));
            return;
        }
        if (DEBUG) System.err.println("sendTransaction @" + Utilities.formatCurrentDate());
        synchronized (worker) {
            if (pendingSend != null) {
                pendingSend.append(trans);
                return;
            }
            pendingSend = trans;
        }
        WorkerTask<Object, Object, Object> writer = new WorkerTask<Object, Object, Object>(null, null, null, 0) {

            public Object execute(Object req, Object resp) throws Exception {
                if (DEBUG) System.err.println("sending @" + Utilities.formatCurrentDate());
                SendTransaction trans;
                // Taking and clearing pendingSend under the lock lets the next sendTransaction
                // start a fresh batch with its own writer.
                synchronized (worker) {
                    trans = pendingSend;
                    pendingSend = null;
                }
                // The property-manager data is written with code 0 in front of the batch, the same
                // layout that case 0 of dispatchTransaction reads.
                if (endPointPropertyManager.areNewAtomsPresent()) {
                    SendTransaction preTrans = new SendTransaction();
                    preTrans.appendByte(0);
                    endPointPropertyManager.appendPropMgrData(preTrans);
                    preTrans.append(trans);
                    trans = preTrans;
                }
                byte[] data = trans.getData();
                try {
                    // On the binary path, compression is tried when the property manager enables
                    // it, and a null result keeps the raw bytes; the data is then always
                    // encrypted. On the text path the data is sent as plain Base64.
                    if (webSocketComm.areBinaryDataFramesSupported()) {
                        if (endPointPropertyManager.useWebSocketBinaryFrameCompression()) {
                            byte[] compressed = DataPacket.compress(data, data.length);
                            if (compressed != null) {
                                data = compressed;
                            }
                        }
                        data = dataPacket.encrypt(data, data.length);
                        webSocketComm.send(data);
                    } else {
                        String encoded = Utilities.encodeBase64(data);
                        webSocketComm.send(encoded);
                    }
                } catch (IOException e) {
                    onCommError(webSocketComm, e);
                }
                if (DEBUG) System.err.println("sent @" + Utilities.formatCurrentDate());
                return null;
            }
        };
        worker.post(writer);
    }

    /**
     * Adds DISPOSED once dispose has run, which makes torn-down endpoints show in toString output.
     */
    protected String paramString() {
        String param = sessionInfo.toString() + ",name=" + name;
        if (disposed) {
            param += ",DISPOSED";
        }
        return param;
    }

    public String toString() {
        return getClass().getName() + "@" + Integer.toHexString(hashCode()) + "[" + paramString() + "]";
    }

    /**
     * An empty reference tells callers that this endpoint offers no context-menu support.
     */
    public String getClientContextMenuReference(UIContextMenu menu) {
        // endpoints should override, this one returns an invalid reference
        // to signal missing feature!
        return "";
    }

}
