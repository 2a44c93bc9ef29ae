/*
 * Snapshot of one server end point for the monitor, keyed by its connection ID so the same atom
 * can later find and remove it. The constructor records the type ordinal, name, session ID,
 * creation time, host name and remote IP, using "n/a" where a value is missing. For JavaScript
 * client end points it also records app-session details and one `ClientSessionProp` per client
 * session. When the app session is not yet available, it retries every 2000 milliseconds on a
 * daemon timer until the session appears or this container is disposed.
 */
package com.galvedor.server.monitor;

import com.galvedor.LocaleInfo;
import com.galvedor.SessionInfo;
import com.galvedor.comm.session.SessionID;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;

public class EndPointPropCnr extends PropCnr {
    /**
     * `VirtualizedMonitorPropCnr.onEndPointDisposed` removes entries with this same atom, so both
     * sides must derive it identically; connection ID 42 gives atom "42".
     */
    static Atom getConnectionAtom(IEndPoint endPoint) {
        return Atom.get(Long.toString(endPoint.getSessionInfo().getConnectionID()));
    }

    public EndPointPropCnr() {
        super();
    }

    public EndPointPropCnr(IEndPoint endPoint) {
        super(getConnectionAtom(endPoint));
        SessionInfo sessionInfo = endPoint.getSessionInfo();
        IEndPoint.Type type = endPoint.getEndPointType();
        // Stored as an ordinal, so reordering the `IEndPoint.Type` constants changes the numbers
        // that readers receive.
        setInt("type", type.ordinal());
        setString("name", endPoint.getEndPointName());

        SessionID sessionID = sessionInfo.getSessionID();
        setString("id", sessionID != null ? sessionID.getSessionID() : "n/a");

        setLong("crt", sessionInfo.creationTime);

        String hostName = sessionInfo.getHostName();
        setString("host", hostName != null ? hostName : "n/a");

        SocketAddress sa = sessionInfo.getRemoteAddress();
        // Only an IP socket address yields an address; a null or non-IP `SocketAddress` fails
        // `instanceof` and gives "n/a".
        setString("addr", sa instanceof InetSocketAddress ?
                ((InetSocketAddress) sa).getAddress().getHostAddress() : "n/a");

        if (type == IEndPoint.Type.JAVASCRIPT_CLIENT)
            addAppSessionProps(sessionInfo);
    }

    private void addAppSessionProps(final SessionInfo sessionInfo) {
        // Ends the retry chain once this container has been disposed.
        if (isDisposed())
            return;
        AppSessionGyro appSessionGyro = AppSessionGyro.getSessionInstance(sessionInfo);
        if (appSessionGyro != null) {
            setLong("start", appSessionGyro.getCreationTime());
            setString("app", appSessionGyro.getAppID());
            setString("user", appSessionGyro.getSessionUserIdentifier().getUserID());
            setInt("count", appSessionGyro.getClientSessionsCount());
            LocaleInfo localeInfo = appSessionGyro.getEnvironment().getLocale();
            // Identity comparison: "def" is set only when the shared default instance is returned,
            // and it is not set to false otherwise.
            if (localeInfo == LocaleInfo.DEFAULT_LOCALEINFO)
                setBool("def", true);

            setString("locale", localeInfo.getLocale().toString());
            setString("lang", localeInfo.getLanguageCode());
            setString("zone", localeInfo.getZoneId().toString());
            setString("offset", localeInfo.getZoneOffset().toString());

            // Hands this container and the app session to the server configuration environment's
            // hook before the client session entries are added.
            appSessionGyro.getServerConfigurationEnvironment().onAppSessionEndPoint(this, appSessionGyro);
            // Client sessions are numbered from "0" in the order the app session returns them.
            int i = 0;
            for (ClientSessionGyro clientSessionGyro : appSessionGyro.getClientSessionGyros()) {
                addProp2(new ClientSessionProp(Atom.get(Integer.toString(i++)), clientSessionGyro));
            }
        } else {
            // App session not available yet: retry a little later
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    addAppSessionProps(sessionInfo);
                }
            }, 2000);
        }
    }

    @Override
    public EndPointPropCnr clone() {
        try {
            return (EndPointPropCnr) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }
}
