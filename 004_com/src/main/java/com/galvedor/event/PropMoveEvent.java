package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * A property was moved to another container: {@value GEvent#MOVED_FROM} is sent from the old place,
 * {@value GEvent#MOVED_TO} from the new one. The source is the moved property.
 */
public class PropMoveEvent extends GEvent {

    private final PropCnr oldContainer;
    private final Atom oldAtom;

    /**
     * @param eventID {@value GEvent#MOVED_FROM} or {@value GEvent#MOVED_TO}
     * @param prop the moved property
     * @param oldContainer the container the property was in
     * @param oldAtom the name the property had in the old container
     * @param remoteInduced true if the change comes from the remote party
     */
    public PropMoveEvent(final int eventID, final GProp<?> prop, final PropCnr oldContainer, final Atom oldAtom, final boolean remoteInduced) {
        super(eventID, prop, remoteInduced);
        if (eventID != MOVED_FROM && eventID != MOVED_TO) {
            throw new IllegalArgumentException("Invalid move event ID " + eventID);
        }
        this.oldContainer = oldContainer;
        this.oldAtom = oldAtom;
    }

    /**
     * @return the container the property was in
     */
    public PropCnr getOldContainer() {
        return oldContainer;
    }

    /**
     * @return the name the property had in the old container
     */
    public Atom getOldAtom() {
        return oldAtom;
    }

    @Override
    public String toString() {
        return "PropMoveEvent[" + (getEventID() == MOVED_FROM ? "from " : "to ") + getSource() + ", old=" + oldContainer + "/" + oldAtom + "]";
    }
}
