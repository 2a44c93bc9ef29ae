package com.galvedor.prop;

import java.time.Instant;

import org.json.JSONObject;

/**
 * A geographical location reported by a device, or the error that prevented getting it.
 * <p>
 * The error codes are those of the W3C Geolocation API: 0 no error (location available), 1 permission denied,
 * 2 position unavailable and 3 timeout. A value that is not known is {@link Double#NaN}.
 * <p>
 * The JSON form ({@link #toJSONObject()}, {@link #of(JSONObject)}) has the members <code>time</code> (milliseconds
 * since the epoch), <code>latitude</code>, <code>longitude</code>, <code>altitude</code>, <code>accuracy</code>,
 * <code>speed</code> (the unknown ones left out) and <code>errorCode</code> (left out when 0).
 */
public final class GeoLocation {

    /** Mean radius of the Earth in meters. */
    private static final double EARTH_RADIUS = 6_371_008.8;

    /** Error code, 0 when the location is available. */
    public final int errorCode;

    /** True if there is no error and the latitude and longitude are known. */
    public final boolean isAvailable;

    /** Latitude in decimal degrees. */
    public final double latitude;

    /** Longitude in decimal degrees. */
    public final double longitude;

    /** Altitude in meters above the WGS84 ellipsoid. */
    public final double altitude;

    /** Accuracy of the latitude and longitude in meters. */
    public final double accuracy;

    /** Speed in meters per second. */
    public final double speed;

    /** Time of the location in milliseconds since the epoch. */
    private final long timestamp;

    /**
     * Constructs an available location.
     *
     * @param timestamp Time of the location in milliseconds since the epoch.
     * @param latitude Latitude in decimal degrees.
     * @param longitude Longitude in decimal degrees.
     * @param altitude Altitude in meters, {@link Double#NaN} if unknown.
     * @param accuracy Accuracy in meters, {@link Double#NaN} if unknown.
     * @param speed Speed in meters per second, {@link Double#NaN} if unknown.
     */
    public GeoLocation(long timestamp, double latitude, double longitude, double altitude, double accuracy, double speed) {
        this(timestamp, latitude, longitude, altitude, accuracy, speed, 0);
    }

    private GeoLocation(long timestamp, double latitude, double longitude, double altitude, double accuracy, double speed,
            int errorCode) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.errorCode = errorCode;
        this.isAvailable = errorCode == 0 && !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    /**
     * Creates a location from its JSON form.
     *
     * @param json The JSON object, see the class description.
     * @return The location.
     */
    public static GeoLocation of(JSONObject json) {
        return new GeoLocation(json.optLong("time", 0L),
                json.optDouble("latitude", Double.NaN),
                json.optDouble("longitude", Double.NaN),
                json.optDouble("altitude", Double.NaN),
                json.optDouble("accuracy", Double.NaN),
                json.optDouble("speed", Double.NaN),
                json.optInt("errorCode", 0));
    }

    /**
     * @return The JSON form of this location, see the class description.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("time", timestamp);
        putKnown(json, "latitude", latitude);
        putKnown(json, "longitude", longitude);
        putKnown(json, "altitude", altitude);
        putKnown(json, "accuracy", accuracy);
        putKnown(json, "speed", speed);
        if (errorCode != 0) {
            json.put("errorCode", errorCode);
        }
        return json;
    }

    private static void putKnown(JSONObject json, String key, double value) {
        if (!Double.isNaN(value)) {
            json.put(key, value);
        }
    }

    /**
     * @return The time of the location in milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Computes the great-circle distance (haversine formula) between this location and another one.
     *
     * @param other The other location.
     * @param usingAltitude True to take the difference of altitude into account when both altitudes are known.
     * @return The distance in meters, {@link Double#NaN} if a latitude or longitude is unknown.
     */
    public double getDistance(GeoLocation other, boolean usingAltitude) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double sinDLat = Math.sin((lat2 - lat1) / 2);
        double sinDLon = Math.sin(Math.toRadians(other.longitude - longitude) / 2);
        double a = sinDLat * sinDLat + Math.cos(lat1) * Math.cos(lat2) * sinDLon * sinDLon;
        double distance = 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        if (usingAltitude && !Double.isNaN(altitude) && !Double.isNaN(other.altitude)) {
            double height = other.altitude - altitude;
            distance = Math.sqrt(distance * distance + height * height);
        }
        return distance;
    }

    /**
     * Returns the parameters of this location as <code>name=value</code> pairs, the unknown values left out.
     *
     * @param separator The separator of the pairs, e.g. <code>", "</code>.
     * @return The parameters.
     */
    public String paramString(String separator) {
        StringBuilder sb = new StringBuilder();
        sb.append("time=").append(Instant.ofEpochMilli(timestamp));
        if (errorCode != 0) {
            sb.append(separator).append("errorCode=").append(errorCode);
        }
        appendKnown(sb, separator, "latitude", latitude);
        appendKnown(sb, separator, "longitude", longitude);
        appendKnown(sb, separator, "altitude", altitude);
        appendKnown(sb, separator, "accuracy", accuracy);
        appendKnown(sb, separator, "speed", speed);
        return sb.toString();
    }

    private static void appendKnown(StringBuilder sb, String separator, String name, double value) {
        if (!Double.isNaN(value)) {
            sb.append(separator).append(name).append('=').append(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GeoLocation)) {
            return false;
        }
        GeoLocation g = (GeoLocation) o;
        return timestamp == g.timestamp && errorCode == g.errorCode
                && Double.compare(latitude, g.latitude) == 0 && Double.compare(longitude, g.longitude) == 0
                && Double.compare(altitude, g.altitude) == 0 && Double.compare(accuracy, g.accuracy) == 0
                && Double.compare(speed, g.speed) == 0;
    }

    @Override
    public int hashCode() {
        int h = Long.hashCode(timestamp) * 31 + errorCode;
        h = h * 31 + Double.hashCode(latitude);
        h = h * 31 + Double.hashCode(longitude);
        h = h * 31 + Double.hashCode(altitude);
        h = h * 31 + Double.hashCode(accuracy);
        return h * 31 + Double.hashCode(speed);
    }

    @Override
    public String toString() {
        return getClass().getName() + '[' + paramString(",") + ']';
    }
}
