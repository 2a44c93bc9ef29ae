/*
 * Describes a team member by name, job title, description, social handles and two images. The full
 * constructor resolves the icon and image through TeamMembers from a folder and the name, while
 * the name-only constructor leaves every other field null. The getters substitute the shared
 * unknown icon or image from TeamMembers for a missing one, and the has methods report whether the
 * member's own image is present. Both constructors are package-private, so instances are created
 * only within the package.
 */
package cloud.normelin.bigace;

import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.text.KString;

import java.io.File;
import java.util.Objects;

public final class TeamMember
{
    public final String name;
    public final String jobTitle;
    public final KString descr;
    public final String instagram1;
    public final String instagram2;
    public final String facebook;
    public final String linkedin;
    public final String youtube;

    private final RuntimeImageDefinition icon;
    private final RuntimeImageDefinition image;
    private int hashCode;

    // ---------------------------------------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------------------------------------

    TeamMember( File extFolder, String name, String jobTitle, KString descr, String instagram1, String instagram2, String facebook, String linkedin, String youtube )
    {
        this.name = name;
        this.jobTitle = jobTitle;
        this.descr = descr;
        this.instagram1 = instagram1;
        this.instagram2 = instagram2;
        this.facebook = facebook;
        this.linkedin = linkedin;
        this.youtube = youtube;
        // Both are looked up by member name inside extFolder and stored as returned; a null value
        // falls back to the placeholder in getIcon and getImage.
        this.icon = TeamMembers.createIcon( extFolder, name );
        this.image = TeamMembers.createImage( extFolder, name );
    }

    /**
     * A minimal member carrying only a name; its icon and image resolve to the unknown
     * placeholders.
     */
    TeamMember( String name )
    {
        this.name = name;
        this.jobTitle = null;
        this.descr = null;
        this.instagram1 = null;
        this.instagram2 = null;
        this.facebook = null;
        this.linkedin = null;
        this.youtube = null;
        this.icon = null;
        this.image = null;
    }

    // ---------------------------------------------------------------------------------------------------
    // public
    // ---------------------------------------------------------------------------------------------------

    public RuntimeImageDefinition getIcon()
    {
        return ( icon != null ? icon : TeamMembers.unknownIcon );
    }

    public boolean hasIcon()
    {
        if( icon != null ) return true;
        else return false;
    }

    public RuntimeImageDefinition getImage()
    {
        return ( image != null ? image : TeamMembers.unknownImage );
    }

    public boolean hasImage()
    {
        if( image != null ) return true;
        else return false;
    }

    public boolean equals( Object o )
    {
        // name must be non-null here. Icons and images are compared through the getters, so two
        // members that both lack their own compare equal on the shared placeholders.
        if( o instanceof TeamMember tm ) return ( name.equals( tm.name ) && Objects.equals( jobTitle, tm.jobTitle ) && Objects.equals( descr, tm.descr ) && Objects.equals( instagram1, tm.instagram1 ) && Objects.equals( instagram2, tm.instagram2 ) && Objects.equals( facebook, tm.facebook ) && Objects.equals( linkedin, tm.linkedin ) && Objects.equals( youtube, tm.youtube ) && Objects.equals( getIcon(), tm.getIcon() ) && Objects.equals( getImage(), tm.getImage() ) );
        else return false;
    }

    public int hashCode()
    {
        // Cached after the first nonzero result, and a hash of 0 is recomputed on each call; like
        // equals, it hashes the placeholders through the getters.
        if( hashCode == 0 ) hashCode = Objects.hash( name, jobTitle, descr, instagram1, instagram2, facebook, linkedin, youtube, getIcon(), getImage() );
        return hashCode;
    }

    public String toString()
    {
        // Lists only the non-null fields, with the description taken from getPLAINString(null) and
        // the images shown by their name field.
        StringBuilder sb = new StringBuilder( "TeamMember[name=" ).append( name );
        if( jobTitle != null ) sb.append( ",jobTitle=" ).append( jobTitle );
        if( descr != null ) sb.append( ",descr=" ).append( descr.getPLAINString( null ) );
        if( instagram1 != null ) sb.append( ",instagram1=" ).append( instagram1 );
        if( instagram2 != null ) sb.append( ",instagram2=" ).append( instagram2 );
        if( facebook != null ) sb.append( ",facebook=" ).append( facebook );
        if( linkedin != null ) sb.append( ",linkedin=" ).append( linkedin );
        if( youtube != null ) sb.append( ",youtube=" ).append( youtube );
        if( icon != null ) sb.append( ",icon=" ).append( icon.name );
        if( image != null ) sb.append( ",image=" ).append( image.name );
        return sb.append( ']' ).toString();
    }
}
