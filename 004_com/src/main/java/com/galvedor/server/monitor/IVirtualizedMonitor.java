package com.galvedor.server.monitor;

/**
 * A monitor of a server, receiving the results of the requests made through a
 * {@link VirtualizedMonitorPropCnr}.
 */
public interface IVirtualizedMonitor {

    /**
     * Called with the plugins of the server and of its applications, in reply to
     * {@link VirtualizedMonitorPropCnr#requestServerPlugins()}.
     *
     * @param plugins the description of the plugins, as provided by the server
     */
    void onServerPlugins(String plugins);

    /**
     * Called when the monitor properties (server settings and end points) have been populated, in
     * reply to {@link VirtualizedMonitorPropCnr#requestBrowsableClients()}.
     */
    void onVMPopulated();
}
