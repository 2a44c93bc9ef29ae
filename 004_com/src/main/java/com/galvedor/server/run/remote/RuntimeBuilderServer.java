/*
 * A Jetty server configuration for remote runtime builds. On start it registers the remote builder
 * end point constructor. It also replaces the inherited upload service with a wrapper that always
 * enables uploads and caps their size, while acceptor lookup and the staging directory still come
 * from the inherited service.
 */
package com.galvedor.server.run.remote;

import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.jetty.IWSUploaderService;
import com.galvedor.prop.PropException;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.app.AppDefinition;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class RuntimeBuilderServer extends JettyRunConfiguration {
   private final IWSUploaderService baseUploaderService;
   private final IWSUploaderService uploaderService = new IWSUploaderService() {
      @Override
      public IWSUploaderAcceptor getAcceptor(HttpServletRequest request, HttpServletResponse response) throws IOException {
         return RuntimeBuilderServer.this.baseUploaderService.getAcceptor(request, response);
      }

      @Override
      public boolean isFileUploadEnabled() {
         return true;
      }

      @Override
      public int getMaximumUploadFileSize() {
         // A fixed cap of 2097152, which is 2 × 1024 × 1024, whatever the inherited service
         // allows.
         return 2097152;
      }

      @Override
      public String getFileUploadStagingDirectory() {
         return RuntimeBuilderServer.this.baseUploaderService.getFileUploadStagingDirectory();
      }
   };

   public static void main(String[] args) {
      JettyRunConfiguration.main(args, false, RuntimeBuilderServer.class);
   }

   public RuntimeBuilderServer(File file, String first, String second, boolean flag, AppDefinition[] definitions, Map<String, String> map) throws IOException, PropException {
      super(file, first, second, flag, definitions, map);
      // Calls the superclass method directly, because this class's override returns the wrapper,
      // and the wrapper itself delegates to this field.
      this.baseUploaderService = super.getWSUploaderService();
   }

   @Override
   public void onStartServer() throws Throwable {
      // The end point constructor is registered before the base class start runs.
      this.registerEndPointConstructor(new RemoteBuilderEndPointConstructor(true));
      super.onStartServer();
   }

   @Override
   public IWSUploaderService getWSUploaderService() {
      return this.uploaderService;
   }
}
