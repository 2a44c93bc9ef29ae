/*
 * Runs one client's remote build and keeps the static first-come queue of waiting clients. queue()
 * appends the task and reports its position through its ClientBuilder, and position 0 makes that
 * builder call startBuild, which runs runBuild on a new thread. When the build ends, or the client
 * disposes, stop() removes the task and renumbers the tasks still waiting, which starts the new
 * head. Every build writes under one directory created when the class loads, and each gets its id
 * from a synchronized counter.
 */
package com.galvedor.server.run.remote;

import com.galvedor.ILog;
import com.galvedor.PropProgressMonitor;
import com.galvedor.Utilities;
import com.galvedor.comm.WSUploadPart;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.run.common.BuildEnvironment;
import com.galvedor.run.common.BuildReply;
import com.galvedor.run.common.CodeModifier;
import com.galvedor.run.common.CommonBuilder;
import com.galvedor.virtual.VirtualThreads;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class RemoteBuildTask implements IWSUploaderAcceptor {
   private static final ArrayList<RemoteBuildTask> activeTasks = new ArrayList<>();
   private static final ArrayList<File> cleanupDirs = new ArrayList<>();
   private static int buildCounter = 0;
   private static final File buildsDir;
   private final ClientBuilder clientBuilder;
   private RuntimeBuilderSettings settings;
   private CommonBuilder builder;
   private final PropProgressMonitor progressMonitor;

   private static synchronized int nextBuildId() {
      return ++buildCounter;
   }

   RemoteBuildTask(ClientBuilder clientBuilder) {
      this.clientBuilder = clientBuilder;
      this.progressMonitor = new PropProgressMonitor();
   }

   void startBuild(boolean buildFlag) {
      VirtualThreads.getVirtualThreads().startThread(() -> {
         this.runBuild(buildFlag);
      }, "RemoteRuntimeBuilder", 4);
   }

   /**
    * The builder field works as a busy flag. It is checked and set under this lock, so a second
    * start while a build runs is logged and ignored. It is cleared in finally so that a later
    * build can run.
    */
   private void runBuild(boolean buildFlag) {
      File cleanupDir;
      synchronized(this) {
         if(this.builder != null) {
            ILog.SEVERE(this.getClass(), "build() called when builing is in progress");
            return;
         }
         int buildId = nextBuildId();
         this.settings = new RuntimeBuilderSettings(this.clientBuilder.props);
         this.builder = new CommonBuilder(RemoteBuilderEndPointConstructor.buildContext, this.settings, buildsDir, buildId, this.progressMonitor, this.clientBuilder, this.clientBuilder);
         cleanupDir = null;
      }

      try {
         ILog.INFO(this.getClass(), "Remote building starting");
         // The monitor's progress is multiplied by 1000 and truncated, so 0.4375 is sent as 437.
         this.progressMonitor.setListener(() -> this.clientBuilder.sendProgress(this.progressMonitor.getTaskName(), (int)(this.progressMonitor.getProgress() * 1000.0)));
         // Each platform counts for 100 work units, and iOS counts only on macOS. A Mac building
         // both platforms gets a total of 200.
         int platformCount = BuildEnvironment.isMac && this.settings.build_ios ? 1 : 0;
         if(this.settings.build_android) {
            platformCount++;
         }
         int stepsPerPlatform = 100;
         this.progressMonitor.beginTask("Remote build of customized iiziRun", stepsPerPlatform * platformCount);
         CodeModifier modifier = new CodeModifier();
         cleanupDir = this.builder.getRemoteBuildCleanupDir();
         ArrayList list = new ArrayList<>();
         BuildReply reply = this.builder.createApp(this.progressMonitor, stepsPerPlatform, modifier, list, buildFlag);
         if(reply.isOK()) {
            ArrayList urls = new ArrayList<>();
            this.clientBuilder.sendUrls(urls);
         } else {
            String message = "Failed remote building: " + reply;
            ILog.SEVERE(this.getClass(), message);
            this.clientBuilder.sendMessage(message);
         }
      } catch (Throwable e) {
         ILog.SEVERE(this.getClass(), "Failed customized iiziRun", e);
         return;
      } finally {
         if(this.progressMonitor != null) {
            this.progressMonitor.done();
         }
         synchronized(this) {
            this.builder = null;
         }
         this.stop();
         if(cleanupDir != null) {
            cleanupDirs.add(cleanupDir);
         }
      }
   }

   @Override
   public boolean isAccepted(HttpServletRequest request) {
      return false;
   }

   @Override
   public File getUploadDirectory(File file, List<WSUploadPart> parts) {
      return null;
   }

   @Override
   public boolean onUploaded(List<WSUploadPart> parts) throws IOException {
      return true;
   }

   /**
    * The position is the list size before the add, so the first task queued gets 0 and is started
    * at once by sendStatus.
    */
   void queue() {
      int position;
      synchronized(activeTasks) {
         position = activeTasks.size();
         activeTasks.add(this);
      }

      this.clientBuilder.sendStatus(position, false);
   }

   /**
    * Cancelling the monitor first halts any running build. If the task was already removed, the
    * method returns without sending anything. Otherwise the remaining tasks are renumbered from 0
    * outside the lock: with A, B and C queued and A stopping, B gets 0 and starts, and C gets 1.
    */
   void stop() {
      this.progressMonitor.cancel();
      RemoteBuildTask[] remaining;
      synchronized(activeTasks) {
         if(!activeTasks.remove(this)) {
            return;
         }

         remaining = activeTasks.toArray(new RemoteBuildTask[activeTasks.size()]);
      }

      int position = 0;

      // Tell the remaining clients their new place in the queue
      for(RemoteBuildTask task : remaining) {
         task.clientBuilder.sendStatus(position++, false);
      }

   }

   static {
      // The directory is .iizi/iiziClientBuilds under the user's home. If it cannot be created, an
      // InternalError fails class initialization, and no task can be made.
      String dirName = System.getProperty("user.home") + File.separatorChar + ".iizi" + File.separatorChar + "iiziClientBuilds";
      buildsDir = Utilities.getCanonicalFile(new File(dirName));
      if(!buildsDir.isDirectory()) {
         try {
            Path path = buildsDir.toPath();
            ILog.INFO(RemoteBuildTask.class, "Creating Client Builds output directory: " + path);
            Files.createDirectories(path);
         } catch (IOException | InvalidPathException e) {
            throw new InternalError("Failed creating output directory for remote runtime builds: " + buildsDir.getPath(), e);
         }
      }

   }
}
