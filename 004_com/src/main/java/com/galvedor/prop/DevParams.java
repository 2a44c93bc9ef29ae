package com.galvedor.prop;

/**
 * Container of a request of device parameters, added to the environment properties and sent to the client. Its
 * children are string properties named by a prefix and the parameter name (with '$' before the name of a sensitive
 * parameter). The client sets their values and answers with the remote event 9 on this container.
 */
final class DevParams extends PropCnr {

    /** Remote event ID of the request and of the reply */
    static final int REMOTE_EVENT_ID = 9;

    /**
     * Creates the container for the framework (instantiation by the property manager).
     */
    DevParams() {
    }

    /**
     * @param name the name of the container, unique in the environment properties
     */
    DevParams(final Atom name) {
        super(name);
    }
}
