package com.galvedor.prop;

import java.util.Objects;

/**
 * The class for proxying control of a {@link PropCnr} in a container property.  The
 * {@link #assignRootParent(PropCnr)} method can be utilized to force the parent of the property
 * to be a particular PropCnr object instance.
 * <p>
 * The target proxy object of a proxy property allows control of the target proxied object
 * by routing missing method invocations.
 * 
 * @see PropMgr
 * 
 */
@SuppressWarnings("exports")
public class ProxyPropCnr extends PropCnr implements IProxyProp {
  /**
   * Created once in the constructor and disposed together with this property.
   */
  private final ProxyPropCnrImpl impl;

  private PropCnr rootParent;

  /**
   * Constructor for a {@link ProxyPropCnr} by the instance to proxy.
   *
   * @param source The source {@link PropCnr} to be proxied, cannot be <code>null</code>.
   * @param detached The detached flag passed to the proxy implementation.
   * @param propCommunication <code>true</code> to enable property communication.
   * @param removedListener The listener of proxy source removed state, can be <code>null</code>.
   */
  public ProxyPropCnr(PropCnr source, boolean detached, boolean propCommunication, IProxyRemovedListener removedListener) {
    // The proxy takes the same atom as its source.
    this(source.getPropAtom(), source, detached, propCommunication, removedListener);
  }

  /**
   * Constructor for a {@link ProxyPropCnr} by the instance to proxy.
   *<p>
   *
   * @param proxyAtom The {@link Atom} of the proxied property.
   * @param source The source {@link PropCnr} to be proxied, cannot be <code>null</code>.
   * @param detached The detached flag passed to the proxy implementation.
   * @param propCommunication <code>true</code> to enable property communication.
   * @param removedListener The listener of proxy source removed state, can be <code>null</code>.
   */
  public ProxyPropCnr(Atom proxyAtom, PropCnr source, boolean detached, boolean propCommunication, IProxyRemovedListener removedListener) {
    super(proxyAtom);
    // Enabled before the implementation is created and starts listening to the source.
    if (propCommunication) {
      enablePropCommunication(true);
    }

    this.impl = new ProxyPropCnrImpl(source, this, detached, removedListener, null);
  }

  /**
   * Assigns the specified {@link PropCnr} as the parent the property by default.
   * <p>
   *
   * @param rootParent The parent property, cannot be <code>null</code>.
   */
  public void assignRootParent(PropCnr rootParent) {
    // Null is rejected with NullPointerException, so once assigned the root parent cannot be
    // cleared.
    this.rootParent = Objects.requireNonNull(rootParent);
  }

  /**
   * Gets the effective parent container of this, possibly a root container.
   *
   * @param proxiedContainer The property to get the parent for.
   * @return The assigned root parent if any, otherwise the default parent.
   */
  @Override
  PropCnr getEffectiveParent(GProp<?> proxiedContainer) {
    // An assigned root parent replaces both the effective parent and the effective owner, whatever
    // the argument.
    return this.rootParent != null ? this.rootParent : super.getEffectiveParent(proxiedContainer);
  }
  
  @Override
  PropCnr getEffectiveOwner(GProp<?> relativeTo) {
    return this.rootParent != null ? this.rootParent : super.getEffectiveOwner(relativeTo);
  }
  
  @Override
  protected void onPropDispose() {
    // The implementation is disposed first, so it stops tracking the source before this property's
    // own disposal runs.
    this.impl.dispose();
    super.onPropDispose();
  }

  @Override
  public Class<?> getProxyClass() {
    // Reports the class of the proxied source, not of this proxy.
    return this.impl.source.getClass();
  }

  /**
   * Prevents invoking this method.
   *
   * @return ...nothing.
   *
   * @throws CloneNotSupportedException The <code>ProxyPropCnr</code> does not support this method.
   */
  @Override
  public PropCnr clone() throws CloneNotSupportedException {
    // Always throws. ProxyImpl catches this when cloning for a target and logs the failed add
    // instead.
    throw new CloneNotSupportedException("ProxyPropCnr does not support cloning");
  }

  /**
   * Sets the {@link IProxyEditController} of the proxy implementation.
   *
   * @param undoable The {@link IProxyEditController} algorithm/interface.
   */
  public void setUndo(IProxyEditController undoable) {
    this.impl.setEditController(undoable);
  }

  /**
   * Sets the debugging flag for this.
   * <p>
   * The flag enables/disables dumping of certain state information to the console while running. By
   * default this flag is <code>false</code> (disabled).
   *
   * @param on <code>boolean</code> value, <code>true</code> to enabled and <code>false</code> to
   * disable.
   */
  public void setDebug(boolean on) {
    this.impl.setDebug(on);
  }

  @Override
  public <T> T getProxiedInterface(Class<T> type) {
    // Returns null when the source is not of the requested type. The isInstance check guards the
    // unchecked cast.
    return type.isInstance(this.impl.source) ? (T) this.impl.source : null;
  }

}
