package com.galvedor.gyro;

import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;

/**
 * Custom provider of the UI focus matching a VirtualSpace focus, configured by the application
 * ("vsFocusProvider" class reference of the module application).
 */
public interface IAppSessionFocusProvider {

  /**
   * Finds the UI component to focus for a VS component.
   *
   * @param appSession The application session.
   * @param clientSession The client session.
   * @param focusEngine The VirtualSpace focus engine of the application session.
   * @param virtualSpace The VirtualSpace of the VS component.
   * @param vsComponent The focused VS component.
   * @param currentFocus The current UI focus, or <code>null</code>.
   * @param changePanel True if the panel must change.
   * @return The UI component to focus in a virtualized panel, or <code>null</code> to use the default mapping.
   */
  UIComp findFocusFromVS(AppSessionGyro appSession, ClientSessionGyro clientSession, IVirtualSpaceFocusEngine focusEngine,
      VirtualSpace virtualSpace, IVSComponent vsComponent, UIComp currentFocus, boolean changePanel);
}
