package com.galvedor.server.gyro;

import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * Focus engine implementation for panels.
 *
 */
class ServerPanelFocusEngine extends AbstractFocusEngine<UIPanelBase> {
  private final ClientSessionGyro clientSession;
  private UIPanelBase lastFocusedPanel;
  
  ServerPanelFocusEngine(ClientSessionGyro clientSession) {
    super(clientSession);
    this.clientSession = clientSession;
  }

  @Override
  public boolean hasCommonFocus() {
    // No common focus for client sessions
    return false;
  }

  @Override
  void checkFocusable(PropCnr from) throws FocusException {
    // Rules: the component must be a UIComp. If it is not virtualized itself, its panel must exist
    // and be virtualized. It must not be disposed, canRequestFocus must return null (a string is
    // the refusal reason), and it must be inside the virtuals container.
    if (from instanceof UIComp comp) {
      if (!from.isPropVirtualized()) {
        UIPanelBase panel = comp.getUIPanel();
        if (panel == null) {
          throw new FocusException(from, "Component's UIPanel is not found");
        }
        if (!panel.isPropVirtualized()) {
          throw new FocusException(from, "Component's UIPanel is not virtualized");
        }
      }
      if (comp.isDisposed()) {
        throw new FocusException(from, "Component is disposed");
      }
      String reason = comp.canRequestFocus();
      if (reason != null) {
        throw new FocusException(from, reason);
      }
      // The containment check is skipped while no virtuals container is set.
      if (virtualsContainer!= null && virtualsContainer.getVirtualContainerFromProp(comp) == null) {
        throw new FocusException(from, "Component is not a descendant of the current virtualized panels for the client session");
      }
      
    } else {
      throw new FocusException(from, "Component not UIComp instance");
    }
  }

  @Override
  IFocusComp findFallbackFocus(IFocusComp currentFocus) {
    // Search upwards for an enabled component that can get focus and panel or 
    // client session that is the current boundary or no more parents exists. 
    for (PropCnr up = (PropCnr) currentFocus; up != null; up = up.getParent()) {
      if (up instanceof IFocusComp upFocusComp && up instanceof UIComp upComp && !up.isDisposed() && upComp.canRequestFocus() == null) {
        // We have found the fallback focus component
        return upFocusComp;
      }
      // The panel is tried as a candidate before the loop stops here, so the panel itself can
      // become the fallback.
      if (up instanceof UIPanelBase) {
        // We have search within the current panel only. It will not search outside the panel.
        break;
      }
    }

    return null; // The panel focus fallback was not found
  }

  public UIComp getFocusedComponent() {
    return (UIComp) focus;
  }

  @Override
  void prepareFocus(IFocusComp focusComp) {
    if (focusComp != null) {
      // The panel is remembered so getCurrentFocusOrFallback still has something to return once
      // focus is cleared. A null argument keeps the previous panel.
      lastFocusedPanel = ((UIComp) focusComp).getUIPanel();
    }
  }
  
  /**
   * Returns the component that has current focus or the last focused panel (fallback to)
   *
   * @return current focused component of UIComp type or last focused panel. Null 
   *         will be returned if nothing have been focused yet.
   */
  public UIComp getCurrentFocusOrFallback() {
    UIComp focusComp = (UIComp) focus;
    return focusComp != null ? focusComp : lastFocusedPanel;
  }

}
