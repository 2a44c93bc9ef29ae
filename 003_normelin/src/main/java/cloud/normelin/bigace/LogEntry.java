/*
 * Records one team member's log message at a point in time, with an optional position that can be
 * set after construction; NaN in either coordinate means there is no position.
 */
package cloud.normelin.bigace;

import java.time.LocalDateTime;
import java.util.Objects;

public class LogEntry
{
    public final LocalDateTime dateTime;
    public final TeamMember member;
    public final ILogMessage message;

    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private int hashCode;

    public LogEntry( LocalDateTime dateTime, TeamMember member, ILogMessage message )
    {
        this.dateTime = dateTime;
        this.member = member;
        this.message = message;
    }

    public void setGeolocation( double latitude, double longitude )
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public boolean hasGeolocation()
    {
        if( Double.isNaN( latitude ) || Double.isNaN( longitude ) ) return false;
        return true;
    }

    public boolean equals( Object o )
    {
        if( this == o ) return true;
        // Messages are compared by their KString only, so media assets are ignored. Objects.equals
        // boxes the coordinates, so two unset NaN positions compare equal.
        if( o instanceof LogEntry logEntry ) return ( dateTime.equals( logEntry.dateTime ) && member.equals( logEntry.member ) && message.getLogMessageKString().equals( logEntry.message.getLogMessageKString() ) && Objects.equals( latitude, logEntry.latitude ) && Objects.equals( longitude, logEntry.longitude ) );
        else return false;
    }

    public int hashCode()
    {
        // Leaves out the mutable coordinates, so the cached value stays valid after
        // setGeolocation; a computed hash of 0 is recomputed on each call.
        if( hashCode == 0 ) hashCode = Objects.hash( dateTime, member, message.getLogMessageKString() );
        return hashCode;
    }

    public String toString()
    {
        String s = "LogEntry[dateTime=" + dateTime + ", member='" + member + "',message=" + message.getLogMessageKString();
        // Coordinates are shown only when both are set.
        if( !Double.isNaN( latitude ) && !Double.isNaN( longitude ) ) s += ",latitude=" + latitude + ",longitude=" + longitude;
        return s + ']';
    }
}
