package com.galvedor.comm.session;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Identity of a client session, kept across the reconnections of the client: the session ID sent to
 * the client, the session information and the transaction manager currently serving the session.
 * <p>
 * All active session IDs are registered so that a reconnecting client can be matched with its session.
 * The IDs of disposed sessions are remembered for a while to tell a late reconnection from an attack.
 */
public class SessionID {

  /**
   * Maximum number of disposed session IDs remembered.
   */
  private static final int MAX_KNOWN_IDS = 10000;

  /**
   * Active sessions by ID.
   */
  private static final ConcurrentHashMap<String, SessionID> activeSessions = new ConcurrentHashMap<>();

  /**
   * Disposed session IDs, the oldest first; guarded by itself.
   */
  private static final Map<String, Boolean> disposedIDs = new LinkedHashMap<>() {
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
      return size() > MAX_KNOWN_IDS;
    }
  };

  private final String sessionID;
  private final SessionInfo sessionInfo;
  private final boolean reconnection;
  private volatile SessionTransMgr transactionManager;
  private boolean disposed;

  /**
   * Creates and registers a new session ID.
   *
   * @param transactionManager The transaction manager serving the session.
   * @param reconnection True if created for a reconnecting client: the ID is swapped with the ID of the
   *        session reconnected to.
   */
  public SessionID(SessionTransMgr transactionManager, boolean reconnection) {
    this.transactionManager = transactionManager;
    this.reconnection = reconnection;
    this.sessionInfo = new SessionInfo(SessionInfo.getNextID(), null, null);
    String id;
    do {
      byte[] bytes = new byte[16];
      Utilities.getSecureRandom().nextBytes(bytes);
      id = Utilities.toHex(bytes);
    }
    while (isDisposedID(id) || activeSessions.putIfAbsent(id, this) != null);
    this.sessionID = id;

    // The time-outs of the registered sessions are checked from now on
    SessionMgr.getInstance().start();
  }

  private static boolean isDisposedID(String id) {
    synchronized (disposedIDs) {
      return disposedIDs.containsKey(id);
    }
  }

  /**
   * Looks up an active session.
   *
   * @param sessionID The session ID.
   * @return The session, or <code>null</code> if no active session has the ID.
   */
  public static SessionID lookup(String sessionID) {
    return sessionID != null ? activeSessions.get(sessionID) : null;
  }

  /**
   * Checks whether a session ID was issued by this server, active or disposed of.
   *
   * @param sessionID The session ID.
   * @return True if known.
   */
  public static boolean isKnown(String sessionID) {
    return sessionID != null && (activeSessions.containsKey(sessionID) || isDisposedID(sessionID));
  }

  /**
   * Returns the active sessions.
   */
  static List<SessionID> getActiveSessions() {
    return Collections.unmodifiableList(new ArrayList<>(activeSessions.values()));
  }

  /**
   * Returns the session ID string sent to the client.
   */
  public String getSessionID() {
    return sessionID;
  }

  /**
   * Returns the session information of the session.
   */
  public SessionInfo getSessionInfo() {
    return sessionInfo;
  }

  /**
   * Returns the transaction manager currently serving the session.
   */
  public ISessionTransMgr getTransactionManager() {
    return transactionManager;
  }

  /**
   * Returns true if the session is disposed of.
   */
  public synchronized boolean isDisposed() {
    return disposed;
  }

  /**
   * Completes a reconnection: the session of this ID is now served by the reconnected transaction
   * manager. The swap ID created for the reconnecting client is retired without disposing of anything:
   * the previous transaction manager has already lost its connection and is dropped.
   *
   * @param newTransactionManager The transaction manager of the reconnected client.
   * @param swapID The ID created for the reconnecting client, or <code>null</code>.
   */
  public void reassign(SessionTransMgr newTransactionManager, SessionID swapID) {
    boolean wasDisposed;
    synchronized (this) {
      wasDisposed = disposed;
      if (!wasDisposed) {
        transactionManager = newTransactionManager;
      }
    }
    if (swapID != null && swapID != this) {
      swapID.retire();
    }
    if (wasDisposed && newTransactionManager != null) {
      try {
        newTransactionManager.doDispose(true);
      }
      catch (Throwable t) {
        ILog.SEVERE(getClass(), "Failed disposing of session " + getLogString(), t);
      }
    }
  }

  /**
   * Unregisters this ID without disposing of its transaction manager.
   *
   * @return True if retired, false if already disposed of or retired.
   */
  private boolean retire() {
    synchronized (this) {
      if (disposed) {
        return false;
      }
      disposed = true;
      transactionManager = null;
    }
    activeSessions.remove(sessionID, this);
    synchronized (disposedIDs) {
      disposedIDs.put(sessionID, Boolean.TRUE);
    }
    sessionInfo.dispose();
    return true;
  }

  /**
   * Disposes of the session: unregisters the ID and disposes of the transaction manager. Only the first
   * request is processed.
   *
   * @param abort True to abort the connection, false to close it normally.
   */
  public void requestDispose(boolean abort) {
    SessionTransMgr manager;
    synchronized (this) {
      if (disposed) {
        return;
      }
      disposed = true;
      manager = transactionManager;
    }
    activeSessions.remove(sessionID, this);
    synchronized (disposedIDs) {
      disposedIDs.put(sessionID, Boolean.TRUE);
    }
    try {
      if (manager != null) {
        manager.doDispose(abort);
      }
    }
    catch (Throwable t) {
      ILog.SEVERE(getClass(), "Failed disposing of session " + getLogString(), t);
    }
    sessionInfo.dispose();
  }

  /**
   * Returns a short description of the session for logging.
   */
  public String getLogString() {
    return sessionInfo.getConnectionIDString().trim() + " [" + sessionID + "]";
  }

  /**
   * Returns a full description of the session for logging.
   */
  public String getFullLogInfo() {
    SessionTransMgr manager = transactionManager;
    return new StringBuilder("SessionID[id=").append(sessionID)
        .append(", reconnection=").append(reconnection)
        .append(", disposed=").append(isDisposed())
        .append(", state=").append(manager != null ? manager.getCurrentState() : null)
        .append(", session=").append(sessionInfo)
        .append(']').toString();
  }

  @Override
  public String toString() {
    return sessionID;
  }
}
