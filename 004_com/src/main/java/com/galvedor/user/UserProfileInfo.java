/*
 * Holds one user's profile: a required user ID, optional name, email, country and language fields,
 * and optional profile pictures, all fixed by the constructor. It also holds an insertion-ordered
 * map of extra details that can grow after construction. addDetail creates that map the first time
 * it is used, so getDetails returns null until a detail is added. equals and toString include the
 * details, and close is passed on to each stored picture.
 */
package com.galvedor.user;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class UserProfileInfo {

    /**
     * Never null because the constructor rejects null, so equals can call userId.equals directly.
     */
    private final String userId;
    private final String title;
    private final String fullName;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String emailAddress;
    /**
     * Boxed, so it can be null; toString leaves it out when it is.
     */
    private final Boolean emailVerified;
    private final String country;
    private final String language;
    /**
     * Null rather than empty when there are no pictures, because the constructor maps an empty
     * array to null.
     */
    private final ProfilePictureInfo[] profilePictures;
    /**
     * Not final: it stays null until the first addDetail call.
     */
    private LinkedHashMap<String,String> details;

    public UserProfileInfo( String userId, String title, String fullName, String firstName, String middleName, String lastName, String emailAddress, Boolean isEmailVerified, String country, String language, ProfilePictureInfo[] profilePictureInfo ) {
        this.userId = Objects.requireNonNull( userId );
        this.title = title;
        this.fullName = fullName;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.emailVerified = isEmailVerified;
        this.country = country;
        this.language = language;
        // The given array itself is kept, not a copy, and an empty array is stored as null so
        // later code only has to test for null.
        this.profilePictures = profilePictureInfo != null && profilePictureInfo.length > 0 ? profilePictureInfo : null;
    }

    /**
    Add a detail about the account.
    @throws NullPointerException If either of the arguemnts are null.
    */
    public void addDetail( String symbol, String facts ) {
        if( symbol == null ) throw new NullPointerException( "detail is null" );
        if( facts  == null ) throw new NullPointerException( "value is null" );
        // Reads the field into a local so a newly created map is assigned once and then reused for
        // the put.
        LinkedHashMap<String,String> details = this.details;
        if( details == null ) this.details = details = new LinkedHashMap<>();
        // A repeated symbol replaces the earlier value but keeps its first position in iteration
        // order.
        details.put( symbol, facts );
    }

    /**
    Get details about the account.
    */
    public Map<String,String> getDetails() {
        LinkedHashMap<String,String> details = this.details;
        // The read-only view is backed by the live map, so later addDetail calls show up in it;
        // null means no detail was ever added.
        return details != null ? Collections.unmodifiableMap( details ) : null;
    }

    public String getID() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public String getFullName() {
        return fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Boolean isEmailVerified() {
        return emailVerified;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public ProfilePictureInfo[] getProfilePictures() {
        // Returns a copy of the array, so callers cannot reorder or replace the stored entries;
        // the picture objects themselves are shared.
        return profilePictures != null ? profilePictures.clone() : null;
    }

    public ProfilePictureInfo[] getProfilePicturesLargestFirst() {
        // Works on the copy from getProfilePictures, so the stored array is never handed to
        // sortLargestFirst.
        return ProfilePictureInfo.sortLargestFirst( getProfilePictures() );
    }

    public int hashCode() {
        // Combines the scalar fields with the array contents but leaves out details; equal objects
        // still get equal hashes because equals checks everything hashed here.
        return Objects.hash( userId, title, fullName, firstName, middleName, lastName, emailAddress, emailVerified, country, language ) * 31 + Arrays.hashCode( profilePictures );
    }

    public boolean equals( Object obj ) {
        if( this == obj ) return true;
        if( !( obj instanceof UserProfileInfo ) ) return false;
        UserProfileInfo u = (UserProfileInfo)obj;
        return userId     .equals  (                     u.userId      ) &&
               Objects    .equals  ( title         ,     u.title       ) &&
               Objects    .equals  ( fullName      ,     u.fullName    ) &&
               Objects    .equals  ( firstName     ,     u.firstName   ) &&
               Objects    .equals  ( middleName    ,     u.middleName  ) &&
               Objects    .equals  ( lastName      ,     u.lastName    ) &&
               Objects    .equals  ( emailAddress  ,     u.emailAddress) &&
               Objects    .equals  ( emailVerified ,     u.emailVerified) &&
               Objects    .equals  ( country       ,     u.country     ) &&
               Objects    .equals  ( language      ,     u.language    ) &&
               Arrays     .equals  ( profilePictures,    u.profilePictures) &&
               Objects    .equals  ( details,            u.details     );
    }

    public String toString() {
        String listName = getClass().getName();
        // Each field is appended with a trailing comma, and the end of the method either strips
        // that comma or follows it with details.
        String listing = listName + "[id=" + userId + ",";
        if( title     != null ) listing += "title="         + title         + ",";
        if( fullName  != null ) listing += "fullName="      + fullName      + ",";
        if( firstName != null ) listing += "firstName="     + firstName     + ",";
        if( middleName != null ) listing += "middleName="   + middleName    + ",";
        if( lastName  != null ) listing += "lastName="      + lastName      + ",";
        if( emailAddress != null ) listing += "email="      + emailAddress  + ",";
        if( emailVerified != null ) listing += "isEmailVerified=" + emailVerified + ",";
        if( country   != null ) listing += "country="       + country       + ",";
        if( language  != null ) listing += "language="      + language      + ",";
        // Uses "image=" for one picture and "images=" otherwise, and removes the spaces
        // Arrays.toString puts after commas.
        if( profilePictures != null ) listing += ( profilePictures.length == 1 ? "image=" : "images=" ) + Arrays.toString( profilePictures ).replace( ", ", "," ) + ",";
        final LinkedHashMap<String,String> details = this.details;
        if( details != null ) {
            listing += "details=[";
            String comma = "";
            for( Map.Entry<String,String> detail: details.entrySet() ) {
                listing += comma + "{" + detail.getKey() + '=' + detail.getValue() + "}";
                comma = ",";
            }
            // Closes both the details list and the outer bracket; the comma before "details="
            // stays as the separator.
            listing += "]]";
        } else {
            // Without details the string always ends in a comma, since the id entry adds one, so
            // it is dropped before closing. Example: only id "u1" gives
            // "...UserProfileInfo[id=u1]".
            listing = listing.substring( 0, listing.length() -1 );
            listing += ']';
        }
        return listing;
    }

    /**
    Closes all <code>ProfilePictureInfo</code> objects.
    */
    public void close() {
        if( profilePictures != null ) for( ProfilePictureInfo p: profilePictures ) p.close();
    }

}
