/*
 * Pairs a user location with a distance to it and a flag for whether elevation went into that
 * distance, as an immutable value with matching equals and hashCode.
 */
package com.galvedor.user.geo;

public class Nearby {

    private final UserLocation location;
    private final double distance;
    private final boolean elevationUsed;

    public Nearby( UserLocation from, double distance, boolean elevationUsed ) {
        if( from == null ) throw new NullPointerException( "location is null" );
        this.location = from;
        this.distance = distance;
        this.elevationUsed = elevationUsed;
    }

    public UserLocation getUserLocationHistory() {
        return location;
    }

    public double getDistance() {
        return distance;
    }

    /**
    Whether elevation difference was counted in distance calculation.
    */
    public boolean isElevationUsed() {
        return elevationUsed;
    }

    public boolean equals( Object obj ) {
        if( !( obj instanceof Nearby ) ) return false;
        Nearby n = (Nearby)obj;
        // Compares distances with ==, so 0.0 and -0.0 count as equal.
        return n.elevationUsed == elevationUsed && n.distance == distance && n.location.equals( location );
    }

    public int hashCode() {
        // Maps -0.0 to 0.0 before taking the bits, because equals treats them as equal but their
        // bit patterns differ.
        long bits = Double.doubleToLongBits( distance == 0.0 ? 0.0 : distance );
        int h = location.hashCode();
        h = 31 * h + (int)( bits ^ ( bits >>> 32 ) );
        return 31 * h + ( elevationUsed ? 1 : 0 );
    }

    public String toString() {
        return getClass().getName() + "[location=" + location + ",distance=" + distance + ",isElevationUsed=" + elevationUsed + "]";
    }

}
