/*
 * Builds a monitor property container describing one client session. It sets a "type" string from
 * the device checks run on the session's environment and adds a clone of the client environment
 * properties. It then adds one `SessionConnectionStatProp` per connection: the current connection
 * under atom "0" and the past connections under "1", "2" and so on, in history order.
 */
package com.galvedor.server.monitor;

import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.comm.statistics.SessionStatistics;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.server.gyro.ClientSessionGyro;

import java.util.ArrayList;

/**
 * Information about a {@link ClientSessionGyro}
 */
public class ClientSessionProp extends PropCnr {

    public ClientSessionProp() {
        super();
    }

    public ClientSessionProp(Atom atom, ClientSessionGyro clientSessionGyro) {
        super(atom);
        EnvProps envProps = clientSessionGyro.getEnvironment();

        // Each device check sits in its own try block, so an exception skips only that label.
        // Several checks can match; for example, a session detected as both Mac and Desktop gives
        // "Mac OS X, Desktop".
        ArrayList<String> detectedDevices = new ArrayList<>();
        try {
            if (DeviceMatch.isAndroid(envProps))
                detectedDevices.add("Android");
        } catch (Exception ignore) {
            // Ignore
        }
        try {
            if (DeviceMatch.isiOS(envProps))
                detectedDevices.add("iOS");
        } catch (Exception ignore) {
            // Ignore
        }
        try {
            if (DeviceMatch.isWinPhone(envProps))
                detectedDevices.add("Windows Phone");
        } catch (Exception ignore) {
            // Ignore
        }
        try {
            if (DeviceMatch.isMac(envProps))
                detectedDevices.add("Mac OS X");
        } catch (Exception ignore) {
            // Ignore
        }
        try {
            if (DeviceMatch.isDesktop(envProps))
                detectedDevices.add("Desktop");
        } catch (Exception ignore) {
            // Ignore
        }

        // Joins the labels with ", " and puts no separator before the first one.
        StringBuilder devices = new StringBuilder();
        for (String dev : detectedDevices) {
            if (devices.length() > 0)
                devices.append(", ");
            devices.append(dev);
        }
        // "Unknown" covers both no check matching and every check throwing.
        setString("type", devices.length() > 0 ? devices.toString() : "Unknown");
        // A clone is attached here rather than the session environment's own object.
        addProp2(envProps.getClientEnv().clone());

        SessionStatistics cip = clientSessionGyro.getClientEndPoint().getStatistics();
        addProp2(new SessionConnectionStatProp(Atom.get("0"), cip.getCurrentStatitics()));
        SessionConnectionStatistics[] pastConns = cip.getHistory();
        // With no history only the current entry is added; the pre-increment starts past
        // connections at "1" so they never collide with the current one at "0".
        if (pastConns != null) {
            int i = 0;
            for (SessionConnectionStatistics pc : pastConns)
                addProp2(new SessionConnectionStatProp(Atom.get(Integer.toString(++i)), pc));
        }
    }

    @Override
    public ClientSessionProp clone() {
        try {
            return (ClientSessionProp) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }
}
