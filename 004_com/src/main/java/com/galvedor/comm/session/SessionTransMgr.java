package com.galvedor.comm.session;

import com.galvedor.GConstants;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.comm.GCloseCodes;
import com.galvedor.comm.GManagementConstants;
import com.galvedor.comm.IClientTransactionProcessor;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.comm.statistics.SessionStatistics;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.virtual.VirtualThreads;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;

/**
 * Handles a session's connection and incoming/outgoing messages.
 */
public class SessionTransMgr implements GConstants, GCloseCodes, GManagementConstants, ITransactionCreator, TransactionCommListener, ISessionTransMgr {

	/**
	 * The check matches the Jetty WebSocket core exception package, including sub-packages, by
	 * class name, so no Jetty type is referenced here.
	 */
	private static boolean isWebSocketException(Throwable aDriverExc) {
		Class<?> exclass = aDriverExc.getClass();
		String name = exclass.getName();
		return name.startsWith("org.eclipse.jetty.websocket.core.exception.");
	}

	private ITransactionProcessor processor;
	private boolean connectionNotified; // processor associated to a connection has already been notified
	private SessionID sessionId;
	private SessionStatistics statistics = new SessionStatistics();

	/* -------------------------  SESSION MANAGEMENT ----------------------- */
	private final SendTransaction[] sendBacklog;	// ring buffer of sent transactions kept for reconnection
	/**
	 * Once the ring is full, this slot also holds the oldest entry.
	 */
	private int backlogIndex;

	/* ------------------------ SEND/RECEIVE SERIALS ------------------------ */

	private int sendSerial = 1;			// guarded by this 
	private int receiveSerial = 1;
	
	/* --------------------------- COMMUNICATION  ---------------------------- */
	private TransactionComm comm;

	/* ------------------------ RECONNECTION SUPPORT --------------------------*/
	private ReconnectState reconnectState;
	private int reconnectRetries;

	/**
	 * On a reconnecting instance this holds the requested ID and serial. On a previous manager, an
	 * empty instance marks it as being taken over.
	 */
	static private class ReconnectState {
		private String reconnectId;
		private int lastSerial;
		private SessionID previousSession;
	}

	/* ----------------------- SESSION/CONNECTION TIMES ----------------------
	 * Keep track of last heart-beat time to be able to send heart-beat 
	 * according to the heart-beat time-out.
	 */
	private long lastHeartBeatTime;

	/* #############################################################################################
	 *                              CONSTRUCTOR AND PROPERTIES
	 * ############################################################################################# */

	/** <p>Constructor for a new session. Notice that a processor must always be assigned for a
	 * new connection.</p>
	 * @param aTransProcessor transaction processor 
	 */
	public SessionTransMgr(ITransactionProcessor aTransProcessor) {
		this(aTransProcessor, null, 0);
	}
	
	/** Checks if reconnection to a session is legal
	 * 
	 * @param aReconnectId the requested reconnection aReconnectId
	 * @param aRemoteAddr the IP address
	 * @return true if legal, false otherwise
	 */
	public static boolean isReconnectionInstance(String aReconnectId, String aRemoteAddr) {
		SessionID previousSession = SessionID.lookup(aReconnectId);
		if (previousSession == null) {
			ILog.INFO(SessionID.class, "Attempt from " + aRemoteAddr + " to reconnect to session ID " + aReconnectId + " failed, it has been disposed of");
			return false;
		}
		return true;
	}

	/** <p>Constructor for a reconnection instance, to be associated to a 
	 * ReconnectID for initialization.</p>
	 * @param aRemoteAddr remote address
	 * @param aReconnectId reconnection ID
	 * @param aLastReceivedSerial reconnection aLastReceivedSerial
	 */
	public static SessionTransMgr createReconnectionInstance(SocketAddress aRemoteAddr, String aReconnectId, int aLastReceivedSerial) {
		SessionID previousSession = SessionID.lookup(aReconnectId);
		if (previousSession == null)
			return new SessionTransMgr(null, aReconnectId, 0);
		else {
			SessionTransMgr previousTransactionManager = (SessionTransMgr)previousSession.getTransactionManager();
			// The reconnection instance shares the previous manager's processor.
			return new SessionTransMgr(previousTransactionManager.processor, aReconnectId, aLastReceivedSerial);
		}
	}

	/** Private constructor
	 * 
	 * @param aProcessor the processor
	 * @param aReconnectId the reconnection aReconnectId
	 * @param aLastReceivedSerial the last received serial from Server, for reconnection only
	 */
	private SessionTransMgr(ITransactionProcessor aProcessor, String aReconnectId, int aLastReceivedSerial) {

		// Initialize session manager
		processor = aProcessor;
		// The backlog capacity is fixed for the life of this manager and limits how far back a
		// reconnection can resend.
		sendBacklog = new SendTransaction[SessionMgr.getInstance().getMaxTransactionQueue()];

		// Initialize reconnection state, if there is one
		if (aReconnectId == null) {
			
			// Regular connection, create new session
			sessionId = new SessionID(this, false);
		}
		else {

			// Reconnecting session
			sessionId = new SessionID(this, true);
			reconnectState = new ReconnectState();
			reconnectState.reconnectId = aReconnectId;
			reconnectState.lastSerial = aLastReceivedSerial;
		}
	}

	/**
	 * Assigns a transaction communication handler for transmitting/receiving packets.
	 * @param aTransactionComm the transaction communication handler to assign
	 */
	public void assignTransactionComm(TransactionComm aTransactionComm) {
		comm = aTransactionComm;
	}

	/**
	 * Gets the currently assigned transaction processor
	 * @return the processor
	 */
	public ITransactionProcessor getProcessor() {
		return processor;
	}

	/* #############################################################################################
	 *                               GET SESSION PROPERTIES
	 * ############################################################################################# */

	/**
	 * Gets the session statistics container
	 * @return the statistics
	 */
	@Override
	public SessionStatistics getSessionStatistics() {
		return statistics;
	}

	/** Checks timeouts
	 * 
	 * @param aCurrentTime the current timestamp
	 * @param anHeartBeatTimeOut
	 * @param aDormantTimeout
	 * @param anIdleTimeout
	 */
	void checkTimeouts(long aCurrentTime, long anHeartBeatTimeOut, long aDormantTimeout, long anIdleTimeout) {

		long pausedTime, duration;

		/* ------------------- PERFORM TIME-OUT CHECKS ----------------- */

		// Check communication time-out
		pausedTime = statistics.getDormantStartTime();
		// A dormant start time of 0 means the session is not dormant.
		if (pausedTime != 0) {

			// Throw away paused session after the dormant time-out
			duration = aCurrentTime - pausedTime;
			if (duration >= aDormantTimeout) {
				ILog.INFO(getClass(), "Session dormant time-out reached: " + sessionId.getLogString() + ", duration " + Utilities.formatDurationMillis(duration));
				dispose(false);
				return;
			}
		}
		else if (anIdleTimeout >= 0) {
			duration = aCurrentTime - statistics.getLastActivityTime();

			// Reconnection takes at most 60 seconds to complete
			if (reconnectState != null && (duration >= Math.min(60000L, anIdleTimeout))) {
				ILog.INFO(getClass(), "Reconnect completion idle time-out reached: " + sessionId.getLogString() + ", duration " + Utilities.formatDurationMillis(duration));
				dispose(false);
				return;
			}

			// Check for idle time-out
			if (duration >= anIdleTimeout) {
				ILog.INFO(getClass(), "Session idle time-out reached: " + sessionId.getLogString() + ", duration " + Utilities.formatDurationMillis(duration));
				dispose(false);
				return;
			}
		}

		// Send heart-beat when the heart-beat time-out has passed
		if (aCurrentTime - lastHeartBeatTime >= anHeartBeatTimeOut) {
			try {
				TransactionComm transactionComm = comm;
				if (transactionComm != null && transactionComm.isConnected()) {
					lastHeartBeatTime = System.currentTimeMillis();
					transactionComm.sendHeartBeat();
				}
			} catch (IOException exc) {
				ILog.INFO(getClass(), "Failed sending heart-beat to session " + sessionId.getLogString() + ": " + exc.getMessage());
			} catch (RuntimeException wse) {
				// Jetty WebSocket exceptions are treated like I/O failures and only logged. Any
				// other runtime exception propagates.
				if (!isWebSocketException(wse))
					throw wse;
				ILog.INFO(getClass(), "Failed sending heart-beat to session " + sessionId.getLogString() + ": " + wse.getMessage());
			}
		}
	}

	/* #############################################################################################
	 *                                    CONTROL SESSION
	 * ############################################################################################# */

	/** Disposes of already assigned session. Disposing of a session is irreversible.
	 */
	public void dispose(boolean anAbort) {
		sessionId.requestDispose(anAbort);
	}

	/** Obtains a snapshot of session statistics.
	 * 
	 * @returns the snapshot
	 */
	synchronized public SessionStatistics getStatisticsSnapshot() {
		return statistics.getStatisticsSnapshot();
	}

	/* #############################################################################################
	 *                                     CONNECTION STATE
	 * ############################################################################################# */

	/** Obtains the session ID.
	 * 
	 * @return the identifier
	 */
	public SessionID getSession() {
		return sessionId;
	}

	/**
	 * Obtains the session ID as a string.
	 * 
	 */
	public String getSessionID() {
		return sessionId.getSessionID();
	}
	
	/** Disposes of this instance, closes any open channel.
	 * 
	 */
	@Override
	public void doDispose(boolean anAbort) {

		// Clear reconnection state on abort
		if (anAbort)
			reconnectState = null;
		ILog.INFO(getClass(), "Connection disposed: " + sessionId.getLogString());
		statistics.setClosed(anAbort ? SessionConnectionStatistics.State.DISPOSED_ABORT : SessionConnectionStatistics.State.DISPOSED);

		// Close connection
		if (anAbort)
			disposeComm();
		else
			closeComm(1000);

		// Notify processor about disposal
		if (connectionNotified) {
			ITransactionProcessor transProcessor = processor;
			if (transProcessor != null)
				transProcessor.onDisposed(this);
		}
	}

	/** Disposes of communication channel.
	 * 
	 */
	private void disposeComm() {
		TransactionComm privComm = comm;
		comm = null;
		if (privComm != null)
			privComm.close();
	}

	/** Obtains the current state of the connection.
	 * 
	 * @return the current state
	 */
	public SessionConnectionStatistics.State getCurrentState() {
		return statistics.getCurrentState();
	}

	/**
	 * Gets whether the connection is in the connected state.
	 * 
	 * @return true if connected
	 */
	public boolean isConnected() {
		return statistics.getCurrentState() == SessionConnectionStatistics.State.CONNECTED;
	}

	/** Checks if disconnected (i.e. disposed of)
	 * 
	 * @return true of disconnected, false if paused
	 */
	public boolean isDisconnected() {
		SessionConnectionStatistics.State current = statistics.getCurrentState();
		return (current == SessionConnectionStatistics.State.DISPOSED) || (current == SessionConnectionStatistics.State.DISPOSED_ABORT);
	}

	/** Checks if paused or broken
	 * 
	 * @return true if paused or broken
	 */
	public boolean isPaused() {
		SessionConnectionStatistics.State current = statistics.getCurrentState();
		return (current == SessionConnectionStatistics.State.PAUSED) || (current == SessionConnectionStatistics.State.BROKEN);
	}

	/** Forcefully pauses a connection because it is to be interrupted by a reconnection. 
	 * Immediately switches over state.
	 */
	void pauseConnection() {
		ILog.INFO(getClass(), "Connection paused: " + sessionId.getLogString());
		statistics.setClosed(SessionConnectionStatistics.State.PAUSED);
		ITransactionProcessor transProcessor = processor;
		if (transProcessor != null)
			transProcessor.onPause(this);

		// Close communication channel without abort
		disposeComm();
	}

	/** Pauses a regular connection for a possible resume later on. 
	 * 
	 * @return true on success, false otherwise
	 */
	public boolean doPause() {
		TransactionComm privComm = comm;
		// This returns false when there is no open channel, and the caller then uses
		// pauseConnection.
		if (privComm == null || !privComm.isConnected())
			return false;
		ILog.INFO(getClass(), "Connection paused: " + sessionId.getLogString());
		statistics.setClosed(SessionConnectionStatistics.State.PAUSED);
		ITransactionProcessor transProcessor = processor;
		if (transProcessor != null)
			transProcessor.onPause(this);

		// Close communication channel
		closeComm(4000);
		return true;
	}

	/* #############################################################################################
	 *              SEND TRANSACTIONS WITH ADDITIONAL TRANSACTION MANAGER FOR HANDLING DATA
	 * ############################################################################################# */

	/**
	 * Creates a new send transaction
	 * @return the new transaction
	 */
	@Override
	public SendTransaction createTransaction() {
		TransactionComm privComm = comm;
		return privComm != null ? privComm.createTransaction() : null;	
	}
	
	/*#############################################################
	 * 
	 * 
	 * 
	 * RECEIVING TRANSACTIONS
	 * 
	 * 
	 * 
	 ###############################################################*/

	@Override
	synchronized public void onCommConnected(TransactionComm aComm) {

		setProperty("original.remote.addr", aComm.getRemoteAddr());
		
		// Disconnect unless this is a legal reconnection
		if (processor == null && reconnectState != null) {
			// An instance built for an ID that no longer exists has no processor. It is refused
			// with 4001 before the channel is assigned.
			aComm.close(4001, "iz!4001");
			dispose(true);
			return;
		}

		comm = aComm;

		if (reconnectState != null) {

			// Reconnect session
			String reconnectId = reconnectState.reconnectId;
			if (reconnectId == null) {
				ILog.SEVERE(getClass(), "Reconnection state present, but no ReconnectID is set");
				dispose(true);
			}
			else
				reconnect(reconnectId);
		}
		else {

			// Regular connection: keep track of connected time
			statistics.setConnected();

			// Send information about successful session creation
			SendTransaction transaction = createManagementTransaction(10);
			transaction.appendString(sessionId.getSessionID());
			// The dormant time-out is sent in whole seconds, so 90500 ms becomes 90.
			transaction.appendUnsigned((int)(SessionMgr.getInstance().getDormantTimeout() / 1000L));// maximum time for client to back-up

			// Append public key for processor managing data transfer
			if (processor instanceof IClientTransactionProcessor) {
				IClientTransactionProcessor clientTransProcessor = (IClientTransactionProcessor)processor;
				clientTransProcessor.appendPublicKey(transaction);

			}
			sendRaw(transaction, 0, true);

			// Notify processor
			connectionNotified = true;
			processor.onConnection(this);
		}
	}

	/** Processor data, handling data transfer
	 * 
	 * @param aComm the communication
	 * @param aReadTrans the transaction, guaranteed to have marker positioned at end of data
	 * @param aResultSize the sum of the whole message size. The sum of all incoming WebSockets frame sizes.
	 */
	@Override
	public void onCommData(TransactionComm aComm, ReadTransaction aReadTrans, int aResultSize) {

		// Keep track of received data
		statistics.onReceived(aReadTrans);
		// Any new data cancels an earlier dispose request (sub-code 13). Only an error or a
		// closure that follows the request with no data in between disposes the session instead of
		// pausing it.
		remoteDisposeRequested = false;

		// Process incoming transaction
		try {
			dispatchTransaction(aReadTrans);
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Fatal error processing incoming transaction", "Reconnecting session = " + sessionId.getFullLogInfo(), t);
			dispose(true); // clean up connection and session
		}
	}

	@Override
	public void onCommHeartBeat(TransactionComm aComm, long anExecTime) {
		statistics.setHeartBeatDuration(anExecTime);
	}
	
	/** Processes time-out for reading during connect or authentication phases 
	 * 
	 * @param aComm the communication
	 * @param aWasPingSent if true, a ping was sent and no response found, false if a scheduled time-out
	 */
	@Override
	public void onCommTimeout(TransactionComm aComm, boolean aWasPingSent) {
		// Only a timed-out ping triggers a new ping. Scheduled time-outs are ignored.
		if (aWasPingSent)
			requestPingPong();
	}

	/** Processes read error
	 * 
	 * @param aComm the communication
	 * @param anExc the exception
	 */
	@Override
	public void onCommError(TransactionComm aComm, Throwable anExc) {
		// After a remote dispose request, an error ends the session instead of leaving it BROKEN
		// for reconnection.
		if (remoteDisposeRequested) {
			ILog.INFO("Session is disposed due to communication error upon remote request, error: error " + anExc.getMessage() + ", session " + sessionId.getLogString());
			dispose(false);
			return;
		}
		String msg = anExc.getMessage();
		if (msg == null)
			msg = "<unknown>";
		if ((anExc instanceof IOException) || isWebSocketException(anExc))
			ILog.INFO(getClass(), "Session entering broken state due to communication error", msg, "session " + sessionId.getLogString());
		else
			ILog.SEVERE(getClass(), "Session entering broken state due to internal program error", msg, "session " + sessionId.getLogString(), anExc);
		setProperty("comm.error", msg);
		statistics.setClosed(SessionConnectionStatistics.State.BROKEN);

		// Notify processor about paused condition, client may reconnect soon
		ITransactionProcessor transProcessor = processor;
		if (transProcessor != null)
			transProcessor.onPause(this);

		// Dispose of communication channel
		disposeComm();
	}

	/** Processes the closing of the connection
	 * 
	 * @param aComm the communication
	 */
	@Override
	public void onCommClosing(TransactionComm aComm) {
		SessionConnectionStatistics.State state;
		synchronized (this) {
			state = statistics.getCurrentState();
			ILog.INFO(getClass(), "Closing " + state.toString().toLowerCase() + " connection: session " + sessionId.getLogString());
			// A paused or broken session keeps its state, so it is not overwritten with CLOSING.
			if (state == SessionConnectionStatistics.State.BROKEN || state == SessionConnectionStatistics.State.PAUSED)
				return;
		}
		statistics.setClosed(SessionConnectionStatistics.State.CLOSING);
	}

	/** Processes the closure of the connection
	 * 
	 * @param aComm the communication
	 * @param aCode the close code
	 * @param aReason the close reason
	 */
	@Override
	public void onCommClosed(TransactionComm aComm, int aCode, String aReason) {

		String reason = GCloseCodes.getCloseCodeDescription(aCode);
		// After a remote dispose request, a closure ends the session whatever its close code.
		if (remoteDisposeRequested) {
			ILog.INFO("Session is disposed due to connection closure upon remote request, session " + sessionId.getLogString() + ", close code  [" + aCode + "] " + reason);
			dispose(false);
			return;
		}
		synchronized (this) {
			SessionConnectionStatistics.State state = statistics.getCurrentState();
			// The pause has already been handled, so onPause is not issued a second time.
			if (state == SessionConnectionStatistics.State.BROKEN || state == SessionConnectionStatistics.State.PAUSED) {
				ILog.INFO(getClass(), "Connection closed: " + state.toString().toLowerCase() + " session " + sessionId.getLogString());
				return;
			}
		}

		// Add reason
		if (reason == null)
			reason= "";
		// Code 4000 and codes 1004 to 3999 leave the session BROKEN and open to reconnection.
		// Codes 1000 to 1003 and 4001 and above dispose of it, so the 1000 used by doDispose is
		// final.
		if (aCode == 4000 || (aCode > 1003 && aCode < 4000)) {

			// It is possible to reconnect, though, current session should be cleared up directly though
			ILog.INFO(getClass(), "Connection paused due to connection closure [" + aCode + "] " + reason + ", " + sessionId.getLogString());
			statistics.setClosed(SessionConnectionStatistics.State.BROKEN);

			// Dispose of communication channel and notify processor about paused condition, client may reconnect soon
			disposeComm();
			ITransactionProcessor transProcessor = processor;
			if (transProcessor != null)
				transProcessor.onPause(this);
		}
		else {

			// Communication closed and no pause possibility
			ILog.INFO(getClass(), "Connection closed [" + aCode + "] " + reason + ", " + sessionId.getLogString());
			dispose(false);
		}
	}


	/* #############################################################################################
	 *                                      RECEIVE TRANSACTIONS
	 * ############################################################################################# */

	/** Dispatches an incoming transaction with the session info assigned to the current thread.
	 * 
	 * @param aReadTrans the transaction to process
	 */
	private void dispatchTransaction(ReadTransaction aReadTrans) {

		// Assign thread to the session for the duration of the processing
		boolean assigned = sessionId.getSessionInfo().assignThread();
		try {

			// Get main part of transaction separate from sub-transactions
			int receivedSerial = aReadTrans.readUShort();

			// Serial 0 denotes management transactions for internal protocol controls
			if (receivedSerial == 0)
				processManagementTransactions(aReadTrans);
			else {

				// Validate serial and update with new receive serial, serials cycle from 1 to 65535
				if (receivedSerial != receiveSerial) {
					ILog.SEVERE(getClass(), "Invalid serial received, expected " + receiveSerial + " but got " + receivedSerial + ", session " + sessionId.getLogString());
					sessionId.requestDispose(true);
					return;
				}
				// The incoming serial wraps the same way as the send serial, skipping 0.
				if (++receiveSerial > 65535)
					receiveSerial = 1;

				// Process incoming data, notice what only internal management sub-transactions are allowed during reconnection
				if (reconnectState != null) {
					ILog.SEVERE(getClass(), "Invalid normal transaction code " + aReadTrans.getByte() + " received during reconnection phase, aborting session", sessionId.getFullLogInfo(), "Serial = " + receivedSerial);
					doDispose(true);
					return;
				}
				else
					processSubTransactions(aReadTrans);
			}

			// Validate incoming data size and write warning on detecting inconsistant transactions
			int extra = aReadTrans.getRemainingReadSize();
			// Leftover data is only logged. The transaction is not rejected.
			if (extra > 0)
				ILog.WARNING(getClass(), "Remaining data after transaction processing: size = " + extra, sessionId.getFullLogInfo());
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Failed transaction processing", sessionId.getFullLogInfo(), t);
			doDispose(true);
		} finally {
			if (assigned)
				SessionInfo.unassignThread();
		}
	}


	/** <p>Processes all incoming sub-transactions.</p>
	 * 
	 * @param aReadTrans the wrapper for transactions
	 */
	private void processSubTransactions(ReadTransaction aReadTrans) {

		// Process all available sub-transactions
		while (true) {

			// Obtain next sub-transaction, break loop if it was the end
			ReadTransaction subTrans = aReadTrans.readTransaction();
			if (subTrans == null)
				break;

			// Let transaction processor process the sub-transaction
			int code = subTrans.getByte();
			processor.processTransaction(this, subTrans);

			// Validate transaction data, remaining data after a disconnect is not worth a warning
			int extra = subTrans.getRemainingReadSize();
			// Leftover data is not warned about once the session has been disposed of, for example
			// by the processor.
			if (extra > 0 && !isDisconnected())
				ILog.WARNING(getClass(), "Remaining data after sub-transaction processing: code = " + code + ", size = " + extra, sessionId.getFullLogInfo());
		}
	}


	private boolean remoteDisposeRequested;

	/** <p>Processes all incoming management transactions.</p>
	 * 
	 * @param aReadTrans the wrapper for transactions
	 */
	private void processManagementTransactions(ReadTransaction aReadTrans) {

		// Process all available sub-transactions
		while (true) {

			// Obtain next sub-transaction, break loop if it was the end
			ReadTransaction manTrans = aReadTrans.readTransaction();
			if (manTrans == null)
				break;

			// Process the sub-transaction. Write a warning on detecting inconsistent transactions.
			int sub = processManagementSubTransaction(manTrans, aReadTrans);
			int extra = manTrans.getRemainingReadSize();
			if (extra > 0)
				ILog.WARNING(getClass(), "Remaining data after management sub-transaction processing, code = " + sub + ", size = " + extra, sessionId.getFullLogInfo());
		}
	}

	/** <p>Processes an incoming management sub-transaction.</p>
	 * 
	 * @param aManTrans
	 * @param aReadTrans
	 * 
	 * @return the sub-transaction code that can be used as a diagnostic code in case of problems
	 */
	private int processManagementSubTransaction(ReadTransaction aManTrans, ReadTransaction aReadTrans) {

		// Every management sub-transaction must start with 127. Anything else aborts the session
		// and returns -1.
		int code = aManTrans.readByte();
		if (code != 127) {
			ILog.SEVERE(getClass(), "Unknown management sub-transaction received, code = " + code, sessionId.getFullLogInfo());
			dispose(true);
			return -1;
		}

		// Process sub-transaction with management code
		code = aManTrans.readByte();
		switch (code) {

			/* ------------------ Client log notification ---------------*/
			case 1:
				int notificationType = aManTrans.readByte();
				String username = aManTrans.readString();
				ILog.log(ILog.mapJSLogLevelToJava(notificationType), sessionId.getLogString() + ": " + username);
				break;

			/* ------------------------ REQUEST DISPOSE --------------------*/
			case 13:
				remoteDisposeRequested = true;
				break;
				
			/* ---------------------- RECONNECTION SUPPORT -------------------*/

			case 11:
				// Sub-code 11 is the client's acknowledgement that completes a reconnection
				// started in reconnect.
				if (reconnectState == null)
					ILog.SEVERE(getClass(), "Reconnect instance is missing");
				else if (processor == null)
					ILog.SEVERE(getClass(), "Reconnect processor instance is missing");
				else {
					
					// Save current transaction manager before the switch
					SessionID currentSession = sessionId;
					// sessionId here is the ID taken over from the previous manager in reconnect,
					// and it is read before reassign is called.
					SessionTransMgr previousTransactionManager = (SessionTransMgr)currentSession.getTransactionManager();
					
					// Switch over session IDs
					sessionId.reassign(this, reconnectState.previousSession);
					
					ILog.INFO(SessionID.class, "Successful reconnection of session " + sessionId.getLogString());
					statistics.setReconnected(previousTransactionManager.statistics);
				
					// All done reconnecting
					reconnectState = null;

					// Notify processor that connection was successfully reconnected
					processor.onReconnected(this);
				}
				break;
			
			case 12:
				throw new InternalError("MT_RESEND_TRANS not implemented yet");

			/* ---------------------- ENCRYPTED AUTHENTICATION INFO ------------------------*/
			case 14:
				// Authentication data needs both an assigned user and a client processor. Any
				// failure aborts the session.
				SessionUserIdentifier userId = sessionId.getSessionInfo().user;
				String errorMsg = null;
				if (userId == null)
					errorMsg = "SessionUserIdentifier is not assigned";

				// Process authentication info only for a client session
				else if (processor instanceof IClientTransactionProcessor) {
					IClientTransactionProcessor clientManager = (IClientTransactionProcessor)processor;
					try {
						clientManager.updateAuthentication(aManTrans);
					} catch (Exception exc) {
						ILog.SEVERE(getClass(), "Failed decrypting password:\n\n   >>>> PLEASE VERIFY JAVA INSTALLATION: JCE Jars must be installed in JDK's \"lib/security\" directory,"
								+ "\n\n        i.e. Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files\n\n", sessionId.getFullLogInfo(), exc);
						sessionId.requestDispose(true);
					}
				}
				else
					errorMsg = "Transaction processor " + processor + " does not implement " + IClientTransactionProcessor.class.getName();
				if (errorMsg != null) {
					ILog.SEVERE(getClass(), errorMsg, sessionId.getFullLogInfo());
					sessionId.requestDispose(true);
				}
				break;

			/* ------------------------ PING/PONG --------------------*/
			case 250:
				// The peer's timestamp is echoed back unchanged in sub-code 251.
				long ns = aManTrans.readLong64();
				sendPong(ns);
				break;
			case 251:
				// This is the round trip in nanoseconds. It is only meaningful for pings this side
				// sent, since System.nanoTime values are comparable only within one JVM.
				ns = System.nanoTime() - aManTrans.readLong64();
				statistics.onPong(ns);
				break;

			/* ------------------------ BACK-UP RANGE --------------------*/
			case 252:
				int wantedSerial = aManTrans.readUShort();
				// The peer reports the serial it expects next. With no result array, this only
				// trims backlog entries older than that serial. Every transaction sent by
				// sendTransaction carries such a report for the other side.
				getBacklogRange(wantedSerial, null);
				break;

			default:
				ILog.SEVERE(getClass(), "Unknown management transaction received, sub-code = " + code, sessionId.getFullLogInfo());
				sessionId.requestDispose(true);
		}
		return code;
	}

	/* #############################################################################################
	 *                                    RECONNECTION SUPPORT
	 * ############################################################################################# */

	/**
	 * <p>Closes the communication channel with a certain code, without waiting for any
	 * completion. The method can be called by any thread.</p>
	 *
	 * @param aCode the close code
	 */
	private void closeComm(int aCode) {
		// Unlike disposeComm, this keeps the field pointing at the closed channel.
		TransactionComm privComm = comm;
		if (privComm != null) {
			privComm.close(aCode, "iz!" + aCode);
			privComm = null;
		}
	}

	/** <p>Reconnects the current session to a previous session.</p>
	 * 
	 * @param aReconnectId the ID to reconnect to
	 */
	private void reconnect(String	aReconnectId) {

		// Search for existing session
		int code;
		SessionID previousSession = SessionID.lookup(aReconnectId);
		if (previousSession != null) {

			// Log reconnection attempt
			ILog.INFO(SessionID.class, "Reconnection to session ID " + aReconnectId + " from " + sessionId.getLogString());

			// Obtain exclusive lock on the previous transaction manager
			SessionTransMgr previousTransactionManager = (SessionTransMgr)previousSession.getTransactionManager();
			synchronized (previousTransactionManager) {

				// Only one session can hold the reconnection state at a time
				System.err.println("\n\n*** Reconnect session, occupied = " + (previousTransactionManager.reconnectState != null) + " ***\n\n");

				// Only one reconnection can hold the previous manager at a time. A second one is
				// closed with 4002.
				if (previousTransactionManager.reconnectState != null) {
					code = 4002;
					ILog.WARNING(SessionID.class, "Cannot reconnect to already reconnecting session ID " + aReconnectId + " from " + sessionId.getLogString());
				}
				else {

					// Mark the previous session as being reconnected to prevent multiple reconnects to the same session
					previousTransactionManager.reconnectState = new ReconnectState();

					try {
						SessionConnectionStatistics.State currentState = previousTransactionManager.getCurrentState();
						switch (currentState) {

							// Session has not yet been paused (i.e. during initialization, closing or still up). 
							case INITIALIZING:
							case CLOSING:
							case CONNECTED:

								// Retry at most 5 times
								if (reconnectRetries++ >= 5) {
									code = 4002;
									ILog.WARNING(SessionID.class, "Cannot reconnect to " + currentState + " session ID " + aReconnectId + " from " + sessionId.getLogString() + ", retried connection " + reconnectRetries + " times with a waiting period of 300 milliseconds");
									break;
								}

								// Pause the other connection and try a reconnect for this session again
								previousTransactionManager.reconnectState = null;

								// The retry runs on another thread, outside the lock on the
								// previous manager. doPause closes an open channel with 4000.
								// Otherwise pauseConnection forces the PAUSED state, so the retry
								// finds PAUSED.
								VirtualThreads.getVirtualThreads().startThread(() -> {
									ILog.WARNING(SessionID.class, "Reconnect to " + currentState + " session ID " + aReconnectId + " from " + sessionId.getLogString() + " --> pausing other session and attempting a retry.");
									if (!previousTransactionManager.doPause()) 
										previousTransactionManager.pauseConnection();

									// Wait before retrying
									try { Thread.sleep(300L); }catch(InterruptedException exc) {}
									ILog.WARNING(SessionID.class, "Retry of reconnection to session ID " + aReconnectId + " from " + sessionId.getLogString() + " again");
									reconnect(aReconnectId);
								});

								// Return, the finally clause below clears up
								return;

							case PAUSED:
							case BROKEN:
								// -----------  PERFORM RECONNECTION ------------

								synchronized (this) {

									// Obtain transactions from the back-up serial of the previous session
									SendTransaction[] resendTransactions = previousTransactionManager.getBacklogSendTransactions(reconnectState.lastSerial);
									if (resendTransactions == null) {
										code = 4003;
										break;
									}

									SendTransaction transaction = createManagementTransaction(11);

									// Copy serials of the previous session
									receiveSerial = previousTransactionManager.receiveSerial;
									sendSerial = previousTransactionManager.sendSerial;

									// Append counts and send
									transaction.appendUShort(receiveSerial);
									// Sub-code 11 carries the next expected serial and the resend
									// count. It is followed by one sub-code 12 per backlog
									// transaction, oldest first, all sent with serial 0.
									transaction.appendUnsigned(resendTransactions.length);
									sendRaw(transaction, 0, true);

									// Send all the resend transactions
									if (resendTransactions.length > 0) {
										for (SendTransaction resendTransaction : resendTransactions) {
											transaction = createManagementTransaction(12);
											transaction.append(resendTransaction);
											sendRaw(transaction, 0, true);
										}
									}

									// Take over the previous session ID, keeping the current one for the switch-over
									SessionID removedId = previousTransactionManager.sessionId;
									reconnectState.previousSession = sessionId; // assign swap id
									sessionId = removedId; // re-used id
									
									// Take over statistics from previous manager
									statistics = previousTransactionManager.statistics;
								}

								// Middle-way completion of reconnection
								ILog.INFO(SessionID.class, "Waiting for Client acknowledge of successful reconnection of session " + sessionId.getLogString());
								return;

							// Connection has already been disposed of
							case DISPOSED:
							case DISPOSED_ABORT:
								code = 4001;
								break;

							default:
								ILog.SEVERE(getClass(), "Unknown current connection state = " + currentState, "Reconnection session = " + sessionId.getFullLogInfo());
								dispose(true);
								return;
						}
					} finally {
						// The marker on the previous manager is released on every path except a
						// completed hand-over, including the retry path and the 4003 path.
						if (reconnectState == null || reconnectState.previousSession == null)
							previousTransactionManager.reconnectState = null;
					}
				}
			}
		}
		else if (SessionID.isKnown(aReconnectId)) {

			// Session existed, but is no longer valid
			ILog.INFO(SessionID.class, "Attempt from " + sessionId.getLogString() + " to reconnect to session ID " + aReconnectId + " failed: it has been disposed of");
			code = 4001;
		}
		else {

			// ID was not found, possibly an attack attempt
			ILog.WARNING(SessionID.class, "Attempt from " + sessionId.getLogString() + " to reconnect to session ID " + aReconnectId + " failed: possible attack?", "Reconnection session = " + sessionId.getFullLogInfo());
			// An unknown ID is aborted, and the channel is closed without a close code.
			dispose(true);
			return;
		}

		// Clean up current session and disconnect
		reconnectState = null;
		closeComm(code);
		dispose(false);
	}

	/* #############################################################################################
	 *                                     TRANSACTION CREATION
	 * ############################################################################################# */

	/** Creates a new management transaction with a given sub-code. The management code
	 * is always 127.
	 * 
	 * @param aTransCode management transaction
	 * @return the transaction
	 */
	private SendTransaction createManagementTransaction(int aTransCode) {
		// Management transactions are always sent with serial 0 and are never kept in the backlog.
		SendTransaction manTrans = new SendTransaction();
		manTrans.appendByte(127);
		manTrans.appendByte(aTransCode);
		return manTrans;
	}

	public void requestPingPong() {
		SendTransaction manTrans = createManagementTransaction(250);
		manTrans.appendLong64(System.nanoTime());
		// Sends are serialized with sendTransaction on this lock, so the bytes of different
		// transactions are never interleaved.
		synchronized(this) {
			sendRaw(manTrans, 0, true);
		}
	}
	
	private void sendPong(long aNs) {
		SendTransaction manTrans = createManagementTransaction(251);
		manTrans.appendLong64(aNs);
		synchronized(this) {
			sendRaw(manTrans, 0, true);
		}
	}

	/* #############################################################################################
	 *                                     SEND TRANSACTIONS
	 * ############################################################################################# */

	/** <p>Sends a transaction, keeping it in the back-log for a possible reconnection.</p>
	 * 
	 * @param	aTransaction the transaction to send
	 * @return true on success, false on failure
	 */
	public boolean sendTransaction(SendTransaction aTransaction) {

		// Management transaction carrying the current receive serial
		SendTransaction manTrans = createManagementTransaction(252);

		// Synchronize sending to keep the back-log and serials consistent
		int serial;
		synchronized(this) {

			// The report of the next expected incoming serial is appended to every regular
			// transaction. It is stored in the backlog together with the transaction.
			manTrans.appendUShort(receiveSerial);
			aTransaction.append(manTrans);

			// Put outgoing transaction in back-up.
			serial = sendSerial;
			// Serials cycle from 1 to 65535, because serial 0 marks management transactions.
			if (++sendSerial > 65535) // Max Serial, then cycle
				sendSerial = 1;
			// When the ring is full, this overwrites the oldest entry. backlogIndex always points
			// at the next slot to write.
			sendBacklog[backlogIndex] = aTransaction;
			backlogIndex = (backlogIndex + 1) % sendBacklog.length;

			// Send transaction
			statistics.onSent(aTransaction);
			// Passing false stops sendRaw from counting this transaction again, since onSent above
			// has already counted it.
			return sendRaw(aTransaction, serial, false);
		}
	}

	public void closeClientAuthenticationInfo(String aReason) {
		TransactionComm privComm = comm;
		if (privComm != null)
			privComm.close(4005, "iz!4005!" + aReason);
		dispose(true);
	}
	
	public void closeClient(String aReason) {
		TransactionComm privComm = comm;
		if (privComm != null)
			privComm.close(4004, "iz!4004!" + aReason);
		dispose(true);
	}
	
	/** <p>Sends a transaction over the communication channel.</p>
	 * 
	 * @param aTrans transaction to send, if the communication is already closed, the send operation will be ignored
	 * @param aSerial the serial number
	 * @param anInternal true for internal transactions, counted in statistics here
	 * @return true on success, false on failure
	 */
	@SuppressWarnings("resource")
	private boolean sendRaw(SendTransaction aTrans, int aSerial, boolean anInternal) {

		// Count internal transactions in statistics
		if (anInternal) {
			// Internal transactions are counted by size here, because sendTransaction does not
			// handle them.
			statistics.onSent(aTrans.getTotalSendSize());
		}

		TransactionComm privComm = comm;
		// A missing or closed channel makes the send fail quietly, returning false.
		if (privComm != null && !privComm.isClosed()) {
			try {
				privComm.send(aTrans, aSerial, false);
				return true;
			} catch(EOFException eofe) {
				ILog.WARNING(getClass(), "Failed sending transaction, EOF: " + eofe.getMessage());
			} catch(IOException exc) {
				ILog.WARNING(getClass(), "Failed sending transaction", exc);
			} catch(RuntimeException preExc) {
				if (!isWebSocketException(preExc))
					throw preExc;
				ILog.WARNING(getClass(), "Failed sending transaction", preExc);
			}
		}

		// Communication is already closed
		else
			ILog.WARNING(getClass(), "Communication to client closed, failed sending transaction, session " + sessionId.getLogString());
		return false;
	}

	/** <p>Obtains the backlog send serial range if possible, otherwise returns false. Serial counter is subject to range circle.
	 * Circle counter from 1 - 65535, skipping Serial value 0 for management transactions.</p>
	 * 
	 * @param aSerial serial to re-get
	 * @param aParams result parameter array with the transaction count and the back-up start index. Note parameter may be null
	 */
	private boolean getBacklogRange(int	aSerial, int[] aParams) {

		boolean result = false;
		int validCounter = 0;
		int start = -1;

		// Serial at head of queue, return no transaction with no re-connection
		if (aSerial == sendSerial)
			result = true;
		else {

			// Calc number of entries before back-up end index
			int entries = (sendSerial > aSerial) ? (sendSerial - aSerial) : (sendSerial + 65535 - aSerial); 
			int length = sendBacklog.length;

			// Compare with main properties of back-up queue. Are parameters legal ?
			if (entries <= 0) {
				ILog.SEVERE(getClass(), "Failed getBacklogSendTransactions: count is invalid = " + entries, "Session = " + sessionId.getFullLogInfo());
				result = false;
			}

			// Maximum back-up must be matched
			else if (entries > length) {
				ILog.WARNING(getClass(), "Reconnection to session " + sessionId + " impossible, transaction back-log is too deep", "Requested size = " + entries, "Maximum available = " + length, "Session = " + sessionId.getFullLogInfo());
				result = false;
			}

			else {

				// This is the ring slot of the oldest requested entry, counted back from the next
				// write slot. For example, length 100, backlogIndex 2 and 4 entries give (2 - 4 +
				// 100) % 100 = 98, so slots 98, 99, 0 and 1 are used.
				start = (backlogIndex - entries + length) % length;
				validCounter = entries;

				// Clear entries older than the requested range
				if (start != backlogIndex) {
					// This walks backward from the slot just before start and stops at
					// backlogIndex, which is left as it is. With start 98 and backlogIndex 2 it
					// clears slots 97 down to 3. When entries equals the length, start equals
					// backlogIndex and nothing is cleared.
					for (int i=start; (i = (i - 1 + length) % length) != backlogIndex;)
						sendBacklog[i] = null;
				}
				result = true;
			}
		}

		// Assign result parameters
		if (aParams != null) {
			aParams[0] = validCounter;
			aParams[1] = start;
		}
		return result;
	}

	/**
	 * <p>Gets the back-log send transactions from a given serial. Returns null and logs the
	 * error if the serial is not contained in the back-up.</p>
	 */
	private SendTransaction[] getBacklogSendTransactions(int aSerial) {

		// params[0] receives the count and params[1] the ring index of the first entry.
		int[] params = new int[2];
		boolean result = getBacklogRange(aSerial, params);

		// CALL ERROR  - see error messages in Log
		if (!result)
			return null;

		// Collect transactions into an array
		int length = sendBacklog.length;
		SendTransaction[] result2 = new SendTransaction[ params[0] ];
		// The copy follows the ring order. Start 98, count 4 and length 100 read slots 98, 99, 0
		// and 1.
		for (int i=0, index=params[1]; i<params[0]; i++, index=(index+1)%length) {
			SendTransaction orgTrans = sendBacklog[index];

			// Cannot re-try
			if (orgTrans == null) {
				// A slot can be empty when it was never filled or when an earlier trim cleared it.
				// The caller then closes with 4003.
				ILog.SEVERE(getClass(), "Failed getBacklogSendTransactions: backlog transaction has already been cleared", "Index = " + index, "Session = " + sessionId.getFullLogInfo());
				return null;
			}
			result2[i] = orgTrans;
		}
		return result2;
	}
}
