/*
 * equals and hashCode identify the user only by the id from getBasicUserInfo, so two objects with
 * the same user id and equal locations are equal even when the user objects differ.
 */
package com.galvedor.user.geo;

import com.galvedor.geo.DeviceLocation;
import com.galvedor.user.IAuthenticatedUser;

import java.util.Objects;

/**
A user together with a device location.
*/
public class UserLocation {

    public final IAuthenticatedUser user;
    public final DeviceLocation location;

    public UserLocation( IAuthenticatedUser user, DeviceLocation location ) {
        this.user = user;
        this.location = location;
    }

    @Override public boolean equals( Object o ) {
        if( !( o instanceof UserLocation ) ) return false;
        UserLocation l = (UserLocation)o;
        return l.user.getBasicUserInfo().id == user.getBasicUserInfo().id && location.equals( l.location );
    }

    @Override public int hashCode() {
        return Objects.hash( user.getBasicUserInfo().id, location );
    }

    @Override public String toString() {
        // Prints the user through its own toString, not only its id.
        return new StringBuilder( getClass().getName() ).append( "[user=" ).append( user ).append( ",location=" ).append( location ).append( ']' ).toString();
    }

}
