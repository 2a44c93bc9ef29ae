package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * The children of a container were reordered (event ID {@value GEvent#REORDERED}); the source is the container.
 */
public class PropReorderEvent extends GEvent {

    private final GProp<?>[] oldProps;

    /**
     * @param container the container
     * @param oldProps the children in their previous order
     * @param remoteInduced true if the change comes from the remote party
     */
    public PropReorderEvent(final PropCnr container, final GProp<?>[] oldProps, final boolean remoteInduced) {
        super(REORDERED, container, remoteInduced);
        this.oldProps = oldProps;
    }

    /**
     * @return the children in their previous order
     */
    public GProp<?>[] getOldProps() {
        return oldProps.clone();
    }
}
