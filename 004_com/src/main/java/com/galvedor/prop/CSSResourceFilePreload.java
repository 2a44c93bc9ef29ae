package com.galvedor.prop;

import com.galvedor.server.gyro.ClientSessionGyro;

/**
 * A custom CSS file of an application, loaded into the client's browser cache in advance. It is preloaded for
 * the client sessions in which the application holding the CSS references is selected.
 */
public class CSSResourceFilePreload extends PreloadClientCacheResource {

  private final CSSAssetReferences cssAssetReferences;

  /**
   * @param cssAssetReferences the CSS references of the application
   * @param file the CSS file
   * @param path the resource path of the file, as the client asks for it
   */
  public CSSResourceFilePreload(CSSAssetReferences cssAssetReferences, FileURIPropCnr file, String path) {
    super(file, path);
    this.cssAssetReferences = cssAssetReferences;
  }

  /**
   * The file is preloaded if the CSS references are not disposed and if their application is selected for
   * the environment of the client.
   */
  @Override
  public boolean isRelevant(ClientSessionGyro gyro) {
    if (cssAssetReferences.isDisposed()) {
      return false;
    }
    for (PropCnr cnr = cssAssetReferences.getParent(); cnr != null; cnr = cnr.getParent()) {
      if (cnr instanceof ModuleApp) {
        return ((ModuleApp) cnr).isSelectorSelected(gyro.getEnvironment());
      }
    }
    return true;
  }
}
