package com.galvedor.gyro;

import com.galvedor.prop.IGProp;

/**
 * Event describing a focus change of a focus engine.
 */
public class FocusEvent {

  private final IFocusComp focus;
  private final IFocusComp previousFocus;
  private final IGProp<?> trigger;
  private final boolean systemEvent;
  private boolean historyEntryRequested;

  /**
   * @param focus The component getting the focus, or <code>null</code>.
   * @param previousFocus The component losing the focus, or <code>null</code>.
   * @param trigger The property that triggered the focus change, or <code>null</code>.
   * @param systemEvent True if the change was induced by the system (remote client or framework).
   */
  public FocusEvent(IFocusComp focus, IFocusComp previousFocus, IGProp<?> trigger, boolean systemEvent) {
    this.focus = focus;
    this.previousFocus = previousFocus;
    this.trigger = trigger;
    this.systemEvent = systemEvent;
  }

  /**
   * Returns the component getting the focus.
   */
  public IFocusComp getFocus() {
    return focus;
  }

  /**
   * Returns the component losing the focus.
   */
  public IFocusComp getPreviousFocus() {
    return previousFocus;
  }

  /**
   * Returns the property that triggered the focus change, or <code>null</code>.
   */
  public IGProp<?> getTrigger() {
    return trigger;
  }

  /**
   * Returns true if the change was induced by the system.
   */
  public boolean isSystemEvent() {
    return systemEvent;
  }

  /**
   * Requests a history entry (backward/forward) to be added for this focus change.
   */
  public void requestHistoryEntry() {
    historyEntryRequested = true;
  }

  /**
   * Returns true if a history entry was requested for this focus change.
   */
  public boolean isHistoryEntryRequested() {
    return historyEntryRequested;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[focus=" + (focus != null ? focus.getReferencePropName() : null)
        + ", previous=" + (previousFocus != null ? previousFocus.getReferencePropName() : null)
        + ", systemEvent=" + systemEvent + "]";
  }
}
