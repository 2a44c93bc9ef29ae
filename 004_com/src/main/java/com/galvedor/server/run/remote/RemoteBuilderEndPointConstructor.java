package com.galvedor.server.run.remote;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.PropProgressMonitor;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.run.common.BuildEnvironment;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Creates the {@link RemoteBuilderEndPoint}s of the clients that order a remote build of a customized iiziRun at
 * {@value #CONTEXT_PATH}. The build environment (Node.js, Cordova, and Java and Android where Android apps are
 * built) is set up once, when the constructor is created, and shared by all builds as {@link #buildContext}.
 */
public class RemoteBuilderEndPointConstructor implements IEndPointConstructor<Object> {

   /**
    * The WebSocket context path of the remote builder clients.
    */
   public static final String CONTEXT_PATH = "/iizi/rbuilder.ws";

   private static final String[] contextPaths = { CONTEXT_PATH };

   /**
    * The build environment of the remote builds.
    */
   public static BuildEnvironment buildContext;

   /**
    * Sets up the build environment in the default installation directory, if not done already: Java and Android
    * where Android apps can be built (not on macOS), the iOS tools on macOS.
    *
    * @param verbose true to print the details of the setup
    * @throws IOException if setting up the build environment failed
    */
   public RemoteBuilderEndPointConstructor(boolean verbose) throws IOException {
      synchronized(RemoteBuilderEndPointConstructor.class) {
         if(buildContext == null) {
            ILog.INFO(this.getClass(), "Setting up the build environment of the remote runtime builder");
            PropProgressMonitor monitor = new PropProgressMonitor();
            monitor.beginTask("Remote runtime builder environment", 10);
            try {
               buildContext = BuildEnvironment.getInstance(null, null, monitor, IPrintAdapter.DEFAULT,
                     !BuildEnvironment.isMac, BuildEnvironment.isMac, verbose);
            } finally {
               monitor.done();
            }
            ILog.INFO(this.getClass(), "Build environment of the remote runtime builder is set up");
         }
      }
   }

   @Override
   public String[] getHandledContextPaths() {
      return contextPaths.clone();
   }

   @Override
   public Object isHandled(ServerShell server, IWebSocketComm comm, String requestURI, String protocol, Map<String, List<String>> headers)
         throws IOException {
      int q = requestURI.indexOf('?');
      return (q >= 0 ? requestURI.substring(0, q) : requestURI).equals(CONTEXT_PATH) ? this : null;
   }

   @Override
   public IEndPoint createInstance(ServerShell server, long connectionID, IWebSocketComm comm, String requestURI, String protocol,
         Map<String, List<String>> headers, Object apiObject) throws IOException {
      return new RemoteBuilderEndPoint(connectionID, comm, server);
   }
}
