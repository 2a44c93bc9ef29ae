package com.galvedor.gyro;

import com.galvedor.event.EventListener;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropCnr;

/**
 * A component that can get the focus of a focus engine: a UI component of a panel, or a VS component of
 * a VirtualSpace. Implemented by property containers.
 */
public interface IFocusComp extends IPropCnr {

  /**
   * Checks whether this component can get the focus now.
   *
   * @return <code>null</code> if it can, otherwise the reason why not.
   */
  String canRequestFocus();

  /**
   * Requests the focus for this component.
   *
   * @return <code>null</code> on success, otherwise the reason of the failure.
   */
  String requestFocus();

  /**
   * Requests the focus for this component.
   *
   * @return True if the focus changed.
   * @throws FocusException If the component cannot get the focus.
   */
  boolean requestFocusEx() throws FocusException;

  /**
   * Requests the focus for this component on behalf of a property.
   *
   * @param requester The property requesting the focus, or <code>null</code>.
   * @param flag Induced by the system (remote client) for VS components, requested by itself for UI components.
   * @return <code>null</code> on success, otherwise the reason of the failure.
   */
  String requestFocus(IGProp<?> requester, boolean flag);

  /**
   * Requests the focus for this component on behalf of a property.
   *
   * @param requester The property requesting the focus, or <code>null</code>.
   * @param flag Induced by the system (remote client) for VS components, requested by itself for UI components.
   * @return True if the focus changed.
   * @throws FocusException If the component cannot get the focus.
   */
  boolean requestFocusEx(IGProp<?> requester, boolean flag) throws FocusException;

  /**
   * Called by the focus engine when this component has gained the focus. Does nothing by default.
   *
   * @param previousFocus The component that had the focus, or <code>null</code>.
   * @param trigger The property that triggered the change, or <code>null</code>.
   * @param systemEvent True if the change was induced by the system.
   */
  default void onFocusGained(IFocusComp previousFocus, IGProp<?> trigger, boolean systemEvent) {
  }

  /**
   * Called by the focus engine when this component has lost the focus. Does nothing by default.
   *
   * @param newFocus The component getting the focus, or <code>null</code>.
   * @param trigger The property that triggered the change, or <code>null</code>.
   * @param systemEvent True if the change was induced by the system.
   */
  default void onFocusLost(IFocusComp newFocus, IGProp<?> trigger, boolean systemEvent) {
  }

  /**
   * Returns the application session of this component.
   *
   * @return The application session, or <code>null</code> if none.
   */
  IAppSessionGyro getAppSessionGyro();

  /**
   * Returns the closest ancestor that is an instance of a class.
   *
   * @return The ancestor, or <code>null</code> if none.
   */
  <P> P getParent(Class<P> cls);

  /**
   * Adds a listener of the events of this component, used by the focus engine to follow its focus component.
   */
  void addPropListener(EventListener listener);

  /**
   * Removes a listener of the events of this component.
   */
  void removePropListener(EventListener listener);
}
