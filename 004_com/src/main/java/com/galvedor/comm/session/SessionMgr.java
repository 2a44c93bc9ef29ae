package com.galvedor.comm.session;

import com.galvedor.ILog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Manager of the client sessions of the server: holds the session parameters and checks the heart-beat,
 * dormant and idle time-outs of all active sessions periodically.
 */
public class SessionMgr {

  /**
   * Interval between two time-out checks, in milliseconds.
   */
  private static final long CHECK_INTERVAL = 1000L;

  private static final SessionMgr instance = new SessionMgr();

  private int maxTransactionQueue = 256;
  private long heartBeatTimeout = 30000L;
  private long dormantTimeout = 120000L;
  private long idleTimeout = -1L;
  private Timer timer;

  private SessionMgr() {
  }

  /**
   * Returns the session manager of the server.
   */
  public static SessionMgr getInstance() {
    return instance;
  }

  /**
   * Configures the session parameters.
   *
   * @param maxTransactionQueue Number of sent transactions kept for the resending after a reconnection.
   * @param heartBeatTimeout Time without heart-beat after which a heart-beat is sent, in milliseconds.
   * @param dormantTimeout Time a paused or broken session is kept for a reconnection, in milliseconds.
   * @param idleTimeout Time without activity after which a session is disposed of, in milliseconds, or
   *        <code>-1</code> for none.
   */
  public synchronized void configure(int maxTransactionQueue, long heartBeatTimeout, long dormantTimeout, long idleTimeout) {
    if (maxTransactionQueue <= 0) {
      throw new IllegalArgumentException("maxTransactionQueue must be positive: " + maxTransactionQueue);
    }
    if (heartBeatTimeout <= 0L || dormantTimeout <= 0L) {
      throw new IllegalArgumentException("Time-outs must be positive: heartBeat = " + heartBeatTimeout + ", dormant = " + dormantTimeout);
    }
    this.maxTransactionQueue = maxTransactionQueue;
    this.heartBeatTimeout = heartBeatTimeout;
    this.dormantTimeout = dormantTimeout;
    this.idleTimeout = idleTimeout;
  }

  /**
   * Returns the number of sent transactions kept for the resending after a reconnection.
   */
  public synchronized int getMaxTransactionQueue() {
    return maxTransactionQueue;
  }

  /**
   * Returns the time a paused or broken session is kept for a reconnection, in milliseconds.
   */
  public synchronized long getDormantTimeout() {
    return dormantTimeout;
  }

  /**
   * Starts the periodic time-out checks of the active sessions, if not started yet. Called when a session
   * is registered.
   */
  public synchronized void start() {
    if (timer != null) {
      return;
    }
    timer = new Timer("SessionMgr", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        checkTimeouts();
      }
    }, CHECK_INTERVAL, CHECK_INTERVAL);
  }

  /**
   * Stops the periodic time-out checks.
   */
  public synchronized void dispose() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  private void checkTimeouts() {
    long heartBeat, dormant, idle;
    synchronized (this) {
      heartBeat = heartBeatTimeout;
      dormant = dormantTimeout;
      idle = idleTimeout;
    }
    long now = System.currentTimeMillis();
    for (SessionID session : SessionID.getActiveSessions()) {
      ISessionTransMgr manager = session.getTransactionManager();
      if (manager instanceof SessionTransMgr transMgr) {
        try {
          transMgr.checkTimeouts(now, heartBeat, dormant, idle);
        }
        catch (Throwable t) {
          ILog.SEVERE(getClass(), "Failed checking the time-outs of session " + session.getLogString(), t);
        }
      }
    }
  }
}
