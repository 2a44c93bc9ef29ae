package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;

/**
 * An event exchanged with the remote party (event ID {@value GEvent#REMOTE}), identified by a local ID that is
 * specific to the class of the property it is sent to, with optional parameters.
 * <p>
 * A local remote event is queued in the {@link PropMgr} of the property tree and sent with the next update; a
 * received one is remote induced and handed to {@link GProp#onRemoteEvent(RemoteEvent)} of its target.
 */
public class RemoteEvent extends GEvent {

    private final int localID;
    private final PropCnr parameters;

    /**
     * Creates a local remote event, to be sent to the remote party.
     *
     * @param source the property the event is for
     * @param localID the local event ID
     * @param parameters the parameters, null if none
     */
    public RemoteEvent(final GProp<?> source, final int localID, final PropCnr parameters) {
        this(source, localID, parameters, null);
    }

    /**
     * Creates a remote event.
     *
     * @param source the property the event is for
     * @param localID the local event ID
     * @param parameters the parameters, null if none
     * @param propMgr the property manager that received the event from the remote party, null for a local event
     */
    public RemoteEvent(final GProp<?> source, final int localID, final PropCnr parameters, final PropMgr propMgr) {
        super(REMOTE, source, propMgr != null);
        if (localID < 0) {
            throw new IllegalArgumentException("Negative local remote event ID: " + localID);
        }
        this.localID = localID;
        this.parameters = parameters;
    }

    /**
     * @return the local event ID
     */
    public int getLocalID() {
        return localID;
    }

    /**
     * @return the parameters, null if none
     */
    public PropCnr getParameters() {
        return parameters;
    }

    /**
     * Moves the event to another property, e.g. from a property to its virtualized copy.
     *
     * @param target the new property of the event
     */
    public void retarget(final GProp<?> target) {
        if (target == null) {
            throw new NullPointerException("target==null");
        }
        synchronized (this) {
            this.source = target;
        }
    }

    /**
     * Moves the event to another property and queues it in a property manager to be sent to the remote party.
     *
     * @param target the new property of the event
     * @param propMgr the property manager of the tree of the target
     */
    public void retarget(final GProp<?> target, final PropMgr propMgr) {
        retarget(target);
        propMgr.queueRemoteEvent(this);
    }

    @Override
    public synchronized GProp<?> getSource() {
        return super.getSource();
    }

    @Override
    public String toString() {
        return "RemoteEvent[localID=" + localID + ", source=" + getSource() + (parameters != null ? ", parameters=" + parameters : "") + (isRemoteInduced() ? ", remote" : "") + "]";
    }
}
