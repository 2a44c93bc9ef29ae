package com.galvedor.event;

import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.IGProp;

/**
 * The focus of a focus component changed (event ID {@value GEvent#CNR_FOCUS}), sent to the component gaining or losing the
 * focus for its containers: they see it when it is passed on to the parents.
 * A handler may {@link #requestHistoryEntry() request} a history entry for the focus change.
 */
public class PropCnrFocusEvent extends AbstractFocusEvent {

    /**
     * @param comp the component the event is sent to
     * @param gained true if the component gains the focus, false if it loses it
     * @param focus the component getting the focus, or null
     * @param previousFocus the component losing the focus, or null
     * @param trigger the property that triggered the focus change, or null
     * @param systemEvent true if the change was induced by the system (remote client or framework)
     */
    public PropCnrFocusEvent(final IFocusComp comp, final boolean gained, final IFocusComp focus, final IFocusComp previousFocus, final IGProp<?> trigger, final boolean systemEvent) {
        super(CNR_FOCUS, comp, gained, focus, previousFocus, trigger, systemEvent);
    }
}
