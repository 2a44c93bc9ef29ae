/*
 * Remote end point that serves the virtualized monitor connection. When the client properties
 * arrive, it binds itself to the `VirtualizedMonitorPropCnr` stored under "vm", disposing the
 * connection if that property is absent. It then attaches a clone of the server properties. Later,
 * that monitor container calls `getServerAndAppsPlugins` through this end point to answer plugin
 * requests, while this class handles no queued transactions itself.
 */
package com.galvedor.server.monitor;

import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.ReadTransaction;
import com.galvedor.Utilities;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.AbstractEndPoint;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;

import java.io.IOException;
import java.util.HashSet;

/**
 * <code>VirtualizedMonitorEndPoint</code> is a {@link IEndPoint} used to
 * communicate with a {@link VirtualizedMonitorPropCnr} object found as the
 * 'vm' property of the client properties.
 */
public class VirtualizedMonitorEndPoint extends AbstractEndPoint {
    /**
     * The monitor property container of the client properties
     */
    private VirtualizedMonitorPropCnr monitorProps;

    VirtualizedMonitorEndPoint(long connectionID, IWebSocketComm serverWSE, ServerShell server) throws IOException {
        super(IEndPoint.Type.REMOTE, "VirtualizedMonitor", connectionID, serverWSE, server, null, null);
        if (DEBUG) {
            System.err.println("VirtualizedMonitorEndPoint CONSTRUCTOR @" + Utilities.formatCurrentDate());
        }
    }

    @Override
    protected boolean processQueuedTransaction(int localID, ReadTransaction rt) {
        switch (localID) {
            default:
                return false;
        }
    }

    @Override
    protected void onClientPropsCreated(PropCnr clientProps) {
        if (DEBUG) {
            System.err.println("onClientPropsCreated --> VirtualizedMonitorEndPoint: INITIALIZE @" +
                    Utilities.formatCurrentDate());
        }
        // The back-reference set below lets the monitor container reach this end point's server
        // and plugin list.
        monitorProps = clientProps.getProp("vm", VirtualizedMonitorPropCnr.class);
        if (monitorProps != null) {
            monitorProps.setEndPoint(this);
        } else {
            ILog.SEVERE(getClass(), "Root property expected to contain VirtualizedMonitorPropCnr as 'vm' property" +
                    ": disposing of connection");
            // Returns right after disposal so no server properties are attached to a closed
            // connection.
            dispose();
            return;
        }
        // A clone of the server properties is attached, not the server's own container.
        clientProps.addProp2(server.getServerProperties().clone());

    }

    /**
     * Builds the union of plugin IDs from the server's property factory and from each module
     * project's comma-separated plugin setting. The HashSet removes duplicates but leaves the
     * order unspecified; for example, server {a,b} and an app setting "b,c" give "a", "b" and "c"
     * joined in some order.
     */
    String getServerAndAppsPlugins() {
        // Server part
        HashSet<String> loadedPlugins = new HashSet<>();
        for (IPluginDescriptor pluginDesc : server.getPropertyFactory().getLoadedPlugins()) {
            loadedPlugins.add(pluginDesc.getID());
        }

        // App part
        for (AppFactory app : server.getApplications()) {
            for (ModuleProjectPropCnr moduleProject : app.getModuleProjects()) {
                String plugins = moduleProject.getSettings().getPlugins();
                if (plugins != null) {
                    // Entries are not trimmed, so " c" and "c" are kept as separate IDs.
                    for (String pid : plugins.split(",")) {
                        loadedPlugins.add(pid);
                    }
                }
            }
        }
        // Combine both parts
        StringBuilder result = new StringBuilder();
        // Joined with bare commas; an empty set returns an empty string.
        for (String pid : loadedPlugins) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(pid);
        }
        if (DEBUG) {
            System.err.println("getServerAndAppsPlugins() --> " + result);
        }
        return result.toString();
    }
}
