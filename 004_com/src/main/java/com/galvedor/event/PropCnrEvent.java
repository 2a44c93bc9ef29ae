package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;

/**
 * A property was added to ({@value GEvent#ADDED}) or removed from ({@value GEvent#REMOVED}) a container. The source
 * is the container, the {@link #getEventTarget() target} the added or removed property.
 */
public class PropCnrEvent extends GEvent {

    private final GProp<?> property;
    private final int index;
    private final IGProp<?> previousProperty;

    /**
     * @param eventID {@value GEvent#ADDED} or {@value GEvent#REMOVED}
     * @param container the container
     * @param property the added or removed property
     * @param index the index of the property in the container
     * @param propMgr the property manager if the change comes from the remote party, otherwise null
     */
    public PropCnrEvent(final int eventID, final PropCnr container, final GProp<?> property, final int index, final PropMgr propMgr) {
        this(eventID, container, property, index, null, propMgr);
    }

    /**
     * @param eventID {@value GEvent#ADDED} or {@value GEvent#REMOVED}
     * @param container the container
     * @param property the added or removed property
     * @param index the index of the property in the container
     * @param previousProperty the property replaced by the added one, null if none
     * @param propMgr the property manager if the change comes from the remote party, otherwise null
     */
    public PropCnrEvent(final int eventID, final PropCnr container, final GProp<?> property, final int index, final IGProp<?> previousProperty, final PropMgr propMgr) {
        super(eventID, container, propMgr != null);
        if (eventID != ADDED && eventID != REMOVED) {
            throw new IllegalArgumentException("Invalid container event ID " + eventID);
        }
        this.property = property;
        this.index = index;
        this.previousProperty = previousProperty;
    }

    /**
     * @return the container
     */
    public PropCnr getContainer() {
        return (PropCnr)getSource();
    }

    /**
     * @return the added or removed property
     */
    public GProp<?> getProperty() {
        return property;
    }

    /**
     * @return the index of the property in the container
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the property replaced by the added one, null if none
     */
    public IGProp<?> getPreviousProperty() {
        return previousProperty;
    }

    @Override
    public GProp<?> getEventTarget() {
        return property;
    }

    @Override
    protected PropCnr getEventContainer() {
        return getContainer();
    }

    @Override
    public String toString() {
        return (getEventID() == ADDED ? "PropCnrEvent[added " : "PropCnrEvent[removed ") + property + " at " + index + " in " + getSource() + (isRemoteInduced() ? ", remote" : "") + "]";
    }
}
