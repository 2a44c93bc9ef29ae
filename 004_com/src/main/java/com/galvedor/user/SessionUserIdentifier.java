package com.galvedor.user;

/**
 * Identifies the user of a client session: the user ID and password, and the ID of the user's
 * application session the client connects to. The password is usually given after the session
 * connects, in the encrypted authentication information of the client.
 */
public class SessionUserIdentifier extends UserIdentifier {

    private final String sessionID;

    /**
     * Creates an identifier whose password is not known yet.
     * @param userID The user ID, or <code>null</code> when the request names no user.
     * @param sessionID The session ID; empty or <code>null</code> for no particular session.
     */
    public SessionUserIdentifier( String userID, String sessionID ) {
        this( userID, (String)null, sessionID );
    }

    /**
     * @param userID The user ID, or <code>null</code> when the request names no user.
     * @param password The password, or <code>null</code> if none is given.
     * @param sessionID The session ID; empty or <code>null</code> for no particular session.
     */
    public SessionUserIdentifier( String userID, char[] password, String sessionID ) {
        this( userID, password != null ? new String( password ) : null, sessionID );
    }

    private SessionUserIdentifier( String userID, String password, String sessionID ) {
        super( userID, password );
        this.sessionID = sessionID;
    }

    /**
    @return The session ID; empty or <code>null</code> for no particular session.
    */
    public String getSessionID() {
        return sessionID;
    }

    /**
    Creates an identifier of the same user and password for another session.
    @param sessionID The session ID.
    @return The new identifier.
    */
    public SessionUserIdentifier createSessionUserIdentifier( String sessionID ) {
        return new SessionUserIdentifier( getUserID(), getPassword(), sessionID );
    }

    /**
    Assigns the password the user signed in with.
    */
    public void updatePassword( String password ) {
        setPassword( password );
    }

    /**
    The user ID and session ID only: the password is never shown.
    */
    @Override
    public String toString() {
        return sessionID != null && !sessionID.isEmpty() ? getUserID() + " (session " + sessionID + ")" : getUserID();
    }

}
