package com.galvedor.gyro;

import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Focus engine of the VirtualSpaces of an application session.
 */
public interface IVirtualSpaceFocusEngine extends IFocusEngine {

  /**
   * Returns the VirtualSpace of the last focused component.
   *
   * @return The VirtualSpace, or <code>null</code> if nothing has been focused yet.
   */
  VirtualSpace getLastFocusedVirtualSpace();

  /**
   * Returns the focused VS component, or the last focused VirtualSpace when no component has the focus.
   *
   * @return The component, or <code>null</code> if nothing has been focused yet.
   */
  IVSComponent getCurrentFocusFallback();
}
