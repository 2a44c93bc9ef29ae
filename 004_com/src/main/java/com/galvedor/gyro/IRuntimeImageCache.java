package com.galvedor.gyro;

import com.galvedor.prop.image.RuntimeImageDefinition;

/**
 * Cache of runtime images, kept by name.
 */
public interface IRuntimeImageCache {

  /**
   * Returns the cached image with the given name.
   *
   * @return The image, or <code>null</code> if none is cached.
   */
  RuntimeImageDefinition getImage(String name);

  /**
   * Caches an image under its name, replacing the image cached under the same name.
   *
   * @return True if the cache changed.
   */
  boolean setImage(RuntimeImageDefinition image);

  /**
   * Removes the cached image with the given name.
   *
   * @return True if an image was removed.
   */
  boolean removeImage(String name);

  /**
   * Removes all cached images.
   */
  void clearImageCache();
}
