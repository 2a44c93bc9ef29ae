package com.galvedor.gyro;

import com.galvedor.prop.IGProp;

/**
 * Focus engine: tracks the component that has the focus in a scope (the panels of a client session,
 * or the VirtualSpaces of an application session) and notifies the focus listeners.
 */
public interface IFocusEngine {

  /**
   * Returns true if the focus of this engine is common to all client sessions of the application session.
   */
  boolean hasCommonFocus();

  /**
   * Returns the component that currently has the focus.
   *
   * @return The focused component, or <code>null</code> if none has the focus.
   */
  IFocusComp getCurrentFocus();

  /**
   * Requests the focus for a component.
   *
   * @param comp The component to focus.
   * @param prop The property requesting the focus, or <code>null</code>.
   * @param systemEvent True if the request is induced by the system.
   * @param vetoListener Additional veto listener for this request only, or <code>null</code>.
   * @return <code>null</code> on success, otherwise the reason of the failure.
   */
  String requestFocus(IFocusComp comp, IGProp<?> prop, boolean systemEvent, IFocusVetoListener vetoListener);

  /**
   * Requests the focus for a component.
   *
   * @param comp The component to focus.
   * @param prop The property requesting the focus, or <code>null</code>.
   * @param systemEvent True if the request is induced by the system.
   * @param vetoListener Additional veto listener for this request only, or <code>null</code>.
   * @return True if the focus changed, false if the component already had the focus.
   * @throws FocusException If the component cannot get the focus or the change was refused.
   */
  boolean requestFocusEx(IFocusComp comp, IGProp<?> prop, boolean systemEvent, IFocusVetoListener vetoListener) throws FocusException;

  /**
   * Adds a focus listener.
   *
   * @return True if added, false if it was already added.
   */
  boolean addFocusListener(IFocusListener listener);

  /**
   * Removes a focus listener.
   *
   * @return True if removed, false if it was not added.
   */
  boolean removeFocusListener(IFocusListener listener);

  /**
   * Adds a focus veto listener.
   *
   * @return True if added, false if it was already added.
   */
  boolean addFocusVetoListener(IFocusVetoListener listener);

  /**
   * Removes a focus veto listener.
   *
   * @return True if removed, false if it was not added.
   */
  boolean removeFocusVetoListener(IFocusVetoListener listener);

  /**
   * Returns the focus listeners.
   */
  IFocusListener[] getFocusListeners();

  /**
   * Returns the focus veto listeners.
   */
  IFocusVetoListener[] getFocusVetoListeners();
}
