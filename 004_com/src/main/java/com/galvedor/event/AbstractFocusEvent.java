package com.galvedor.event;

import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;

/**
 * The base of the events of a focus change sent to a component gaining or losing the focus ({@link PropFocusEvent},
 * {@link PropCnrFocusEvent}). A handler may {@link #requestHistoryEntry() request} a history entry for the focus change.
 */
public abstract class AbstractFocusEvent extends GEvent {

    private final boolean gained;
    private final IFocusComp focus;
    private final IFocusComp previousFocus;
    private final IGProp<?> trigger;
    private boolean historyEntryRequested;

    /**
     * @param id the event ID
     * @param comp the component the event is sent to
     * @param gained true if the component gains the focus, false if it loses it
     * @param focus the component getting the focus, or null
     * @param previousFocus the component losing the focus, or null
     * @param trigger the property that triggered the focus change, or null
     * @param systemEvent true if the change was induced by the system (remote client or framework)
     */
    protected AbstractFocusEvent(final int id, final IFocusComp comp, final boolean gained, final IFocusComp focus, final IFocusComp previousFocus, final IGProp<?> trigger, final boolean systemEvent) {
        super(id, (GProp<?>)comp, systemEvent);
        this.gained = gained;
        this.focus = focus;
        this.previousFocus = previousFocus;
        this.trigger = trigger;
    }

    /**
     * @return true if the component gains the focus, false if it loses it
     */
    public boolean isFocusGained() {
        return gained;
    }

    /**
     * @return the component getting the focus, or null
     */
    public IFocusComp getFocus() {
        return focus;
    }

    /**
     * @return the component losing the focus, or null
     */
    public IFocusComp getPreviousFocus() {
        return previousFocus;
    }

    @Override
    public GProp<?> getTrigger() {
        return trigger instanceof GProp<?> ? (GProp<?>)trigger : null;
    }

    /**
     * @return true if the change was induced by the system
     */
    public boolean isSystemEvent() {
        return isRemoteInduced();
    }

    /**
     * Requests a history entry (backward/forward) to be added for this focus change.
     */
    public void requestHistoryEntry() {
        historyEntryRequested = true;
    }

    /**
     * @return true if a history entry was requested for this focus change
     */
    public boolean isHistoryEntryRequested() {
        return historyEntryRequested;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (isFocusGained() ? "gained " : "lost ") + getSource() + "]";
    }
}
