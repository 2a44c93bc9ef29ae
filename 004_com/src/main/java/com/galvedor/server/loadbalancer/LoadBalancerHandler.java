/*
 * Drives one load balancer session over the device property container. The constructor derives the
 * external host URL, then listens on the container. Remote events with ID 99 that the remote side
 * induced run handleRemoteEvent on a virtual thread, and event 5 disposes the handler.
 * handleRemoteEvent answers every event ID with an error through sendReply, and subclasses
 * override it to serve real calls. dispose runs once, closing the end point before calling
 * onDispose.
 */
package com.galvedor.server.loadbalancer;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.SystemConfig;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.virtual.VirtualThreads;

class LoadBalancerHandler {
   
   
   
   private static String spaces = "                                   ";
   
   protected final String externalHostName;
   protected final PropCnr propCnr;
   protected final LoadBalancerEndPoint endPoint;
   private boolean disposed;
   private final String connectionPrefix;
   
   
   
   /**
    * LoadBalancerHandler constructor.
    * @param propCnr device properties of the remote load balancer.
    * @param endPoint the end point of the session.
    */
   protected LoadBalancerHandler (PropCnr propCnr, LoadBalancerEndPoint endPoint) {
      
      
      
      this.propCnr = propCnr;
      this.endPoint = endPoint;
      
      final SessionInfo session = endPoint.getSessionInfo();
      
         final String domain = session.getDomain();
         
         String externalHostName;
         if (SystemConfig.isDevelopmentMode) {
            
            externalHostName = endPoint.getServer().getServerSettings().getExternalHostName();
            if (externalHostName == null) {
            
               final int port = session.getPort();
               boolean secure = session.isSecure();
               String hostName = (secure? "https://": "http://") + domain;
               if (secure) {
                  if (port != 443)
                     hostName += ":" + port;
               } else {
                  if (port != 80)
                     hostName += ":" + port;
               }
               
               externalHostName = hostName;
            
            }
            
         } else {
            
            // Always secure outside development mode.
            externalHostName = "https://" + endPoint.getSessionInfo().getDomain();
         
         }
         
      
      this.externalHostName = externalHostName;
      
      
      
      // Used to name the virtual threads, as the connection ID string followed by -LB-event- and
      // the transaction number.
      this.connectionPrefix = session.getConnectionIDString() + "-LB-";
      
      
      
      // Listen to dispose and remote events.
      propCnr.addPropListener(event -> {
         
         // Events whose target is some other container are ignored; only those aimed at the device
         // container itself are handled.
         if (event.getEventTarget() != propCnr)
            return;
            
         switch (event.getEventID()) {
         
         
         case 99: {
            
            final RemoteEvent evt = (RemoteEvent) event;
            // Only events induced by the remote side are handled; locally triggered remote events
            // are skipped.
            if (!evt.isRemoteInduced())
               break;
            final int tran = evt.getLocalID();
            // Each event runs on its own virtual thread so the listener returns at once; the local
            // ID is the transaction number under which sendReply later answers.
            VirtualThreads.getVirtualThreads().startThread(() -> handleRemoteEvent(tran, evt.getParameters()), connectionPrefix + "event-" + tran);
            break;
            
         }
         
         
         case 5:
            dispose();
            break;
         
         
         }
         
      
      });
      
      
      
   }
   
   
   
   /**
    * Synchronized so it sees the flag that dispose sets inside its own lock.
    */
   protected final synchronized boolean isDisposed() {
      
      return (disposed);
      
   }
  
   
   
   protected final void dispose() {
      
      
      
      // The test and set happen under the lock, so concurrent or re-entrant calls reach
      // endPoint.dispose and onDispose at most once. LoadBalancerEndPoint.dispose calls back here
      // and returns at this check.
      synchronized (this) {
         if (disposed)
            return;
         this.disposed = true;
      }
      
      endPoint.dispose();
      
      onDispose();
         
   
      
   }
   
   
   
   /**
    * Called after the end point is disposed; it is empty here, so subclasses can release their own
    * resources.
    */
   protected void onDispose() {
   }
   
   
   
   /**
    * @param tran
    * @param params null, a PropCnr, or an error message String.
    */
   protected final void sendReply (int tran, Object params) {
      
      
      
      if (isDisposed())
         return;
      
      // null and an empty string both send no parameters, a non-empty string becomes a SYSTEM
      // container holding it under "err", and any other type throws InternalError.
      final PropCnr cnr;
      if (params != null) {
         if (params instanceof PropCnr)
            cnr = (PropCnr) params;
         else if (params instanceof String str) {
            if (!str.isEmpty()) {
               cnr = new PropCnr (Atom.SYSTEM);
               cnr.setString ("err", str);
            } else {
               cnr = null;
            }
         } else {
            throw new InternalError ("Wrong paramter types in reply: must be null, PropCnr or String");   
         }
      } else {
         cnr = null;
      }
      
      // A disposed device container gets no reply even while the handler itself is not yet
      // disposed.
      if (!propCnr.isDisposed())
         propCnr.triggerRemoteEvent(tran, cnr);
      
      
      
   }
   
   
   
   /**
    * Override to handle other remote calls.
    * @param event
    * @param parameters parameters if any provided
    */
   protected void handleRemoteEvent (int event, PropCnr parameters) {
      
      
      
      String eventName = "<unknown>";
      
      
      
      try {
         // Only the default branch exists, so every event ID is logged as unknown and answered
         // with an error under the same transaction number.
         switch (event) {
         default: {
            String err = "Unknown remote event ID " + event + ", parameters = " + parameters;
            ILog.SEVERE(getClass(), err);
            sendReply(event, "Contact Example Vendor Support: internal server error: " + err);
            break;
         }
         }
      } catch (Throwable e) {
         // Any Throwable raised while handling is logged with its stack trace and also sent back
         // as an error reply for that transaction.
         String err = "Contact Example Vendor Support: internal server error when processing event " + eventName + ": " + e;
         ILog.SEVERE(getClass(), err, e);
         sendReply(event, err);
      }
      
      
      
   }
   
   

}
