/*
 * Serves one load balancer WebSocket connection as an external-module end point. When the client
 * properties arrive, it strips zone, geo and server environment data from them. It then hands the
 * DEVICE container to a new LoadBalancerHandler and adds itself to the shared registry; without
 * that container it disposes at once. Disposal releases the device properties and, when the base
 * dispose succeeds, leaves the registry and disposes the handler.
 */
package com.galvedor.server.loadbalancer;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.Utilities;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.server.AbstractEndPoint;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;

import java.io.IOException;

public class LoadBalancerEndPoint extends AbstractEndPoint {
   
   /**
    * Shared with the constructor and every other end point it created; this end point is added in
    * onClientPropsCreated and removed in dispose.
    */
   private final LoadBalancerEndPointRegistry registry;
   /**
    * Both this and handler stay null until onClientPropsCreated finds DEVICE properties, which is
    * why dispose checks them.
    */
   private PropCnr devicePropCnr;
   private LoadBalancerHandler handler;
   
   
   
   LoadBalancerEndPoint (LoadBalancerEndPointRegistry registry, long connectionID, IWebSocketComm comm, ServerShell server) throws IOException {
      
      
      
      super (
         IEndPoint.Type.EXTERNAL_MODULE,
         "LoadBalancer",
         connectionID,
         comm,
         server,
         null,
         null
      );
      
      this.registry = registry;
      
      if (DEBUG = true)
         System.err.println ("> LoadBalancerEndPoint.CONSTRUCTOR @" + Utilities.formatCurrentDate());
   
   
      
   }

   
   
   @Override // AbstractEndPoint
   protected void onClientPropsCreated (PropCnr clientProps) {
      
      
      
      try {
         EnvProps env = clientProps.getEnvironment();
         // Remove properties that don't make sense. We don't send any information
         // to client, per se.
         env.removeProp (Atom.ZONES);
         env.removeProp (Atom.GEO);
         env.getServerEnv().clear();
      } catch (PropException e) {
         
         // Shouldn't be.
         throw new InternalError ("Shouldn't be", e);
         
      }
      
      
      
      if (DEBUG) System.err.println ("> LoadBalancerEndPoint.onClientPropsCreated --> INITIALIZE @" + Utilities.formatCurrentDate());
      
      // Without DEVICE properties no handler is created and the end point never enters the
      // registry.
      devicePropCnr = clientProps.getProp(Atom.DEVICE, PropCnr.class);
      if (devicePropCnr != null) {
         handler = new LoadBalancerHandler (devicePropCnr, this);
         registry.register(this);
      } else {
         ILog.SEVERE (getClass(), "Remote load balancer properties not found, disposing of session");
         this.dispose();
      }
      
      
      
   }
   
   
   
   @Override
   protected final boolean processQueuedTransaction (int transactionID, ReadTransaction tran) {
      
      
      
      if (DEBUG)
         System.err.println ("> NormelinLicenseSystemEndPoint.processQueuedTransaction --> CODE = " + transactionID + " --> @" + Utilities.formatCurrentDate());
      
      
      // Every transaction ID gets false; the load balancer's remote calls arrive as remote events
      // on the device container, handled by LoadBalancerHandler.
      return (false);
      
      
   }
   
   
   
   @Override // AbstractEndPoint
   public boolean dispose() {
      
      
      
      if (DEBUG)
         System.err.println ("> NormelinLicenseSystemEndPoint --> DISPOSE @" + Utilities.formatCurrentDate());
      
      // The device properties are disposed before the base dispose, whatever that call returns.
      if (devicePropCnr != null)
         devicePropCnr.dispose();
      
      boolean entity;
      // The registry and handler are touched only when super.dispose returns true. handler.dispose
      // calls back into this method, and the handler's own disposed flag makes that inner call
      // return at once.
      if (entity = super.dispose()) {
         registry.unregister(this);
         // No handler when the device properties were missing.
         if (handler != null)
            handler.dispose();
      }
      
      return (entity);
      
      
      
   }

   
   
}
