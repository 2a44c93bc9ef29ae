/*
 * Connects one remote client's build session to its property object. Build output, progress, queue
 * status, download URLs and messages go to the client as remote events or property values, and a
 * disposal event from the client stops the build. Each instance owns a RemoteBuildTask that calls
 * back into the send methods, and a status with queue position 0 is what starts the build. Static
 * members load one shared CodeModifier and its text ID sets at most once; after a failure they
 * return null from then on.
 */
package com.galvedor.server.run.remote;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.run.common.CodeModifier;
import com.galvedor.run.common.CommonJobs;
import com.galvedor.run.common.ICommonJobCreator;
import com.galvedor.run.common.ICommonJobs;
import com.galvedor.server.run.prop.ServerRuntimeBuilderProps;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class ClientBuilder implements IPrintAdapter, ICommonJobCreator {
   private static CodeModifier codeModifierInstance = null;
   private static boolean codeModifierFailed = false;
   private static Set<String> customizedTextIDs;
   private static boolean customizedTextIDsFailed = false;
   private static Set<String> internalTextIDs;
   private static boolean internalTextIDsFailed = false;
   final ServerRuntimeBuilderProps props;
   RemoteBuildTask buildTask;
   private final StringBuilder lineBuffer = new StringBuilder();

   /**
    * Creates the shared CodeModifier on the first call. After an IOException the failure flag
    * stays set, so every later call returns null without trying again.
    */
   public static CodeModifier getCodeModifier() {
      if(codeModifierInstance == null && !codeModifierFailed) {
         try {
            codeModifierInstance = new CodeModifier();
         } catch (IOException e) {
            codeModifierFailed = true;
            ILog.SEVERE(ClientBuilder.class, "Failed loading the CodeModifier instance", e);
         }
      }

      return codeModifierInstance;
   }

   /**
    * Chooses the internal or the customized cache from settings.isInternalBuild(), and null
    * settings count as customized. The first call of each kind fills its cache, and later calls of
    * that kind get the same set whatever settings they pass. If the CodeModifier is missing or
    * reading fails, the matching flag is set and null is returned from then on.
    */
   public static Set<String> getRequiredTextIDs(RuntimeBuilderSettings settings) {
      if(settings != null && settings.isInternalBuild()) {
         if(internalTextIDs == null && !internalTextIDsFailed) {
            CodeModifier codeModifier = getCodeModifier();
            if(codeModifier == null) {
               internalTextIDsFailed = true;
            } else {
               try {
                  internalTextIDs = codeModifier.getLanguageStringsMap(settings).keySet();
               } catch (IOException e) {
                  internalTextIDsFailed = true;
                  ILog.SEVERE(ClientBuilder.class, "Failed loading the required text IDs from \"www/js/msg.js\"", e);
               }
            }
         }

         return internalTextIDs;
      } else {
         if(customizedTextIDs == null && !customizedTextIDsFailed) {
            CodeModifier codeModifier = getCodeModifier();
            if(codeModifier == null) {
               customizedTextIDsFailed = true;
            } else {
               try {
                  customizedTextIDs = codeModifier.getLanguageStringsMap(settings).keySet();
               } catch (IOException e) {
                  customizedTextIDsFailed = true;
                  ILog.SEVERE(ClientBuilder.class, "Failed loading the required text IDs from \"www/js/msg-customized.js\"", e);
               }
            }
         }

         return customizedTextIDs;
      }
   }

   /**
    * The task keeps this builder for its callbacks and reads props through it when a build runs.
    */
   public ClientBuilder(ServerRuntimeBuilderProps props) {
      this.props = props;
      this.buildTask = new RemoteBuildTask(this);
   }

   public ICommonJobs createNewJob(IPropProgressMonitor monitor, boolean flag) {
      return new CommonJobs(monitor, this, flag);
   }

   @Override
   public ICommonJobs createNewJob(IPropProgressMonitor monitor, IPrintAdapter adapter, boolean flag) {
      return new CommonJobs(monitor, adapter, flag);
   }

   /**
    * Sends event type 1 with the queue position under key i. Position 0 also starts the build
    * unless the props are disposed. Because of this, a client moved to the head of the queue when
    * another task stops begins building here.
    */
   void sendStatus(int queuePosition, boolean buildFlag) {
      PropCnr container = new PropCnr(Atom.SYSTEM);
      container.setInt("i", queuePosition);
      this.props.triggerRemoteEvent(1, container);
      // The first one in line starts building
      if(queuePosition == 0 && !this.props.isDisposed()) {
         this.buildTask.startBuild(buildFlag);
      }

   }

   /**
    * Only local ID 2 is handled: it stops the build task and takes it out of the queue. Any other
    * ID returns false.
    */
   public boolean processRemoteEvent(RemoteEvent event) {
      switch(event.getLocalID()) {
         case 2:
            this.dispose();
            return true;
         default:
            return false;
      }
   }

   void sendProgress(String taskName, int progress) {
      this.props.setString("progressTask", taskName);
      this.props.setInt("progress", progress);
   }

   /**
    * Keys are numbered from zero in list order, so two URLs become url0 and url1.
    */
   void sendUrls(List<String> urls) {
      PropCnr container = new PropCnr(Atom.SYSTEM);
      int index = 0;

      for(String url : urls) {
         container.setString("url" + index++, url);
      }

      this.props.triggerRemoteEvent(4, container);
   }

   void sendMessage(String message) {
      PropCnr container = new PropCnr(Atom.SYSTEM);
      container.setString("s", message);
      this.props.triggerRemoteEvent(3, container);
   }

   /**
    * Finishes the line begun by earlier print calls. The buffered text plus this text is sent as
    * one line, and the buffer is cleared under its lock.
    */
   @Override
   public void println(String text) {
      StringBuilder buffer = this.lineBuffer;
      synchronized(this.lineBuffer) {
         text = buffer.append(text).toString();
         buffer.setLength(0);
      }

      this.sendOutput(text);
   }

   /**
    * Only buffers the text; nothing is sent until a println call.
    */
   @Override
   public void print(String text) {
      StringBuilder buffer = this.lineBuffer;
      synchronized(this.lineBuffer) {
         buffer.append(text);
      }
   }

   @Override
   public void println() {
      StringBuilder buffer = this.lineBuffer;
      String line;
      synchronized(buffer) {
         line = buffer.toString();
         buffer.setLength(0);
      }

      this.sendOutput(line);
   }

   /**
    * An empty line still triggers event type 5, but with a null container and no s entry.
    */
   private void sendOutput(String line) {
      PropCnr container = null;
      if(!line.isEmpty()) {
         container = new PropCnr(Atom.SYSTEM);
         container.setString("s", line);
      }

      this.props.triggerRemoteEvent(5, container);
   }

   public void dispose() {
      this.buildTask.stop();
   }
}
