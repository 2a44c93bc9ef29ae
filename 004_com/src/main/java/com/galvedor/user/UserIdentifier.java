package com.galvedor.user;

/**
 * Identifies a user by the user ID (the user name) and the password given to sign in.
 */
public class UserIdentifier {

    private final String userID;
    private volatile String password;

    /**
     * @param userID The user ID, or <code>null</code> when the request names no user (a page of the server).
     * @param password The password, or <code>null</code> if none is given.
     */
    public UserIdentifier( String userID, String password ) {
        this.userID = userID;
        this.password = password;
    }

    /**
    @return The user ID.
    */
    public String getUserID() {
        return userID;
    }

    /**
    @return The password, or <code>null</code> if none is given.
    */
    public String getPassword() {
        return password;
    }

    /**
    Replaces the password, for subclasses whose password arrives after the user ID.
    */
    protected void setPassword( String password ) {
        this.password = password;
    }

    /**
    The user ID only: the password is never shown.
    */
    @Override
    public String toString() {
        return userID;
    }

}
