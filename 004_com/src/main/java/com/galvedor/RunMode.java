/*
 * Holds a process-wide run mode that can be set only once, plus a product name for each mode. The
 * static state also holds an optional designer-post hook and a pluggable web service engine with a
 * no-proxy default. License-server and load-balancing flags can only be switched on, once each, in
 * SERVER mode.
 */
package com.galvedor;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public enum RunMode
{
    SERVER("iiziServer"),
    SERVER_DEVELOPMENT("iiziDevServer"),
    CLIENT("iiziClient"),
    DESIGNER("iiziGo");
    
    public final String productName;

    RunMode(String productName)
    {
        this.productName = productName;
    }

    /**
     * Null until setRunMode is called, so every is*RunMode check returns false before then.
     */
    private static RunMode current;
    private static IDesignerPost designerPost;
    private static IWebServiceEngine webServiceConfigurator;
    /**
     * Fallback engine: connections are direct and no proxy is configured.
     */
    private static final IWebServiceEngine defaultWebServiceEngine = new IWebServiceEngine()
    {
        
        @Override
        public Proxy getProxy(URL url)
        {
            return Proxy.NO_PROXY;
        }
        
        @Override
        public void configureProxy(HttpURLConnection connection)
        {
        }
    };

    private static Boolean licenseServer;
    private static Boolean loadBalancingServer;

    public static RunMode getCurrent()
    {
        return current;
    }

    /**
     * Any second call throws, even when it passes the same mode.
     */
    public static synchronized void setRunMode(RunMode runMode)
    {
        if (current != null)
            throw new IllegalStateException("Run mode is already set");
        
        current = runMode;
    }
    
    public static synchronized void setRunMode(RunMode runMode, IDesignerPost desPost)
    {
        if (current != null)
            throw new IllegalStateException("Run mode is already set");
        
        current = runMode;
        designerPost = desPost;
    }
    
    /**
     * Works only after the two-argument setRunMode was given a hook. Otherwise designerPost is
     * null here.
     */
    public static void designerPost(Runnable runnable)
    {
        designerPost.designerPost(runnable);
    }
    
    public static boolean isClientRunMode()
    {
        return current == CLIENT;
    }

    public static boolean isDesignerRunMode()
    {
        return current == DESIGNER;
    }

    public static boolean isServerRunMode()
    {
        return current == SERVER;
    }
    
    public static boolean isServerRunDevelopmentMode()
    {
        return current == SERVER_DEVELOPMENT;
    }

    public static boolean isAnyServerRunMode()
    {
        return current == SERVER || current == SERVER_DEVELOPMENT;
    }

    /**
       <code>true</code> if extending of classes across modules is allowed.
     */
    public static boolean isExtendsAllowedRunMode()
    {
        return true;
    }

    public static void setWebServiceConfigurator(IWebServiceEngine webServiceConfigurator)
    {
        RunMode.webServiceConfigurator = webServiceConfigurator;
    }

    public static IWebServiceEngine getWebServiceConfigurator()
    {
        IWebServiceEngine configurator = webServiceConfigurator;
        // A null configurator falls back to the default, so passing null to the setter restores
        // direct connections.
        return configurator != null ? configurator : defaultWebServiceEngine;
    }

    public static final boolean isLicenseServer()
    {
        Boolean value = licenseServer;
        // Unset counts as false.
        return value != null ? value.booleanValue() : false;
    }

    public static final void setLicenseServerMode()
    {
        // Succeeds once, and only in SERVER mode, not SERVER_DEVELOPMENT. A repeat call or any
        // other mode throws SecurityException.
        if (licenseServer == null && isServerRunMode())
            licenseServer = Boolean.TRUE;
        else
            throw new SecurityException("Access denied");
    }

    public static final boolean isLoadBalancingServer()
    {
        Boolean value = loadBalancingServer;
        return value != null ? value.booleanValue() : false;
    }

    public static final void setLoadBalancingServerMode()
    {
        // Same one-time, SERVER-only rule as the license flag.
        if (loadBalancingServer == null && isServerRunMode())
            loadBalancingServer = Boolean.TRUE;
        else
            throw new SecurityException("Access denied");
    }
}
