package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;

/**
 * Base of the property events. An event is created on a property (its source) and passed to
 * {@link GProp#onEvent(GEvent)}, which hands it to the property, its listeners and its parents.
 * <p>
 * The event IDs:
 * <ul>
 * <li>{@value #ATTRIBUTE}: attribute changed ({@link PropAttrEvent})</li>
 * <li>{@value #VALUE}: property value changed ({@link PropValueEvent})</li>
 * <li>{@value #ADDED}: property added to a container ({@link PropCnrEvent})</li>
 * <li>{@value #REMOVED}: property removed from a container ({@link PropCnrEvent})</li>
 * <li>{@value #RENAMED}: property renamed ({@link PropNameEvent})</li>
 * <li>{@value #DISPOSED}: property disposed of</li>
 * <li>{@value #MOVED_FROM}, {@value #MOVED_TO}: property moved from / to a container ({@link PropMoveEvent})</li>
 * <li>{@value #REORDERED}: children of a container reordered ({@link PropReorderEvent})</li>
 * <li>{@value #PARENT_ADDED}: a container was added to a parent ({@link ParentCnrAddedEvent})</li>
 * <li>{@value #RESOLVE_REFERENCES}: references are resolved ({@link ResolveReferencesEvent})</li>
 * <li>{@value #PARENT_RENAMED}: a container was renamed ({@link ParentCnrNameEvent})</li>
 * <li>{@value #FOCUS}, {@value #CNR_FOCUS}: focus gained or lost ({@link PropFocusEvent}, {@link PropCnrFocusEvent})</li>
 * <li>{@value #REFRESH}: texts must be refreshed, e.g. after a language change ({@link RefreshEvent})</li>
 * <li>{@value #PROJECT_NAME}: a Module project was renamed ({@link ProjectNameEvent})</li>
 * <li>{@value #REMOTE}: event from or to the remote party ({@link RemoteEvent})</li>
 * </ul>
 */
public class GEvent {

    /** Attribute changed */
    public static final int ATTRIBUTE = 0;
    /** Property value changed */
    public static final int VALUE = 1;
    /** Property added */
    public static final int ADDED = 2;
    /** Property removed */
    public static final int REMOVED = 3;
    /** Property renamed */
    public static final int RENAMED = 4;
    /** Property disposed of */
    public static final int DISPOSED = 5;
    /** Property moved away from its container */
    public static final int MOVED_FROM = 6;
    /** Property moved into its new container */
    public static final int MOVED_TO = 7;
    /** Container children reordered */
    public static final int REORDERED = 8;
    /** Container added to a parent */
    public static final int PARENT_ADDED = 9;
    /** References resolved */
    public static final int RESOLVE_REFERENCES = 10;
    /** Container renamed, sent to its children */
    public static final int PARENT_RENAMED = 11;
    /** Focus gained or lost by a focus component */
    public static final int FOCUS = 12;
    /** Focus gained or lost, for the containers of a focus component */
    public static final int CNR_FOCUS = 13;
    /** Refresh of the texts */
    public static final int REFRESH = 14;
    /** Module project renamed */
    public static final int PROJECT_NAME = 15;
    /** Remote event */
    public static final int REMOTE = 99;

    private final int eventID;
    /** The property the event occurred on */
    protected GProp<?> source;
    private final boolean remoteInduced;

    /**
     * Creates an event.
     *
     * @param eventID the event ID
     * @param source the property the event occurred on
     * @param remoteInduced true if the event is caused by data from the remote party
     */
    protected GEvent(final int eventID, final GProp<?> source, final boolean remoteInduced) {
        this.eventID = eventID;
        this.source = source;
        this.remoteInduced = remoteInduced;
    }

    /**
     * Creates a local event, e.g. {@link #DISPOSED}.
     *
     * @param eventID the event ID
     * @param source the property the event occurred on
     */
    public GEvent(final int eventID, final GProp<?> source) {
        this(eventID, source, false);
    }

    /**
     * @return the event ID
     */
    public int getEventID() {
        return eventID;
    }

    /**
     * @return the property the event occurred on
     */
    public GProp<?> getSource() {
        return source;
    }

    /**
     * Gets the property the event is about: the changed property for a value event, the added or removed child for a
     * container event; the source otherwise.
     *
     * @return the target property
     */
    public GProp<?> getEventTarget() {
        return source;
    }

    /**
     * Gets the container of the {@link #getEventTarget() target} of the event.
     *
     * @return the container, null if none
     */
    protected PropCnr getEventContainer() {
        final GProp<?> target = getEventTarget();
        return target != null ? target.getParent() : null;
    }

    /**
     * Gets the object that caused the event, e.g. the VS field that updated a component.
     *
     * @return the trigger, null if not known
     */
    public GProp<?> getTrigger() {
        return null;
    }

    /**
     * @return true if the event is caused by data from the remote party
     */
    public boolean isRemoteInduced() {
        return remoteInduced;
    }

    /**
     * Checks whether the event changes the location or naming of properties, so that the cached component IDs and
     * references must be recomputed: add, remove, move, parent added, parent renamed or project renamed.
     *
     * @return true for a cache clearing event
     */
    public boolean isClearCacheEvent() {
        switch (eventID) {
        case ADDED:
        case REMOVED:
        case MOVED_FROM:
        case MOVED_TO:
        case PARENT_ADDED:
        case PARENT_RENAMED:
        case PROJECT_NAME:
            return true;
        default:
            return false;
        }
    }

    /**
     * Checks whether the event is a change (value changed, added or removed) of a direct child property of a
     * container.
     *
     * @param container the container of the changed property
     * @param name the name of the changed property, an {@link Atom} or a String
     * @return true if so
     */
    public boolean isPropertyChange(final GProp<?> container, final Object name) {
        if (!isChangeEvent() || container == null || getEventContainer() != container) {
            return false;
        }
        final GProp<?> target = getEventTarget();
        if (name instanceof Atom) {
            return name.equals(target.getPropAtom());
        }
        return name != null && name.toString().equals(target.getPropName());
    }

    /**
     * Checks whether the event is a change (value changed, added or removed) of a direct child property of a
     * component.
     *
     * @param comp the component
     * @return true if so
     */
    public boolean isPropertyChangeIn(final UIComp comp) {
        return isChangeEvent() && comp != null && getEventContainer() == comp;
    }

    private boolean isChangeEvent() {
        return eventID == VALUE || eventID == ADDED || eventID == REMOVED;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + eventID + ", source=" + source + (remoteInduced ? ", remote" : "") + "]";
    }
}
