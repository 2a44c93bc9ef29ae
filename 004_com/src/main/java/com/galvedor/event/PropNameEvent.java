package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * A property was renamed (event ID {@value GEvent#RENAMED}); the source is the renamed property.
 */
public class PropNameEvent extends GEvent {

    private final Atom oldAtom;

    /**
     * @param prop the renamed property
     * @param oldAtom the previous name
     * @param remoteInduced true if the change comes from the remote party
     */
    public PropNameEvent(final GProp<?> prop, final Atom oldAtom, final boolean remoteInduced) {
        super(RENAMED, prop, remoteInduced);
        this.oldAtom = oldAtom;
    }

    /**
     * @return the previous name
     */
    public Atom getOldAtom() {
        return oldAtom;
    }

    @Override
    public String toString() {
        return "PropNameEvent[" + oldAtom + " -> " + getSource() + "]";
    }
}
