/*
 * Registers the load balancer as a server module. Loading the class switches the process to load
 * balancing run mode. initialize ensures the database tables exist and returns an end point
 * constructor that shares a fresh registry. The constructor, registry, end point and handler in
 * this package then carry each incoming load balancer connection from accept to disposal, and
 * dispose releases the license system if one is held.
 */
package com.galvedor.server.loadbalancer;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.license.ILicenseCallback;
import com.galvedor.license.IServerLicenseSystem;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.loadbalancer.db.DBLoadBalancer;
import com.galvedor.server.modules.IServerModule;

/**
 * Load Balancer server module.
 */
public class LoadBalancer implements IServerModule <Object> {
   
   
   
   public static final boolean DEBUG;
   
   
   
   static {
      
      // Runs once when the class loads, so just loading this module puts the process in load
      // balancing mode.
      RunMode.setLoadBalancingServerMode();
      if (SystemConfig.isDevelopmentMode)
         DEBUG = true;
      else
         DEBUG = true;
      
   }
   
   
   
   
   private IServerLicenseSystem licenseSystem;
   
   
   
   public LoadBalancer() {
      
   }

   
   
   @Override // IServerModule
   public String getModuleName() {
      
      return "LoadBalancer";
         
   }

   @Override // IServerModule
   public String getModuleDescripion() {
      
      return "Load Balancer";
         
   }



   @Override // IServerModule
   public IEndPointConstructor<Object> initialize (IServer server) throws Exception {
      
      // A true result means the tables were created by this call, and only then is it logged.
      if (DBLoadBalancer.createTables()) {
         ILog.INFO(getClass(), "Load Balancer tables with database schema LB created");
      }
         
      // Each initialize call builds one registry, which the constructor passes to every end point
      // it creates.
      return (new LoadBalancerEndPointConstructor(new LoadBalancerEndPointRegistry()));
      
         
      
   }
   
   
   
   @Override // IServerModule
   public void onServerReady (IServer server) {
      
   }
   
   
   
   @Override // IServerModule
   public void dispose() {
      
      
      
      if (licenseSystem != null)
         licenseSystem.dispose();
         
      
      
   }
   
   
   
   
   private final ILicenseCallback licenseCallback = new ILicenseCallback() {
      
      @Override // ILicenseCallback
      public void onLicenseShutdown (String message) {
         
         // Shuts down through the running ServerShell when there is one, and otherwise exits the
         // process with code 9; a failure while disposing is logged, not rethrown.
         ILog.log(1, "<License System>", "The license system must shut down the iiziServer product, reason: " + message);
         try {
            
            ServerShell server = ServerShell.getInstance();
            if (server != null)
               server.dispose();
            else
               System.exit(9);
         } catch (Throwable e) {
            ILog.log(1, "<License System>", "Failed shutting down iiziServer");
         }
         
      }
      
   };
   
   
   
}
