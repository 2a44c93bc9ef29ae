/*
 * Holds one UI lock on an application session, optionally tied to a client session whose disposal
 * releases it automatically. Message and progress calls go straight to the application session.
 * Release runs once and decrements the session's UI lock count. Further locks can be requested
 * through this one until it is released.
 */
package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionDisposeListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.ILockState;
import com.galvedor.text.KString;

/**
 * Server side implementation of the supplied lock state.
 *
 */
class ServerLockState implements ILockState {
  private final AppSessionGyro appSession;
  private ClientSessionGyro clientSession;
  private boolean released;
  /**
   * Set only by the client-session constructor; the same instance is kept so release can detach it
   * again.
   */
  private IClientSessionDisposeListener disposeListener;

  ServerLockState(AppSessionGyro appSession) {
    this.appSession = appSession;
  }
  
  ServerLockState(ClientSessionGyro clientSession) {
    this.clientSession = clientSession;
    this.appSession = clientSession.getAppSessionGyro();
    
    // Make sure the lock is release if client session disposes 
    disposeListener = d -> release();
    clientSession.addDisposeListener(disposeListener);
  }
  
  @Override
  public IAppSessionGyro getAppSessionGyro() {
    return appSession;
  }

  @Override
  public IClientSessionGyro getClientSessionGyro() {
    return clientSession;
  }

  @Override
  public boolean setMessage(KString text) {
    return appSession.setLockMessage(text);
  }

  @Override
  public boolean setMessage(KString text, int param1) {
    return appSession.setLockMessage(text, param1);
  }

  @Override
  public boolean setMessage(KString text, int param1, int param2) {
    return appSession.setLockMessage(text, param1, param2);
  }

  @Override
  public boolean setProgress(int progress) {
    return appSession.setLockProgress(progress);
  }

  @Override
  public synchronized boolean isReleased() {
    return released;
  }

  @Override
  public boolean release() {
    // The flag is tested and set under the lock so that, among concurrent callers (dispose
    // listener, finalize, user code), only the first decrements the count.
    synchronized (this) {
      if (released) {
        return false; // Already released
      } else {
        released = true;
      }
    }
    // Runs outside the synchronized block, after the flag is already set, so a second release
    // returns false without decrementing again.
    appSession.decrementUILock();
    // Remove anchored listener
    if (clientSession != null) {
      clientSession.removeDisposeListener(disposeListener);
    }
    return true;
  }

  @Override
  public synchronized ILockState createNewLock() {
    // A released lock or a disposed application session yields null instead of a new lock.
    if (released || (appSession != null && appSession.isDisposed())) {
      // Can not create lock anymore
      return null;
    }
    
    try {
      // An IllegalStateException from requestUILock is reported as null, the same as the refusals
      // above.
      return (appSession != null) ? appSession.requestUILock() : clientSession.requestUILock();
    }
    catch (IllegalStateException ex) {
      // No new lock can be created
      return null;
    }
  }
  
  @Override
  protected void finalize() throws Throwable {
    // An unreleased lock on a live session is released here so the session's count is not left
    // raised.
    if (!released && !appSession.isDisposed()) {
      // ILockState was not released at garbage collection.
      ILog.WARNING(ILockState.class, "ILockState was not released when finalized in garbage collection");
      release();
    }
    super.finalize();
  }

}
