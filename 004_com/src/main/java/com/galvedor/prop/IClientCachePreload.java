package com.galvedor.prop;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * A property container whose resources are loaded into the client's browser cache in advance, when the client
 * session starts.
 */
public interface IClientCachePreload {

  /**
   * Gets the resources to preload into the browser cache of a client.
   *
   * @param sessionGyro the client session
   * @return the resources, {@link PreloadClientCacheResource#EMPTY} if none
   */
  PreloadClientCacheResource[] getPreloadClientCacheResources(IClientSessionGyro sessionGyro);
}
