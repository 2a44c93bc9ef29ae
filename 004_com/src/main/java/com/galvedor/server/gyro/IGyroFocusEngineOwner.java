package com.galvedor.server.gyro;

import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.FocusVetoException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.IGProp;

/**
 * Owner of a server focus engine (a client session for its panels, an application session for its
 * VirtualSpaces), called by the engine around each focus change.
 */
public interface IGyroFocusEngineOwner {

  /**
   * Called before the focus changes, before the veto listeners of the engine.
   *
   * @param event The focus event.
   * @throws FocusVetoException To refuse the focus change.
   */
  void onFocusVetoChange(FocusEvent event) throws FocusVetoException;

  /**
   * Called after the focus has changed, before the focus listeners of the engine.
   *
   * @param newFocus The component that got the focus, or <code>null</code>.
   * @param oldFocus The component that lost the focus, or <code>null</code>.
   * @param trigger The property that triggered the change, or <code>null</code>.
   * @param systemEvent True if the change was induced by the system (remote client).
   * @param ownResponsibility True if the engine changed the focus by itself (fallback of a disposed or
   *        disabled focus component).
   */
  void onFocusChanged(IFocusComp newFocus, IFocusComp oldFocus, IGProp<?> trigger, boolean systemEvent, boolean ownResponsibility);
}
