package com.galvedor.event;

import com.galvedor.prop.EnvProps;
import com.galvedor.server.gyro.ClientSessionGyro;

/**
 * The texts of the properties of a client session must be refreshed (event ID {@value GEvent#REFRESH}), e.g. after a
 * change of the language. The source is the environment of the client session.
 */
public class RefreshEvent extends GEvent {

    /** What changed and requires the refresh */
    public static enum Type {
        /** The language code of the client session changed */
        LanguageCode
    }

    private final ClientSessionGyro clientSession;
    private final Type type;

    /**
     * @param env the environment of the client session
     * @param clientSession the client session
     * @param type what changed
     */
    public RefreshEvent(final EnvProps env, final ClientSessionGyro clientSession, final Type type) {
        super(REFRESH, env, false);
        this.clientSession = clientSession;
        this.type = type;
    }

    /**
     * @return the environment of the client session
     */
    public EnvProps getEnvironment() {
        return (EnvProps)getSource();
    }

    /**
     * @return the client session
     */
    public ClientSessionGyro getClientSession() {
        return clientSession;
    }

    /**
     * @return what changed
     */
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "RefreshEvent[" + type + "]";
    }
}
