/*
 * Lists the user-related message strings, each with a lookup ID made from a shared prefix plus its
 * constant name, and English fallback text. Callers may add substitutions after a colon with asID.
 * from cuts everything from the first colon onward before matching IDs in a linear scan over all
 * constants, and fromNonNull logs an unknown ID and answers SystemError instead.
 */
package com.galvedor.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.text.IEnumLocaleString;

public enum UserLocaleString implements IEnumLocaleString {

    UserNameNotFound( "User name not found" ),
    EmailNotFound( "Email not found" ),
    FixedPassword( "You cannot change your password, it is set to fixed password by administrator's action" ),
    SpecifyPassword( "Password must be specified" ),
    SpecifyNewPassword( "New password must be specified" ),
    PasswordChangeRequired( "Password change is required to sign in" ),
    PassordPolicyMismatch( "Password does not meet minimum requirements" ),
    HashedPasswordMismatch( "Your old password does not match" ),
    DatabaseError( "A database error occurred" ),
    SystemError( "A system error occurred" );

    public static final String PREFIX = "ci.user_";

    public final String id;
    public final String english;

    private UserLocaleString( String english ) {
        // Example: UserNameNotFound gets the ID "ci.user_UserNameNotFound".
        this.id = PREFIX + name();
        this.english = english;
    }

    @Override public String getID() {
        return id;
    }

    @Override public String getFallback() {
        return english;
    }

    public String asID( String substitutions ) {
        // A result such as "ci.user_EmailNotFound:x" maps back to EmailNotFound through from,
        // which drops the part after the colon.
        return id + ':' + substitutions;
    }

    public static UserLocaleString from( String stringId ) throws NotFoundException {
        int i = stringId.indexOf( ':' ); // if the string ID has extra info, ignore it
        String id = i < 0 ? stringId : stringId.substring( 0, i );
        for( UserLocaleString str: values() ) {
            if( str.id.equals( id ) ) return str;
        }
        throw new NotFoundException( "String ID \"" + stringId + "\" not found" );
    }

    public static UserLocaleString fromNonNull( String stringId ) {
        try {
            return from( stringId );
        } catch( NotFoundException x ) {
            ILog.SEVERE( UserLocaleString.class, "Failed looking up the String ID \"{}\"", stringId, x );
            return SystemError;
        }
    }

}
