package com.galvedor.server.gyro;

import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IVirtualSpaceFocusEngine;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Server side implementation of the virtualspace focus engine interface.
 *
 */
class ServerVirtualSpaceFocusEngine extends AbstractFocusEngine<VirtualSpace> implements IVirtualSpaceFocusEngine {
  private final AppSessionGyro appSession;
  private VirtualSpace lastFocusedVirtualSpace;
  
  ServerVirtualSpaceFocusEngine(AppSessionGyro appSession) {
    super(appSession);
    this.appSession = appSession;
  }

  @Override
  public boolean hasCommonFocus() {
    // Container has common focus for active client session
    return true;
  }

  @Override
  void checkFocusable(PropCnr from) throws FocusException {
    // Rules: the component must be an IVSComponent. If it is not virtualized itself, its
    // VirtualSpace must exist and be virtualized. It must also be undisposed, visible, enabled and
    // inside the current virtuals container.
    if (from instanceof IVSComponent comp) {
      if (!from.isPropVirtualized()) {
        VirtualSpace panel = comp.getVirtualSpace();
        if (panel == null) {
          throw new FocusException(from, "Component's VirtualSpace is not found");
        }
        if (!panel.isPropVirtualized()) {
          throw new FocusException(from, "Component's VirtualSpace is not virtualized");
        }
      }
      if (comp.isDisposed()) {
        throw new FocusException(from, "Component is disposed");
      }
      if (!comp.isVisible()) {
        throw new FocusException(from, "Component is hidden");
      }
      if (!comp.isEnabled()) {
        throw new FocusException(from, "Component is disabled");
      }
      // The containment check runs without first testing virtualsContainer for null.
      if (virtualsContainer.getVirtualContainerFromProp(comp) == null) {
        throw new FocusException(from, "Component is not a descendant of the current virtualized VistualSpaces for the application session");
      }
      
    } else {
      throw new FocusException(from, "Component not IVSComponent instance");
    }
  }

  @Override
  IFocusComp findFallbackFocus(IFocusComp currentFocus) {
    // Search upwards for an enabled and visible component within the
    // current VirtualSpace boundary or until no more parents exists.
    for (PropCnr up = (PropCnr) currentFocus; up != null; up = up.getParent()) {
      if (up instanceof IVSComponent upComp && !up.isDisposed() && upComp.isVisible() && upComp.isEnabled()) {
        // We have found the fallback focus component
        return upComp;
      }
      // The VirtualSpace is tested as a candidate before the loop stops, so it can itself be the
      // fallback.
      if (up instanceof VirtualSpace) {
        // We have search within the current VirtualSpace only. It will not search outside it.
        break;
      }
    }

    return null; // The VirtualSpace focus fallback was not found
  }

  public IVSComponent getFocusedVSComponent() {
    return (IVSComponent) focus;
  }

  @Override
  public IFocusComp getCurrentFocus() {
    // Only the focused component is returned, never the last focused VirtualSpace. Use
    // getCurrentFocusFallback for that.
    return getFocusedVSComponent();
  }

  @Override
  void prepareFocus(IFocusComp focusComp) {
    if (focusComp != null) {
      // The VirtualSpace is kept for getLastFocusedVirtualSpace and the fallback. A null argument
      // keeps the previous value.
      lastFocusedVirtualSpace = ((IVSComponent) focusComp).getVirtualSpace();
    }
  }
  
  @Override
  public VirtualSpace getLastFocusedVirtualSpace() {
    return lastFocusedVirtualSpace;
  }
  
  /**
   * Returns VS component that has current focus or the last focused VirtualSpace (fallback to)
   *
   * @return current focused VS component of IVSComponent type or last focused VirtualSpace. Null 
   *         will be returned if nothing have been focused yet.
   */
  @Override
  public IVSComponent getCurrentFocusFallback() {
    IVSComponent focusComp = (IVSComponent) focus;
    // The result is null only when nothing has been focused yet, since lastFocusedVirtualSpace is
    // never cleared here.
    return focusComp != null ? focusComp : lastFocusedVirtualSpace;
  }
}
