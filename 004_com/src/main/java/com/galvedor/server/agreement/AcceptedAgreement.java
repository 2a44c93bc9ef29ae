/*
 * Records a user's acceptance of a license agreement. The constructor captures the agreement,
 * language code, user and the client's IP address from the session. setAccepted later writes one
 * row to IZS.ACC_AGR with the current time, the IP text and, when a geolocation lookup succeeds,
 * longitude and latitude. Failures in the lookup or the insert are logged, not thrown, so a caller
 * cannot tell from the call whether the row was stored.
 */
package com.galvedor.server.agreement;

import com.galvedor.ILog;
import com.galvedor.location.LocationUtils;
import com.galvedor.prop.GeoLocation;
import com.galvedor.server.db.DBFunctions;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.json.JSONException;

public class AcceptedAgreement
{
    public final LicenseAgreement agreement;
    public final String languageCode;
    public final AuthenticatedUser user;
    public final InetAddress remoteAddress;

    public AcceptedAgreement(LicenseAgreement agreement, String languageCode, AuthenticatedUser user, ClientSessionGyro gyro)
    {
        this.agreement = agreement;
        this.user = user;
        this.languageCode = languageCode;
        SocketAddress socketAddress = gyro.getClientEndPoint().getSessionInfo().getRemoteAddress();
        // Null when the session's remote address is not an InetSocketAddress; later code turns
        // that into "n/a" and no location.
        remoteAddress = socketAddress instanceof InetSocketAddress ? ((InetSocketAddress) socketAddress).getAddress() : null;
    }

    /***
     * @return Source IPv4 or IPv6, surrounded by square brackets as needed
     */
    public String getIPAddress()
    {
        String sourceIP;
        if (remoteAddress == null)
            sourceIP = "n/a";
        else {
            // InetAddress.toString() gives "hostname/address", or "/address" when no hostname is
            // known, so "/0:0:0:0:0:0:0:1" becomes "[/0:0:0:0:0:0:0:1]".
            sourceIP = remoteAddress.toString();
            if (remoteAddress instanceof Inet6Address && sourceIP.length() < 41 && !sourceIP.startsWith("["))
                sourceIP = "[" + sourceIP + "]";
        }
        return sourceIP;
    }

    /**
     * Returns null when there is no address or the lookup fails; only IOException and
     * JSONException are caught and logged.
     */
    private GeoLocation retrieveGeoLocation()
    {
        // always an IP address
        try
        {
            return this.remoteAddress != null ? LocationUtils.getGeoLocation(this.remoteAddress) : null;
        } catch (IOException | JSONException e)
        {
            ILog.WARNING(getClass(), "Failed retrieving the geolocation of IP address " + this.remoteAddress + ": " + e.getMessage());
        }
        return null;
    }

    public void setAccepted()
    {
        try
        {
            Double longitude = null, latitude = null;
            GeoLocation geoLocation = retrieveGeoLocation();
            // A NaN in either coordinate drops both, so the row holds both values or neither.
            if (geoLocation != null && !Double.isNaN(geoLocation.longitude) && !Double.isNaN(geoLocation.latitude))
            {
                longitude = geoLocation.longitude;
                latitude = geoLocation.latitude;
            }
            String ip = "n/a";
            if (this.remoteAddress != null)
            {
                ip = this.remoteAddress.getHostAddress();
                // getHostAddress text is cut to at most 41 characters, which can matter for IPv6
                // addresses that carry a scope suffix.
                if (ip.length() > 41)
                    ip = ip.substring(0, 41);
            }
            // Effectively final copies so the lambda can capture them.
            String tIP = ip;
            Double tLongitude = longitude, tLatitude = latitude;

            // The agreement id, user id and timestamp are numbers placed in the SQL text; the
            // language, IP and coordinates are bound as parameters.
            String s = "INSERT INTO IZS.ACC_AGR (id,lang_code,uid,accepted,ip_address,longitude,latitude) VALUES(" +
                agreement.agreementId + ",?," + this.user.getBasicUserInfo().id + "," + System.currentTimeMillis() + ",?,?,?)";
            DBFunctions.execute((session) ->
            {
                try (PreparedStatement ps = session.prepareStatement(s))
                {
                    ps.setString(1, languageCode);
                    ps.setString(2, tIP);
                    if (tLongitude != null && tLatitude != null)
                    {
                        ps.setDouble(3, tLongitude);
                        ps.setDouble(4, tLatitude);
                    } else {
                        ps.setNull(3, Types.DOUBLE);
                        ps.setNull(4, Types.DOUBLE);
                    }
                    // Throwing here skips the commit; the outer catch logs it.
                    if (ps.executeUpdate() == 0)
                        throw new SQLException("Failed adding user: no row affected for " + this.user);
                }
                session.commit();
                return true;
            });
        } catch (Throwable e)
        {
            ILog.SEVERE(getClass(), "Failed accepting user agreement", e, agreement);
        }
    }
}
