/*
 * Holds a ready-made KString message with its media assets. A null asset list is replaced by an
 * empty one, while a null message is rejected.
 */
package cloud.normelin.bigace;

import com.galvedor.text.KString;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class LogMessageHTML implements ILogMessage
{
    private final KString message;
    private final List<LogAsset> mediaFiles;

    public LogMessageHTML( KString message, List<LogAsset> mediaFiles )
    {
        this.message = Objects.requireNonNull( message, "message" );
        this.mediaFiles = ( mediaFiles == null ? Collections.emptyList() : mediaFiles );
    }

    @Override
    public KString getLogMessageKString()
    {
        return message;
    }

    @Override
    public List<LogAsset> getSupportedMediaFiles()
    {
        return mediaFiles;
    }

    @Override
    public boolean equals( Object o )
    {
        // Equal only to another LogMessageHTML with an equal message and an equal asset list,
        // compared element by element through LogAsset.equals. It is never equal to a
        // SimpleLogMessageText with the same content.
        if( o instanceof LogMessageHTML that ) return ( message.equals( that.message ) && mediaFiles.equals( that.mediaFiles ) );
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
        return "SimpleLogMessageText[message='" + message + ",mediaFiles=" + mediaFiles + "]";
    }
}
