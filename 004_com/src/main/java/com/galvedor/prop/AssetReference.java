package com.galvedor.prop;

import com.galvedor.SendTransaction;

import java.net.URL;

/**
 * A reference to an asset file of a module project (an image file, an SVG file, a media file...), i.e. to its
 * {@link FileURIPropCnr}. A parent that is an {@link IAssetReferenceListener} is told when the referenced file
 * changes. The client gets the resource string of the file.
 */
public class AssetReference extends AbstractReference<FileURIPropCnr> {

  public AssetReference() {
  }

  /**
   * @param atom the name of the property
   * @param reference the name of the asset file, e.g. <code>assets/images/logo.svg</code>
   */
  public AssetReference(Atom atom, String reference) {
    super(atom, reference);
  }

  @Override
  public Class<FileURIPropCnr> getPropertyClass() {
    return FileURIPropCnr.class;
  }

  @Override
  public IPropReference.IRefType getReferenceType() {
    return IPropReference.RefType.Asset;
  }

  /**
   * @return true if the referenced file is found and exists
   */
  public boolean isValid() {
    FileURIPropCnr file = getTargetReference();
    return file != null && file.getSize() >= 0L;
  }

  /**
   * @return the URL of the referenced file, <code>null</code> if not found
   */
  public URL getFileURL() {
    FileURIPropCnr file = getTargetReference();
    return (file != null) ? file.getURL() : null;
  }

  /**
   * @return the resource string by which the client asks for the referenced file, <code>null</code> if not
   *         found
   */
  public String getClientResourceString() {
    FileURIPropCnr file = getTargetReference();
    return (file != null) ? file.getClientResourceString() : null;
  }

  @Override
  protected void onTargetChanged(ReferenceChangeEvent type) {
    super.onTargetChanged(type);
    notifyParent();
  }

  @Override
  protected void onPropValueSet(Object oldValue) {
    super.onPropValueSet(oldValue);
    notifyParent();
  }

  private void notifyParent() {
    PropCnr parent = getParent();
    if (parent instanceof IAssetReferenceListener) {
      ((IAssetReferenceListener) parent).onAssetReferenceChanged(this);
    }
  }

  /**
   * The client gets the resource string of the file, or the reference when the file is not found.
   */
  @Override
  protected void appendPropValue(PropMgr propMgr, SendTransaction st, Object nativeValue) {
    String resource = getClientResourceString();
    st.appendString((resource != null) ? resource : nativeValue.toString());
  }
}
