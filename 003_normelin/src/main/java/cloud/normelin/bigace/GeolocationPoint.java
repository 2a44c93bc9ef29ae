package cloud.normelin.bigace;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * A point in time at a geographic position, with a label and a tooltip text.
 */
public class GeolocationPoint
{
    public final LocalDateTime dateTime;

    public final double latitude;
    public final double longitude;

    public final String label;
    public final String tooltip;

    private int hashCode;

    // ---------------------------------------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------------------------------------

    /**
     * Used to instantiate a new object.
     *
     * @param dateTime  Required.
     * @param latitude  Required, must not be NaN.
     * @param longitude Required, must not be NaN.
     * @param label     Required.
     * @param tooltip   Required.
     */
    public GeolocationPoint( LocalDateTime dateTime, double latitude, double longitude, String label, String tooltip )
    {
        // NaN is rejected because equals compares coordinates with ==, and NaN never equals
        // itself. Infinities pass this check.
        if( Double.isNaN( latitude ) || Double.isNaN( longitude ) ) throw new IllegalArgumentException( "latitude (" + latitude + ") and longitude (" + longitude + ") must be valid numbers" );
        this.dateTime  = Objects.requireNonNull( dateTime,  "dateTime"  );
        this.latitude  = latitude;
        this.longitude = longitude;
        this.label     = Objects.requireNonNull( label,     "label"     );
        this.tooltip   = Objects.requireNonNull( tooltip,   "tooltip"   );
    }

    // ---------------------------------------------------------------------------------------------------
    // methods
    // ---------------------------------------------------------------------------------------------------

    @Override
    public boolean equals( Object o )
    {
        if( this == o ) return true;
        // Equality needs all five fields to match. The coordinates are compared as primitives with
        // ==.
        if( o instanceof GeolocationPoint that ) return ( latitude == that.latitude && longitude == that.longitude && dateTime.equals( that.dateTime ) && label.equals( that.label ) && tooltip.equals( that.tooltip ) );
        else return false;
    }

    @Override
    public int hashCode()
    {
        // The hash is computed lazily and cached. A value of 0 means "not computed yet", so a real
        // hash of 0 is recomputed on every call. All fields are final, so the cached value stays
        // valid.
        if( hashCode == 0 ) hashCode = Objects.hash( dateTime, latitude, longitude, label, tooltip );
        return hashCode;
    }

    /**
     * @return important internal fields
     */
    @Override
    public String toString()
    {
        return "GeolocationPoint[dateTime=" + dateTime
                + ",latitude=" + latitude
                + ",longitude=" + longitude
                + ",label='" + label + '\''
                + ",tooltip='" + tooltip + '\''
                + ']';
    }
}
