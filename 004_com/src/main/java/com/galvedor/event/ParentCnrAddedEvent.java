package com.galvedor.event;

import com.galvedor.prop.PropCnr;

/**
 * A container was added to a parent (event ID {@value GEvent#PARENT_ADDED}): sent to the added container so that its
 * children can update what depends on the path.
 */
public class ParentCnrAddedEvent extends GEvent {

    /**
     * @param eventID the event ID, {@value GEvent#PARENT_ADDED}
     * @param container the added container
     * @param remoteInduced true if the change comes from the remote party
     */
    public ParentCnrAddedEvent(final int eventID, final PropCnr container, final boolean remoteInduced) {
        super(eventID, container, remoteInduced);
    }
}
