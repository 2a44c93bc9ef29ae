package com.galvedor.api;

import java.util.Map;

/**
 * Holder of private data: objects stored under a name by the application or the framework.
 */
public interface IPrivateStorage {

  /**
   * Returns the map holding the private data.
   *
   * @return The storage map; it must accept concurrent access.
   */
  Map<String, Object> getPrivateStorageMap();

  /**
   * Returns the private data stored under a name.
   *
   * @param name The name.
   * @return The data, or <code>null</code> if none is stored.
   */
  @SuppressWarnings("unchecked")
  default <P> P getPrivateData(String name) {
    return (P) getPrivateStorageMap().get(name);
  }

  /**
   * Returns the private data stored under a name if it is an instance of the given class.
   *
   * @param name The name.
   * @param cls The expected class.
   * @return The data, or <code>null</code> if none is stored or it is not an instance of the class.
   */
  default <P> P getPrivateData(String name, Class<P> cls) {
    Object data = getPrivateStorageMap().get(name);
    return cls.isInstance(data) ? cls.cast(data) : null;
  }

  /**
   * Stores private data under a name.
   *
   * @param name The name.
   * @param data The data, or <code>null</code> to remove the data stored under the name.
   */
  default void setPrivateData(String name, Object data) {
    if (data == null) {
      getPrivateStorageMap().remove(name);
    }
    else {
      getPrivateStorageMap().put(name, data);
    }
  }
}
