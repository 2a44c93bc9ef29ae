/*
 * Routes WebSocket connections on the single load balancer path to new LoadBalancerEndPoint
 * instances, all sharing the registry passed in by LoadBalancer.initialize. isHandled returns this
 * constructor as the API object on a match, and createInstance ignores that object and the
 * headers.
 */
package com.galvedor.server.loadbalancer;

import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class LoadBalancerEndPointConstructor implements IEndPointConstructor <Object> {
   
   
   
   private static final String[] contextPaths = new String[] {
      "/iizi/lb.ws"
   };
   
   
   
   private final LoadBalancerEndPointRegistry registry;
   
   
   
   LoadBalancerEndPointConstructor (LoadBalancerEndPointRegistry registry) {
      
      
      
      this.registry = registry;
      
      
      
   }
   
   
   
   @Override // IEndPointConstructor
   public String[] getHandledContextPaths() {
      
      
      
      return (contextPaths);
      
      
      
   }
   
   
   
   @Override // IEndPointConstructor
   public Object isHandled (ServerShell server, IWebSocketComm conn, String resp, String protoReq, Map <String, List<String>> headers) throws IOException {
      
      
      
      // Exact, case-sensitive comparison with the only entry: "/iizi/lb.ws" is accepted, while
      // "/iizi/LB.ws" or "/iizi/lb.ws/" yields null, so the connection is not handled here.
      return (resp.equals(contextPaths[0])? this: null);
      
      
      
   }
   
   
   
   @Override // IEndPointConstructor
   public IEndPoint createInstance (ServerShell server, long connectionID, IWebSocketComm conn, String resp, String protoReq, Map <String, List<String>> headers, Object apiObject) throws IOException {
      
      
         
      return (new LoadBalancerEndPoint(registry, connectionID, conn, server));
      
      
      
   }
   
   
   
}
