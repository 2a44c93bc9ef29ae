package com.galvedor.event;

import com.galvedor.prop.PropCnr;

/**
 * An attribute of a container changed (event ID {@value GEvent#ATTRIBUTE}), e.g. the name of the container it
 * extends.
 */
public class PropAttrEvent extends GEvent {

    private final int attribute;
    private final Object newValue;
    private final Object oldValue;

    /**
     * @param container the container
     * @param attribute the ID of the changed attribute
     * @param newValue the new attribute value
     * @param oldValue the previous attribute value
     * @param remoteInduced true if the change comes from the remote party
     */
    public PropAttrEvent(final PropCnr container, final int attribute, final Object newValue, final Object oldValue, final boolean remoteInduced) {
        super(ATTRIBUTE, container, remoteInduced);
        this.attribute = attribute;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    /**
     * @return the ID of the changed attribute
     */
    public int getAttribute() {
        return attribute;
    }

    /**
     * @return the new attribute value
     */
    public Object getNewValue() {
        return newValue;
    }

    /**
     * @return the previous attribute value
     */
    public Object getOldValue() {
        return oldValue;
    }

    @Override
    public String toString() {
        return "PropAttrEvent[source=" + getSource() + ", attribute=" + attribute + ", new=" + newValue + ", old=" + oldValue + "]";
    }
}
