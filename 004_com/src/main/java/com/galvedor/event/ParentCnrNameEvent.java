package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A container was renamed (event ID {@value GEvent#PARENT_RENAMED}): sent to the renamed container so that its
 * children can update what depends on the path.
 */
public class ParentCnrNameEvent extends GEvent {

    private final Atom oldAtom;

    /**
     * @param container the renamed container
     * @param oldAtom the previous name
     * @param remoteInduced true if the change comes from the remote party
     */
    public ParentCnrNameEvent(final PropCnr container, final Atom oldAtom, final boolean remoteInduced) {
        super(PARENT_RENAMED, container, remoteInduced);
        this.oldAtom = oldAtom;
    }

    /**
     * @return the previous name of the container
     */
    public Atom getOldAtom() {
        return oldAtom;
    }
}
