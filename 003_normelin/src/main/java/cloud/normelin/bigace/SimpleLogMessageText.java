/*
 * Wraps a plain string message with its media assets. The string is converted to a KString once,
 * via KString.newPlainKString at construction, so every call to getLogMessageKString returns that
 * same object.
 */
package cloud.normelin.bigace;

import com.galvedor.text.KString;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SimpleLogMessageText implements ILogMessage
{
    private final String message;
    private final List<LogAsset> mediaFiles;
    private final KString logMessageKString;

    public SimpleLogMessageText( String message, List<LogAsset> mediaFiles )
    {
        this.message = message;
        // A null asset list becomes an empty list, so callers can iterate without a null check.
        this.mediaFiles = ( mediaFiles == null ? Collections.emptyList() : mediaFiles );
        this.logMessageKString = KString.newPlainKString( message );
    }

    @Override
    public KString getLogMessageKString()
    {
        return logMessageKString;
    }

    @Override
    public List<LogAsset> getSupportedMediaFiles()
    {
        return mediaFiles;
    }

    @Override
    public boolean equals( Object o )
    {
        // Compares the raw string and the asset list rather than the derived KString.
        if( o instanceof SimpleLogMessageText that ) return ( message.equals( that.message ) && mediaFiles.equals( that.mediaFiles ) );
        else return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( message, mediaFiles );
    }

    @Override
    public String toString()
    {
        return "SimpleLogMessageText[message='" + message + "',KString=" + logMessageKString + ",mediaFiles=" + mediaFiles + "]";
    }
}
