package com.galvedor.prop;

import com.galvedor.server.gyro.ClientSessionGyro;

/**
 * A file resource loaded into the client's browser cache in advance, when the client session starts: its
 * resource path (as the client asks for it), size and modification time.
 */
public class PreloadClientCacheResource {

  /** No resources. */
  public static final PreloadClientCacheResource[] EMPTY = new PreloadClientCacheResource[0];

  private final FileURIPropCnr file;
  private final String path;

  /**
   * @param file the file
   * @param path the resource path of the file, as the client asks for it (e.g.
   *        <code>myproject$assets/css/app.css</code>)
   */
  public PreloadClientCacheResource(FileURIPropCnr file, String path) {
    this.file = file;
    this.path = path;
  }

  /**
   * @return the resource path of the file
   */
  public String getPath() {
    return path;
  }

  /**
   * @return the size of the file in bytes, -1 if not found
   */
  public long getSize() {
    return file.getSize();
  }

  /**
   * @return the time of the last modification of the file in milliseconds since 1970, 0 or less if not found
   */
  public long getModificationTime() {
    return file.getModificationTime();
  }

  /**
   * Tells if the resource is to be preloaded for a client session; true by default.
   *
   * @param gyro the client session
   * @return true to preload the resource
   */
  public boolean isRelevant(ClientSessionGyro gyro) {
    return true;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + path + "]";
  }
}
