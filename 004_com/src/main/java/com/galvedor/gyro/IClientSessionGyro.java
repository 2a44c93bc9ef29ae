package com.galvedor.gyro;

import com.galvedor.LocaleInfo;
import com.galvedor.NotFoundException;
import com.galvedor.SessionInfo;
import com.galvedor.Size;
import com.galvedor.Worker;
import com.galvedor.api.IPrivateStorage;
import com.galvedor.device.DeviceParameter;
import com.galvedor.device.flash.IFlashlight;
import com.galvedor.device.settings.IOpenNativeSettings;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropMgrInfoProvider;
import com.galvedor.prop.ui.IUIFocusComp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;

/**
 * Gyro of a client session: one connected client (browser or device) of an application session. It
 * drives the panels of the client from the focus of the VirtualSpaces of the application session.
 */
public interface IClientSessionGyro extends IRuntimeImageCache, ILocaleString, IPrivateStorage {

  /**
   * Name of the private data of a {@link SessionInfo} holding the client session gyro.
   */
  String STORAGE_NAME = IClientSessionGyro.class.getName();

  /**
   * Returns the client session gyro of the current thread.
   *
   * @return The client session, or <code>null</code> if the thread runs outside a client session.
   */
  static IClientSessionGyro getSessionInstance() {
    return getSessionInstance(SessionInfo.getSessionInfo());
  }

  /**
   * Returns the client session gyro of a session.
   *
   * @param info The session, or <code>null</code>.
   * @return The client session, or <code>null</code> if the session has none.
   */
  static IClientSessionGyro getSessionInstance(SessionInfo info) {
    return info != null ? info.getPrivateData(STORAGE_NAME, IClientSessionGyro.class) : null;
  }

  // ---- Session

  /**
   * Returns the application session this client session belongs to.
   */
  IAppSessionGyro getAppSessionGyro();

  /**
   * Returns the session information of the client connection.
   */
  SessionInfo getClientSessionInfo();

  /**
   * Returns the worker running the tasks of this client session.
   */
  Worker getClientWorker();

  /**
   * Returns the environment properties of the client.
   */
  EnvProps getEnvironment();

  /**
   * Disposes of this client session.
   *
   * @return True if disposed, false if it was already disposed of.
   */
  boolean dispose();

  /**
   * Returns true if this client session is disposed of.
   */
  boolean isDisposed();

  /**
   * Adds a listener notified when this client session is disposed of.
   *
   * @return True if added, false if it was already added.
   */
  boolean addDisposeListener(IClientSessionDisposeListener listener);

  /**
   * Removes a dispose listener.
   *
   * @return True if removed.
   */
  boolean removeDisposeListener(IClientSessionDisposeListener listener);

  /**
   * Asks the remote client to restart.
   */
  void restartRemoteClient();

  // ---- Locale

  @Override
  IPropMgrInfoProvider getKStringInfoProvider();

  /**
   * Sets the locale of the client.
   *
   * @return The previous locale.
   */
  LocaleInfo setLocale(LocaleInfo locale);

  // ---- Busy, locks and focus

  /**
   * Requests a lock of the user interface of the application session.
   *
   * @return The lock, to be released.
   * @throws IllegalStateException If the client session is disposed of.
   */
  ILockState requestUILock();

  /**
   * Sets the client busy.
   *
   * @param message The message to show, or <code>null</code>.
   * @param delay The delay in milliseconds before the client is locked (<code>-2</code> to <code>20000</code>).
   * @param progress The progress to show, <code>0</code> to <code>100</code>, or <code>-1</code> for none.
   */
  void setBusy(KString message, int delay, int progress);

  /**
   * Sets the client ready: the focus is synchronized and the client unlocked.
   */
  void setReady();

  /**
   * Sets the client ready and runs a callback once it is.
   *
   * @param callback Run when the client is ready, or <code>null</code>.
   * @return True if the client is set ready (the callback will be run).
   */
  boolean setReady(Runnable callback);

  /**
   * Called when the client locks itself while it sends a request.
   *
   * @param synchronous True if the client waits for the reply.
   */
  void enterClientLock(boolean synchronous);

  /**
   * Called when the client unlocks itself: the client is set ready unless the user interface of the
   * application session is locked.
   */
  void exitClientLock();

  /**
   * Returns the current UI focus (or the topmost panel).
   *
   * @return The focused UI component, or <code>null</code> if none.
   */
  UIComp getCurrentFocus();

  /**
   * Returns the virtualized panels of this client session, the topmost first.
   */
  UIPanelBase[] getVirtualizedPanels();

  /**
   * Returns the virtualized property of this client session matching a reference.
   *
   * @return The property, or <code>null</code> if not found.
   */
  GProp<?> getVirtualizedPropFromReference(String reference);

  /**
   * Makes the VirtualSpace focus follow the current UI focus.
   *
   * @return True if the VirtualSpace focus changed.
   */
  boolean synchronizeCurrentFocusWithVS();

  /**
   * Sets the VirtualSpace focus as if the given UI component got the focus, without focusing it.
   *
   * @param component The UI component.
   * @param triggerProp The property triggering it, or <code>null</code>.
   */
  void setPseudoActionFocusToVS(IUIFocusComp component, IGProp<?> triggerProp);

  /**
   * Sets the animation of the next panel change.
   *
   * @return The previous animation.
   */
  int setNextPanelAnimation(int animation);

  /**
   * Returns the history request tracker of this client session.
   */
  HistoryRequest getHistoryRequest();

  /**
   * Adds an entry to the history of the application session.
   *
   * @return The new entry, or <code>null</code> if none can be added now.
   */
  IAppHistoryEntry addHistoryEntry();

  /**
   * Returns the name (or reference) of the context menu virtualized for this client session.
   *
   * @param menu The context menu.
   * @param returnReference True to return the reference instead of the name.
   * @return The name or reference, empty if it could not be virtualized.
   */
  String getClientContextMenuReference(UIContextMenu menu, boolean returnReference);

  // ---- Messages

  /**
   * Shows a message box in the client.
   *
   * @param reply Notified with the index of the pressed button, or <code>null</code>.
   * @param icon The icon.
   * @param title The title.
   * @param message The message.
   * @param buttons The button texts.
   */
  void messageBox(IMessageBoxReply reply, IMessageBox.Icon icon, KString title, KString message, KString... buttons);

  /**
   * Shows a toast in the client.
   *
   * @param text The text.
   * @param position The position, or <code>null</code> for bottom center.
   * @param direction The direction, or <code>null</code> for up.
   * @param type The type, or <code>null</code> for a message.
   * @param duration The duration in milliseconds (<code>0</code> to <code>10000</code>, otherwise 2 seconds).
   */
  void toast(KString text, IToaster.Position position, IToaster.Direction direction, IToaster.Type type, int duration);

  /**
   * Shows a toast for the default duration in the client.
   */
  default void toast(KString text, IToaster.Position position, IToaster.Direction direction, IToaster.Type type) {
    toast(text, position, direction, type, -1);
  }

  /**
   * Shows a plain text toast in the client.
   */
  default void toast(String text, IToaster.Position position, IToaster.Direction direction, IToaster.Type type) {
    toast(new PlainKString(text, false), position, direction, type, -1);
  }

  /**
   * Shows a plain text toast of a type at the default position in the client.
   */
  default void toast(String text, IToaster.Type type) {
    toast(text, null, null, type);
  }

  /**
   * Shows a plain text message toast at the default position in the client.
   */
  default void toast(String text) {
    toast(text, null, null, null);
  }

  // ---- Screen

  /**
   * Returns the screen width of the client.
   */
  int getScreenWidth();

  /**
   * Returns the screen height of the client.
   */
  int getScreenHeight();

  /**
   * Returns the screen size of the client.
   */
  Size getScreenSize();

  /**
   * Adds a screen size listener.
   *
   * @return True if added.
   */
  boolean addScreenSizeListener(IScreenSizeListener listener);

  /**
   * Removes a screen size listener.
   *
   * @return True if removed.
   */
  boolean removeScreenSizeListener(IScreenSizeListener listener);

  /**
   * Returns true if the client can lock the screen orientation.
   */
  boolean isScreenOrientationLockSupported();

  /**
   * Adds a screen orientation listener.
   *
   * @return True if added.
   */
  boolean addScreenOrientationListener(IScreenOrientationListener listener);

  /**
   * Removes a screen orientation listener.
   *
   * @return True if removed.
   */
  boolean removeScreenOrientationListener(IScreenOrientationListener listener);

  /**
   * Returns the screen orientation of the client.
   */
  ScreenOrientation getScreenOrientation();

  /**
   * Locks the screen orientation of the client.
   *
   * @return True if requested.
   */
  boolean setScreenOrientation(ScreenOrientation orientation);

  /**
   * Unlocks the screen orientation of the client.
   *
   * @return True if requested.
   */
  boolean unlockScreenOrientation();

  // ---- Device

  /**
   * Sends statistics to the client, to be posted to an URL.
   */
  void sendStat(String url, DeviceParameter... parameters);

  /**
   * Saves parameters on the client device.
   *
   * @return True if the request was sent.
   */
  boolean saveDeviceParameters(DeviceParameter... parameters);

  /**
   * Reads parameters from the client device; the values and states are set in the given parameters.
   *
   * @return True if the parameters were read.
   */
  boolean getDeviceParameters(DeviceParameter... parameters);

  /**
   * Opens a window in the client.
   *
   * @param location The URL to load.
   * @param target The target window identifier, or <code>null</code>.
   * @param options The window options, or <code>null</code>.
   * @param listener Notified when the window is closed, or <code>null</code>.
   * @return True if the request was sent.
   */
  boolean triggerRemoteOpenWindow(String location, String target, WindowOptions options, IWindowCloseListener listener);

  /**
   * Closes the window opened in the client.
   *
   * @return True if handled.
   */
  boolean triggerRemoteCloseWindow(boolean fromWindow);

  /**
   * Closes the window opened in the client by the application.
   *
   * @return True if handled.
   */
  default boolean triggerRemoteCloseWindow() {
    return triggerRemoteCloseWindow(false);
  }

  /**
   * Returns the native settings opener of the client device.
   *
   * @throws NotFoundException If the environment of the client is not found.
   */
  IOpenNativeSettings getOpenNativeSettings() throws NotFoundException;

  /**
   * Returns the flashlight of the client device.
   *
   * @throws NotFoundException If the environment of the client is not found.
   */
  IFlashlight getFlashlight() throws NotFoundException;

  /**
   * Returns the location service of the client device.
   */
  ILocationService getLocationService();
}
