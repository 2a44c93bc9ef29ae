package com.galvedor.server.client;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.comm.IClientTransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.server.Messages;
import com.galvedor.server.ServerShell;
import com.galvedor.server.WorkerThread;
import com.galvedor.server.app.RuntimeApp;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.prop.IRootPropTransactionSender;
import com.galvedor.server.prop.RootPropTransactionSender;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;

/**
 * Implements processing of all client transactions that are part of the service protocol layer.
 * 
 * @see com.galvedor.comm.IClientTransactionProcessor
 */
public class ClientTransactionProcessor implements IClientTransactionProcessor, IRootPropTransactionSender {

    
    //== Members

    /** Associated end point */
    private ClientEndPoint              endPoint;

    /** Created by {@link #startApp()} */
    private WorkerThread                workerThread;

    /** Thread used to process client transactions */
    private Worker                      worker;

    /** Property manager created on attach */
    private PropMgr                     propMgr;

    /** Realtime application session thread group */
    private VirtualThreadGroup          appThreadGroup;
    
    /** Created by {@link #initializeSession(ReadTransaction)} */
    private RuntimeApp                  runtimeApp;

    /**
     * Created by initializeSession; null until the first property update (code 3) has been
     * handled.
     */
    private ClientSessionGyro           clientSessionGyro;

    /** Client root property container */
    private ClientProps                 clientProps;

    /** Client properties related request */
    private RootPropTransactionSender   rootPropSender;

    /** Client parameters given at construction */
    private final ClientParams          clientParams;

    /** Transmission manager */
    private SessionTransMgr             transMgr;

    /** Application session information */
    private SessionInfo                 sessionInfo;
    
    /** Serial incremented on each busy request */
    private int                         lockSerial;

    /**
     * Set by the user registration in initializeSession; used to create the client session.
     */
    private AppSessionGyro appSessionGyro;


    ///
    //| Setup the client environment from given query params
    //| This must done prior to putting this object into use
    //|
    //| @param queryParams -- Source of the client information
    ///
    ClientTransactionProcessor(ClientParams queryParams) {
        this.clientParams = queryParams;
    }

    /**
     * Gets the client start parameters.
     */
    public ClientParams getClientParams() {
        return clientParams;
    }
    
    /**
     * Attaches to the given end point and transmission manager.
     * 
     * @param endPoint client specific end point
     * @param transMgr handle to the transmission manager
     */
    void attach(ClientEndPoint endPoint, SessionTransMgr transMgr) {
        this.endPoint = endPoint;
        this.transMgr = transMgr;

        //. Create the prop manager once
        if (propMgr == null) {
            // Created on the first attach only; later attaches reuse it. Requires
            // clientParams.app, so the params must have parsed without error.
            propMgr = clientParams.app.createPropMgr(endPoint.getServer());
        }
    }

    /**
     * Start the application and worker thread (see {@link #worker} for details).
     * 
     * @throws IOException if the setup fails
     */
    private void startApp() throws IOException {
        // Each processor may start its worker only once.
        assert worker == null : "Worker is already defined!";
        
        //. Create the application session stuff used by both both Java and JavaScript
        SessionInfo clientSession = endPoint.getSessionInfo();
    
        //.. Create the thread and worker
        this.worker = new Worker(clientSession);
        // The worker is registered on the session before its thread starts.
        clientSession.setWorker(worker);
    
        //.. Create the worker thread
        this.workerThread = new WorkerThread(worker, () -> transMgr.dispose(true));
        
        //. Find the realtime session that user used; otherwise, create it
        ServerShell server = endPoint.getServer();
        // An existing application session for this user is reused with its thread group and
        // session info. Only a missing one gets fresh objects below.
        AppSessionGyro appSession = server.getActiveUserSessions().getAppSessionGyro(server, clientParams);
        if (appSession != null) {
            appThreadGroup = appSession.getAppThreadGroup();
            sessionInfo = appSession.getAppSessionInfo();
        } else {
            sessionInfo = new SessionInfo(null);
            sessionInfo.user = clientParams.user;
        
            //.. This is the location where application threads are (if any)
            appThreadGroup = new VirtualThreadGroup(ThreadGroupType.APP_SESSION, "iiziApp-Session-" + this.clientParams.appID, this.sessionInfo);
            // Application threads run at priority 7, while the worker thread below starts at 6.
            appThreadGroup.setMaximumThreadPriority(7);
        }
        
        //. Start the worker thread in its own client session thread group
        new VirtualThreadGroup(ThreadGroupType.CLIENT_SESSION, "iiziApp-JS-" + endPoint.getServerSessionID(), clientSession, clientParams.app.getCommonClassLoader()).startThread(
                        workerThread, "<worker>", 6);

        //. Give user some feedback
        showMessageInClient(-1, "Starting App", "Configuring your device...");
    }


    @Override
    public void onConnection(SessionTransMgr transMgr) {
        this.transMgr = transMgr;

        //. Create the application stuff
        try {
            // startApp failing disposes the whole connection, so the client never gets a
            // half-started worker.
            startApp();
        } catch (IOException ex) {
            ILog.SEVERE(getClass(), "Failed creation of client end point", ex);
            transMgr.dispose(true);
        }
    }

    @Override
    public void onPause(SessionTransMgr transMgr) {
        //. Nothing to do
    }

    @Override
    public void onReconnected(SessionTransMgr transMgr) {
        //. Resume sending property updates now that we are connected again
        if (rootPropSender != null) {
            // Updates queued while the connection was paused are posted again once it returns.
            rootPropSender.postPropertiesUpdateEvent();
        }
    }

    @Override
    public void onDisposed(SessionTransMgr transMgr) {
        //. Cleanup any user or application object
        if (clientSessionGyro != null) {
            // All session objects are disposed before waiting for the worker thread to exit. The
            // end point is released last.
            clientSessionGyro.dispose();
        }
        if (worker != null) {
            worker.dispose();
        }
        if (clientProps != null) {
            clientProps.dispose();
        }
        if (runtimeApp != null) {
            runtimeApp.dispose();
        }
        
        //. Stop the work thread
        if (workerThread != null) {
            workerThread.awaitExit();
        }
        
        //. Cleanup resources used by client end point
        endPoint.dispose();
    }

    @Override
    public void processTransaction(SessionTransMgr transMgr, ReadTransaction trans) {
        // The first byte selects the transaction. Unknown codes are logged and the rest of the
        // transaction is ignored.
        int transactionCode = trans.readByte();
        switch (transactionCode) {
        case 0:
            //. property
            propMgr.readPropMgrData(trans);
            break;
        case 1:
            //. JS log
            int level = ILog.mapJSLogLevelToJava(trans.readByte());
            ILog.log(level, "<iiziApp-JS>", trans.readString());
            break;
        case 3:
            //. Property update from client being applied on server
            if (clientProps == null) {
                //. Create the client property container
                initializeSession(trans);
            } else {
                propMgr.processUpdateTrans(clientProps, trans);
            }
            break;
        case 6:
            //. Received client removal of (collection) property object
            propMgr.processRemoveEvent(trans);
            break;
        case 9:
            //. Client lock
            boolean lock = trans.readBoolean();
            if (lock) {
                // Lock requests need clientSessionGyro, so they are valid only after setup has
                // completed.
                clientSessionGyro.enterClientLock(true);
            } else {
                clientSessionGyro.exitClientLock();
            }
            break;
        default:
            ILog.SEVERE(getClass(), "Invalid transaction code received. Code = " + transactionCode + ".");
            break;
        }
    }


    /**
     * Processes the first transaction sent from client which is used to setup the application or
     * synchronize with an already existing application.
     * 
     * @param trans all session information
     */
    private void initializeSession(ReadTransaction trans) {
        // Used only for the log message when access is denied.
        SessionInfo info = endPoint.getSessionInfo();
        try {
            // Uses the sessionInfo set by startApp, so startApp must have run before the first
            // code 3 transaction.
            appSessionGyro = endPoint.getServer().getActiveUserSessions().addUser(endPoint.getServer(), sessionInfo, clientParams);
        } catch (UserException ex) {
            ILog.WARNING(getClass(), "User was denied access to application, cause: " + ex.getMessage(),
                         "Client parameters = " + clientParams,
                         "Session = " + info,
                         ex);
            String errMessage;
            SigninResult result = ex.getAuthenticationResult();
            if (result != null) {
                switch (result) {
                case SUCCESS:
                case SUCCESS_CHANGE_PASSWORD:
                    //. Cannot create exception with these results and throw
                    throw new InternalError("Shouldn't be", ex);
                case INVALID_USER:
                case INVALID_PASSWORD:
                    // Invalid user and invalid password share one message, so the client is not
                    // told which part was wrong.
                    errMessage = SigninResult.INVALID_USER_OR_PASSWORD.asString(clientSessionGyro);
                    break;
                default:
                    errMessage = result.englishMessage;
                    break;
                }
                
                //. Close the client
                transMgr.closeClientAuthenticationInfo(errMessage);
                if (clientProps != null) {
                    clientProps.dispose();
                }
            } else {
                //. Generic close of client
                String detailedMessage = ex.getMessage();
                // The message is escaped because closeClient takes HTML.
                detailedMessage = HTMLUtilities.escapeTagValueString(detailedMessage);
                closeClient(detailedMessage);
            }
            return;
        }
        
        //. Create the client property container
        clientProps = propMgr.createRootContainer(trans, clientParams.app.getAppRoot().getModuleProjectPropProvider());
        rootPropSender = new RootPropTransactionSender(propMgr, clientProps, worker, this);
        
        //. Update the system environment
        EnvProps env = clientProps.getEnvironment();
        try {
            env.getServerEnv().addSystemProperties();
        } catch (PropException ex) {
            // A failure to add system properties is logged and setup continues.
            ILog.SEVERE(getClass(), "Failed to update environment", ex);
        }
        
        //. Create the client session and the application
        clientSessionGyro = appSessionGyro.createClientSessionGyro(endPoint, worker, env);
        // A null result means the application session was already disposed, and the client is
        // closed.
        if (clientSessionGyro == null) {
            closeClient(Messages.ClientAppSessionDisposed.asString(clientSessionGyro));
            return;
        }
        runtimeApp = new RuntimeApp(sessionInfo, clientParams.app, propMgr, clientProps, clientSessionGyro, appSessionGyro.getVirtualSpaceVirtualsContainer());
        clientSessionGyro.setApplication(runtimeApp);
        // Updates are flushed only after the application is attached to the client session.
        rootPropSender.flushUpdates();

        //. Initialize the application session for this client
        if (!appSessionGyro.initialize(env, clientSessionGyro)) {
            closeClient(Messages.ClientUnsupportedDevice.asString(clientSessionGyro));
        }
    }


    /** Gets or null if not yet created */
    public ClientProps getClientProps() {
        return clientProps;
    }

    @Override
    public SendTransaction createTransaction() {
        return transMgr.createTransaction();
    }
    
    @Override
    public void sendTransaction(SendTransaction trans) {
        transMgr.sendTransaction(trans);
    }
    
    public void postClientUpdate() {
        if (rootPropSender != null) {
            rootPropSender.postPropertiesUpdateEvent();
        }
    }
    
    /** True if connected to the client */
    @Override
    public boolean isConnected() {
        return transMgr.isConnected();
    }

    @Override
    public String getClientContextMenuReference(UIContextMenu menu) {
        // Valid only after setup has created clientSessionGyro.
        return clientSessionGyro.getClientContextMenuReference(menu);
    }

    /** Requests the remote client to restart */
    public void restartRemoteClient() {
        SendTransaction newTrans = new SendTransaction();
        // Code 12 asks the client to restart.
        newTrans.appendByte(12);
        sendTransaction(newTrans);
    }

    /** Shows a message in the client */
    public void showMessageInClient(int restartTimeSecs, String subject, String bodyHTML) {
        SendTransaction trans = new SendTransaction();
        // Code 126 shows a message; restartTimeSecs is sent in a single byte.
        trans.appendByte(126);
        trans.appendByte(restartTimeSecs);
        trans.appendString(subject);
        trans.appendString(bodyHTML);
        transMgr.sendTransaction(trans);
    }

    /** Closes the client with the given HTML reason */
    public void closeClient(String htmlReason) {
        transMgr.closeClient(htmlReason);
        if (clientProps != null) {
            clientProps.dispose();
        }
    }
    

    /** Set if client is busy (defaults progress and indeterminate) */
    public void setBusy(boolean isOn) {
        // -1 as progress time is sent as 0 because of the +1 shift below.
        setBusy(isOn, null, -2, -1);
    }
    
    /** Set if client is busy and with advanced information */
    public void setBusy(boolean isOn, String message, int progressValue, int progressTimeSecs) {
        int lockHandle;
        synchronized (this) {
            // The serial wraps at 16 bits to fit appendUShort, so 0xffff is followed by 0. The
            // lock gives concurrent callers distinct handles.
            this.lockSerial = (this.lockSerial + 1) & 0xffff;
            lockHandle = this.lockSerial;
        }
        SendTransaction trans = new SendTransaction();
        trans.appendByte(10);
        trans.appendUShort(lockHandle);
        trans.appendBoolean(isOn);
        if (isOn) {
            trans.appendString(message != null ? message : "");
            trans.appendSigned(progressValue);
            // Shifted by one so -1 goes out as 0, and 5 goes out as 6.
            trans.appendByte(progressTimeSecs + 1);
        }
        transMgr.sendTransaction(trans);
    }
    
    /**
     * Gets the current lock handle
     */
    public synchronized int getLockSerial() {
        return lockSerial;
    }

    /** Server pushes public key to client for it to negotiate a shared encryption key */
    @Override
    public void appendPublicKey(SendTransaction trans) {
        clientParams.appendPublicKey(trans);
    }
    
    
    /** Reads the encrypted password from the client and updates the user */
    @Override
    public void updateAuthentication(ReadTransaction trans) throws Exception {
        clientParams.updatePassword(trans);
    }
    
}
