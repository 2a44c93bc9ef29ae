/*
 * Represents a log message's media as either a bare external URL or a local file handled by
 * LogAssetOriginalCompressed, which supplies the file and its client URL. Each constructor sets
 * only one of the two fields, and the getters, equality and hashing branch on which one is set.
 */
package cloud.normelin.bigace;

import java.io.File;

/**
 * A media asset of a log message, either a local file or an external URL.
 */
public class LogAsset
{
    private final LogAssetOriginalCompressed file;

    private String externalURL;

    // ---------------------------------------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------------------------------------

    public LogAsset( String url )
    {
        this.externalURL = url;
        this.file = null;
    }

    /**
     * The url becomes the wrapper's client URL, and standardWebImage is passed on as its image
     * flag.
     */
    public LogAsset( File file, String url, boolean standardWebImage )
    {
        this.file = new LogAssetOriginalCompressed( file, url, standardWebImage );
    }

    // ---------------------------------------------------------------------------------------------------
    // methods
    // ---------------------------------------------------------------------------------------------------

    public File getFile()
    {
        return ( file != null ? file.getFile() : null );
    }

    public String getClientURL()
    {
        return ( file != null ? file.getClientURL() : externalURL );
    }

    public String toString()
    {
        return "LogAsset[" + ( externalURL != null ? "externalURL=" + externalURL : "file=" + file ) + "]";
    }

    public int hashCode()
    {
        // Hashes externalURL when it is set and the file wrapper otherwise, matching the branch
        // that equals takes.
        return externalURL != null ? externalURL.hashCode() : file.hashCode();
    }

    public boolean equals( Object obj )
    {
        if( this == obj ) return true;
        // When the other asset has the other kind, the comparison is against null, so an external
        // asset never equals a file-based one.
        if( obj instanceof LogAsset la ) return ( externalURL != null ? externalURL.equals( la.externalURL ) : file.equals( la.file ) );
        else return false;
    }
}
