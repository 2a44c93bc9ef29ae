package com.galvedor.gyro;

import com.galvedor.device.DeviceParameter;

/**
 * Control of the remote client of a client session: device parameters, statistics and browser windows.
 * Obtained by the client session when it registers with its environment properties.
 */
public interface IRemoteSessionControl {

  /**
   * Sends statistics to the client, to be posted to an URL.
   *
   * @param url The URL to post the statistics to.
   * @param parameters The statistic values.
   */
  void sendStat(String url, DeviceParameter... parameters);

  /**
   * Saves parameters on the client device.
   *
   * @param handler Encodes the sensitive parameters.
   * @param parameters The parameters to save.
   * @return True if the request was sent to the client.
   */
  boolean saveDeviceParameters(ISensitiveParameterHandler handler, DeviceParameter... parameters);

  /**
   * Reads parameters from the client device, waiting for the reply. The values and states are set in
   * the given parameters.
   *
   * @param handler Decodes the sensitive parameters.
   * @param parameters The parameters to read.
   * @return True if the parameters were read.
   */
  boolean getDeviceParameters(ISensitiveParameterHandler handler, DeviceParameter... parameters);

  /**
   * Opens a window in the client.
   *
   * @param location The URL to load in the window.
   * @param target The target window identifier, or <code>null</code>.
   * @param options The window options, or <code>null</code>.
   * @param listener Notified when the window is closed, or <code>null</code>.
   * @return True if the request was sent, false if disposed.
   */
  boolean triggerRemoteOpenWindow(String location, String target, WindowOptions options, IWindowCloseListener listener);

  /**
   * Closes the window opened in the client.
   *
   * @param fromWindow True if the close was requested from the window itself.
   * @return True if handled, false if disposed.
   */
  boolean triggerRemoteCloseWindow(boolean fromWindow);
}
