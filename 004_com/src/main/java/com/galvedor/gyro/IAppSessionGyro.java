package com.galvedor.gyro;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.api.IPrivateStorage;
import com.galvedor.gyro.history.IAppHistory;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;
import com.galvedor.virtual.VirtualThreadGroup;

/**
 * Gyro of an application session: the session of a user in an application, holding the virtualized
 * VirtualSpaces and their focus, shared by all client sessions connected to it.
 */
public interface IAppSessionGyro extends IRuntimeImageCache, ILocaleString, IPrivateStorage {

  /**
   * Name of the private data of a {@link SessionInfo} holding the application session gyro.
   */
  String STORAGE_NAME = IAppSessionGyro.class.getName();

  /**
   * Returns the application session gyro of the current thread.
   *
   * @return The application session, or <code>null</code> if the thread runs outside an application session.
   */
  static IAppSessionGyro getSessionInstance() {
    return getSessionInstance(SessionInfo.getSessionInfo());
  }

  /**
   * Returns the application session gyro of a session (an application session or one of its client sessions).
   *
   * @param info The session, or <code>null</code>.
   * @return The application session, or <code>null</code> if the session has none.
   */
  static IAppSessionGyro getSessionInstance(SessionInfo info) {
    if (info == null) {
      return null;
    }
    IAppSessionGyro appSession = info.getPrivateData(STORAGE_NAME, IAppSessionGyro.class);
    if (appSession == null) {
      IClientSessionGyro clientSession = IClientSessionGyro.getSessionInstance(info);
      if (clientSession != null) {
        appSession = clientSession.getAppSessionGyro();
      }
    }
    return appSession;
  }

  // ---- Session

  /**
   * Returns the client sessions connected to this application session.
   */
  IClientSessionGyro[] getClientSessionGyros();

  /**
   * Returns the environment properties of the application session (those of its main client session).
   */
  EnvProps getEnvironment();

  /**
   * Returns the worker running the tasks of the application session.
   */
  Worker getAppWorker();

  /**
   * Returns the thread group of the application threads of this session.
   */
  VirtualThreadGroup getAppThreadGroup();

  /**
   * Returns the history of this application session.
   */
  IAppHistory getAppHistory();

  /**
   * Returns true if this application session is disposed of.
   */
  boolean isDisposed();

  /**
   * Adds a listener notified when this application session is disposed of.
   *
   * @return True if added, false if it was already added.
   */
  boolean addDisposeListener(IAppSessionDisposeListener listener);

  /**
   * Removes a dispose listener.
   *
   * @return True if removed.
   */
  boolean removeDisposeListener(IAppSessionDisposeListener listener);

  // ---- Locale

  /**
   * Returns the context of the application in which KString tags are resolved.
   */
  IKStringInfoProvider getAppKStringInfoProvider();

  /**
   * Gets the translation of a locale text into the language of the application session.
   *
   * @param id The ID of the text.
   * @return The translated text (empty if the translation is empty), <code>null</code> if there is no translation.
   */
  default KString getLocaleKString(String id) {
    return getLocaleKString(id, false);
  }

  // ---- VirtualSpaces and focus

  /**
   * Returns the VirtualSpace virtualized for this application session.
   *
   * @param virtualSpace The VirtualSpace (virtualized or not).
   * @param deferredRendering False to virtualize it now if it is not virtualized yet; true to defer the
   *        virtualization to the application worker, returning <code>null</code> until it is done.
   * @return The virtualized VirtualSpace, or <code>null</code>.
   */
  VirtualSpace getVirtualizedVirtualSpace(VirtualSpace virtualSpace, boolean deferredRendering);

  /**
   * Sets the focus to a VS component, virtualizing its VirtualSpace when needed.
   *
   * @param component The VS component.
   * @param requester The property requesting it, or <code>null</code>.
   * @return <code>null</code> on success, otherwise the reason of the failure.
   */
  String setVirtualizeSupportFocus(IVSComponent component, IGProp<?> requester);

  // ---- Locks

  /**
   * Returns true if the user interface is locked.
   */
  boolean isUILocked();

  /**
   * Locks the user interface of all client sessions until {@link #unlockUI()}.
   *
   * @param message The message shown while locked, or <code>null</code>.
   * @param delay The delay in milliseconds before the clients show the lock (<code>-2</code> to <code>20000</code>).
   */
  void lockUI(KString message, int delay);

  /**
   * Releases a lock of {@link #lockUI(KString, int)}.
   */
  void unlockUI();

  // ---- Messages

  /**
   * Shows a message box in all client sessions; the first reply closes it in all of them.
   *
   * @param reply Notified with the index of the pressed button, or <code>null</code>.
   * @param icon The icon.
   * @param title The title.
   * @param message The message.
   * @param buttons The button texts.
   */
  void messageBox(IMessageBoxReply reply, IMessageBox.Icon icon, KString title, KString message, KString... buttons);

  /**
   * Shows a plain text message box in all client sessions.
   *
   * @param reply Notified with the index of the pressed button, or <code>null</code>.
   * @param icon The icon number: <code>1</code> information, <code>2</code> question, <code>3</code> warning,
   *        <code>4</code> error, otherwise none.
   * @param title The title.
   * @param message The message.
   * @param buttons The button texts; none for a single OK button.
   */
  void messageBox(IMessageBoxReply reply, int icon, String title, String message, String... buttons);

  /**
   * Shows a toast in all client sessions.
   *
   * @param text The text.
   * @param position The position, or <code>null</code> for bottom center.
   * @param direction The direction, or <code>null</code> for up.
   * @param type The type, or <code>null</code> for a message.
   * @param duration The duration in milliseconds (<code>0</code> to <code>10000</code>, otherwise 2 seconds).
   */
  void toast(KString text, IToaster.Position position, IToaster.Direction direction, IToaster.Type type, int duration);

  /**
   * Shows a plain text toast in all client sessions.
   */
  default void toast(String text, IToaster.Position position, IToaster.Direction direction, IToaster.Type type) {
    toast(new PlainKString(text, false), position, direction, type, -1);
  }

  /**
   * Shows a plain text toast of a type at the default position in all client sessions.
   */
  default void toast(String text, IToaster.Type type) {
    toast(text, null, null, type);
  }

  /**
   * Shows a plain text message toast at the default position in all client sessions.
   */
  default void toast(String text) {
    toast(text, null, null, null);
  }
}
