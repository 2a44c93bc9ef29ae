/*
 * A WebSocket end point of type REMOTE that places a connected client in the build queue. When the
 * client's property tree arrives, its build entry supplies the ServerRuntimeBuilderProps. That
 * object is assigned this end point and returns the ClientBuilder, whose task is then queued.
 * Upload checks are passed on to that task only while the props exist and are not disposed.
 */
package com.galvedor.server.run.remote;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.Utilities;
import com.galvedor.comm.WSUploadPart;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.AbstractEndPoint;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;
import com.galvedor.server.run.prop.ServerRuntimeBuilderProps;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RemoteBuilderEndPoint extends AbstractEndPoint implements IWSUploaderAcceptor {
   private ServerRuntimeBuilderProps props;
   private ClientBuilder clientBuilder;

   RemoteBuilderEndPoint(long id, IWebSocketComm comm, ServerShell shell) throws IOException {
      super(IEndPoint.Type.REMOTE, "RemoteRuntimeBuilder", id, comm, shell, shell.getPropertyFactory().createClientClassNameMap(false), null);
      this.DEBUG = true;
      if(this.DEBUG) {
         System.err.println("RemoteBuilderEndPoint CONSTRUCTOR @" + Utilities.formatCurrentDate());
      }

   }

   @Override
   protected boolean processQueuedTransaction(int transactionType, ReadTransaction transaction) {
      switch(transactionType) {
         default:
            return false;
      }
   }

   @Override
   protected void onClientPropsCreated(PropCnr container) {
      if(this.DEBUG) {
         System.err.println("onClientPropsCreated --> RemoteBuilderEndPoint: INITIALIZE @" + Utilities.formatCurrentDate());
      }

      this.props = container.getProp("build", ServerRuntimeBuilderProps.class);
      if(this.props == null) {
         ILog.SEVERE(this.getClass(), "Root property expected to contain ServerRuntimeBuilderProps as \'build\' property: disposing of connection");
         this.dispose();
         return;
      } else {
         this.clientBuilder = this.props.assign(this);
         this.clientBuilder.buildTask.queue();
      }
   }

   @Override
   public boolean isAccepted(HttpServletRequest request) {
      ServerRuntimeBuilderProps currentProps = this.props;
      ClientBuilder currentBuilder = this.clientBuilder;
      return currentProps != null && !currentProps.isDisposed() && currentBuilder != null?currentBuilder.buildTask.isAccepted(request):false;
   }

   @Override
   public IWSUploaderAcceptor getAlternateAcceptor(HttpServletRequest request) {
      ServerRuntimeBuilderProps currentProps = this.props;
      ClientBuilder currentBuilder = this.clientBuilder;
      return currentProps != null && !currentProps.isDisposed() && currentBuilder != null?currentBuilder.buildTask.getAlternateAcceptor(request):null;
   }

   @Override
   public File getUploadDirectory(File file, List<WSUploadPart> parts) {
      return null;
   }

   @Override
   public boolean onUploaded(List<WSUploadPart> parts) throws IOException {
      return true;
   }
}
