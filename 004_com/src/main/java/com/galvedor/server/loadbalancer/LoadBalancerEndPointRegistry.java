/*
 * Keeps the live load balancer end points in a list guarded by its own monitor; register ignores
 * an end point already present, and unregistering an absent one does nothing.
 */
package com.galvedor.server.loadbalancer;

import java.util.ArrayList;

class LoadBalancerEndPointRegistry {
   
   
   
   private final ArrayList <LoadBalancerEndPoint> endPoints = new ArrayList <LoadBalancerEndPoint>();
   
   
   
   void register (LoadBalancerEndPoint endPoint) {
      
      
      
      synchronized (endPoints) {
         if (!endPoints.contains(endPoint))
            endPoints.add(endPoint);
      }
      
      
      
   }
   
   
   
   void unregister (LoadBalancerEndPoint endPoint) {
      
      
         
      synchronized (endPoints) {
         endPoints.remove(endPoint);
      }
         
      
      
   }
   
   

}
