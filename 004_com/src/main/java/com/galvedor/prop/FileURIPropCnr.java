package com.galvedor.prop;

import com.galvedor.BaseModules;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

/**
 * The property container of a file of a module project: a file of the module directories (e.g. an asset file,
 * or a property file holding panels), in a directory during development or in the application's jar file. It
 * gives the location, size and modification time of the file, and the resource string by which the client
 * asks for it.
 * <p>
 * @hidden
 */
public class FileURIPropCnr extends PropCnr {

  private File file;
  private URL url;
  private long modificationTime = -1L;
  private long size = -1L;
  private String clientResource;

  public FileURIPropCnr() {
  }

  /**
   * A file of a directory.
   *
   * @param atom the name of the property, the file name
   * @param file the file
   */
  public FileURIPropCnr(Atom atom, File file) {
    super(atom);
    this.file = file;
  }

  /**
   * A file at a URL, e.g. an entry of a jar file.
   *
   * @param atom the name of the property, the file name
   * @param url the URL of the file
   * @param modificationTime the time of the last modification of the file, in milliseconds since 1970
   * @param size the size of the file in bytes, -1 if unknown
   */
  public FileURIPropCnr(Atom atom, URL url, long modificationTime, long size) {
    super(atom);
    this.url = url;
    this.modificationTime = modificationTime;
    this.size = size;
  }

  @Override
  public FileURIPropCnr clone() throws CloneNotSupportedException {
    return (FileURIPropCnr) super.clone();
  }

  @Override
  public boolean isPropFile() {
    return true;
  }

  @Override
  public boolean isPropFolder() {
    return false;
  }

  /**
   * @return the file, <code>null</code> if the file is not in a directory (e.g. an entry of a jar file)
   */
  public synchronized File getFile() {
    return file;
  }

  /**
   * @return the URL of the file, <code>null</code> if it cannot be made
   */
  public synchronized URL getURL() {
    if (url == null && file != null) {
      try {
        return file.toURI().toURL();
      } catch (MalformedURLException e) {
        severe("Failed making the URL of the file " + file, e);
      }
    }
    return url;
  }

  /**
   * @return the time of the last modification of the file in milliseconds since 1970, 0 or less if not found
   */
  public synchronized long getModificationTime() {
    if (url == null && file != null) {
      return file.lastModified();
    }
    return modificationTime;
  }

  /**
   * @return the size of the file in bytes, -1 if not found
   */
  public synchronized long getSize() {
    if (url == null && file != null) {
      return file.isFile() ? file.length() : -1L;
    }
    return size;
  }

  /**
   * Sets the location where the file is found, e.g. the entry of the application's jar file that holds it.
   *
   * @param url the URL of the file
   * @param modificationTime the time of the last modification, in milliseconds since 1970
   * @param size the size in bytes
   * @param clientResource the resource string by which the client asks for the file, <code>null</code> for the
   *        default one
   */
  public synchronized void setResolvedURL(URL url, long modificationTime, long size, String clientResource) {
    this.url = url;
    this.modificationTime = modificationTime;
    this.size = size;
    this.clientResource = clientResource;
  }

  /**
   * Gets the resource string by which the client asks for the file: the reference name of the file with
   * <code>'$'</code> instead of <code>':'</code>, e.g. <code>myproject$assets/logo.png</code>.
   *
   * @return the resource string
   */
  public synchronized String getClientResourceString() {
    if (clientResource != null) {
      return clientResource;
    }
    String reference = getReferencePropName();
    return (reference != null) ? reference.replace(':', '$') : null;
  }

  /**
   * @return true if the file is an asset file, i.e. in the assets directory of a module project
   */
  public boolean isAssetFile() {
    String assetsDirectory = BaseModules.ASSETS.getModuleDirectory();
    for (PropCnr cnr = getParent(); cnr != null; cnr = cnr.getParent()) {
      if (cnr.getParent() instanceof ModuleProjectPropCnr) {
        return assetsDirectory.equals(cnr.getPropName());
      }
    }
    return false;
  }

  @Override
  protected Object equalsTree(PropCnr cnr, Class<? extends IGProp<?>> propCls, int includeSub) {
    if (cnr instanceof FileURIPropCnr && Objects.equals(getURL(), ((FileURIPropCnr) cnr).getURL())) {
      return super.equalsTree(cnr, propCls, includeSub);
    }
    return cnr;
  }
}
