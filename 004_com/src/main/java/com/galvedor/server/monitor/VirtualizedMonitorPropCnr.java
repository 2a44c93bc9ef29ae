/*
 * Monitor property container that talks to its counterpart through numbered remote events. Event 1
 * is answered by the end-point side with event 2, which carries "plugins" and is handed to the
 * monitor's `onServerPlugins`. Event 3 runs `initializeMonitor`. That method adds server settings,
 * a "serverType" code and an "endPoints" child, registers this object as an end point listener,
 * and sends event 4, which calls `onVMPopulated`. From then on, end point creation and disposal
 * keep "endPoints" in step until disposal unregisters the listener.
 */
package com.galvedor.server.monitor;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointListener;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.jakarta.JakartaEEServer;

/**
 * Wraps around {@link IVirtualizedMonitor} and exchanges remote events with
 * the server side to provide the server plugins and the end points.<br>
 * See {@link #onRemoteEvent(RemoteEvent)}.
 */
public class VirtualizedMonitorPropCnr extends PropCnr implements IEndPointListener {
    /**
     * Debug flag for this class
     */
    public static boolean DEBUG = false;

    /**
     * The monitor receiving the results
     */
    protected IVirtualizedMonitor monitor;

    /**
     * Here is where we hold the reference to the IEndPoint communicating with this
     * object
     */
    private VirtualizedMonitorEndPoint endPoint;
    /**
     * Set only in `initializeMonitor`, so a non-null value tells `onPropDispose` that the listener
     * was registered.
     */
    private ServerShell server;
    /**
     * One `EndPointPropCnr` per live end point; null before initialization and after disposal, and
     * the listener callbacks check for that.
     */
    private EndPointsPropCnr endPoints;

    /**
     * Leaves the monitor null, so events 2 and 4 must reach an instance built with the
     * two-argument constructor.
     */
    public VirtualizedMonitorPropCnr() {
        monitor = null;
    }

    public VirtualizedMonitorPropCnr(Atom atom, IVirtualizedMonitor monitor) {
        super(atom);
        this.monitor = monitor;
    }

    @Override
    public VirtualizedMonitorPropCnr clone() {
        try {
            // The copy keeps no end point, monitor or server reference, so it is bound to neither
            // this connection nor this monitor.
            VirtualizedMonitorPropCnr proto = (VirtualizedMonitorPropCnr) super.clone();
            proto.endPoint = null;
            proto.monitor = null;
            proto.server = null;
            return proto;
        } catch (CloneNotSupportedException cnse) {
            throw new InternalError("Shouldn't be");
        }
    }

    /**
     * Called by {@link VirtualizedMonitorEndPoint}
     */
    void setEndPoint(VirtualizedMonitorEndPoint endP) {
        endPoint = endP;
    }

    public void requestServerPlugins() {
        // Answered by event 2, which carries the comma-separated plugin IDs.
        triggerRemoteEvent(1);
    }

    /**
     * Leads to {@link #initializeMonitor()} on the receiving side
     */
    public void requestBrowsableClients() {
        triggerRemoteEvent(3);
    }

    @Override
    public void onRemoteEvent(RemoteEvent rp) {
        if (DEBUG) {
            System.err.println("VirtualizedMonitorPropCnr.onRemoteEvent @" +
                    Utilities.formatCurrentDate() + " --> " + rp);
        }
        switch (rp.getLocalID()) {
            case 1: {
                // Needs `endPoint`, which `VirtualizedMonitorEndPoint.onClientPropsCreated` sets
                // through `setEndPoint`.
                String plugins = endPoint.getServerAndAppsPlugins();
                PropCnr pushProp = new PropCnr();
                pushProp.setString("plugins", plugins);
                triggerRemoteEvent(2, pushProp);
                break;
            }
            // ServerPlugins again!
            case 2:
                monitor.onServerPlugins(rp.getParameters().getString("plugins"));
                break;
            case 3:
                initializeMonitor();
                break;
            case 4:
                monitor.onVMPopulated();
                break;
            default:
                // Unknown IDs are logged and then passed to `PropCnr`'s own handling.
                ILog.SEVERE(getClass(), "Unknown remote event, local ID", rp);
                super.onRemoteEvent(rp);
        }
    }

    private void initializeMonitor() {
        // First get the app-server specific stuff down there
        server = endPoint.getServer();
        // All properties, including these settings and the "endPoints" child, are added before
        // event 4 is sent.
        addProp2(server.getServerProperties().getServerSettings().clone());

        // 0 unless the server is a Jetty run configuration (1) or a Jakarta EE server (2); Jetty
        // is checked first, so a server of both types gets 1.
        int serverType = 0;
        ServerShell server = endPoint.getServer();
        if (server instanceof JettyRunConfiguration)
            serverType = 1;
        else if (server instanceof JakartaEEServer)
            serverType = 2;
        setInt("serverType", serverType);

        // Now creating the endpoints properties
        endPoints = new EndPointsPropCnr(Atom.get("endPoints"));
        addProp2(endPoints);

        // Registration returns the current end points, each of which is added here; end points
        // created after this arrive through `onEndPointCreated`.
        for (IEndPoint endP : server.addEndPointListener(this)) {
            endPoints.addProp2(new EndPointPropCnr(endP));
        }
        triggerRemoteEvent(4);
        if (DEBUG) {
            System.err.println("VirtualizedMonitorPropCnr.initialize @" +
                    Utilities.formatCurrentDate());
        }
    }

    @Override
    public void onEndPointCreated(IEndPoint endPoint) {
        // Reads the field once into a local so a concurrent `onPropDispose` clearing it cannot
        // strike between the check and the use.
        EndPointsPropCnr endPoints = this.endPoints;
        if (endPoints != null) {
            endPoints.addProp2(new EndPointPropCnr(endPoint));
        }
        if (DEBUG) {
            System.err.println("VirtualizedMonitorPropCnr.onEndPointCreated @" +
                    Utilities.formatCurrentDate() + " --> " + endPoint);
        }
    }

    @Override
    public void onEndPointDisposed(IEndPoint endPoint) {
        EndPointsPropCnr endPoints = this.endPoints;
        if (endPoints != null) {
            // Removes by the connection-ID atom that the `EndPointPropCnr` constructor used as the
            // key.
            endPoints.removeProp2(EndPointPropCnr.getConnectionAtom(endPoint));
        }
        if (DEBUG) {
            System.err.println("VirtualizedMonitorPropCnr.onEndPointDisposed @" +
                    Utilities.formatCurrentDate() + " --> " + endPoint);
        }
    }

    @Override
    protected void onPropDispose() {
        // The listener is removed only when `initializeMonitor` ran and registered it.
        if (server != null) {
            server.removeEndPointListener(this);
            endPoints = null;
            if (DEBUG) {
                System.err.println("VirtualizedMonitorPropCnr.onPropDispose @" +
                        Utilities.formatCurrentDate());
            }
        }
        // The parent's dispose handling runs whether or not initialization happened.
        super.onPropDispose();
    }
}
