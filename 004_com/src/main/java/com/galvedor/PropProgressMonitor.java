/*
 * Tracks the progress of a task as a tree of monitors. A public root can have children, each
 * created by newSubMonitor with a weight. getProgress gives a fraction from 0 to 1: the monitor's
 * own workDone plus each child's fraction times the child's weight, divided by totalWork. Every
 * progress change walks up through the parents, running each listener on the way. Cancelling
 * spreads both up to the parent and down to the children. beginTask must set a positive totalWork
 * before progress can rise above zero.
 */
package com.galvedor;

import java.util.ArrayList;

public class PropProgressMonitor implements IPropProgressMonitor
{
   private final static PropProgressMonitor[] EMPTY_MONITORS = {};

   private Runnable progressListener, cancelListener;

   /**
    * -1 marks that no task has begun, so getProgress returns 0 until beginTask sets a positive
    * total.
    */
   private double totalWork = -1.;
   private double workDone;

   private String taskName;

   private boolean canceled;
   private boolean finished;

   private final PropProgressMonitor parent;
   /**
    * Number of the parent's work units this child stands for. The root keeps -1, and children get
    * at least 1 from newSubMonitor.
    */
   private final int weight;

   private ArrayList<PropProgressMonitor> subMonitors;

   public PropProgressMonitor()
   {
      parent = null;
      weight = -1;
   }

   private PropProgressMonitor(PropProgressMonitor parent, int weight)
   {
      this.parent = parent;
      this.weight = weight;
   }

   public void setProgressListener(Runnable progressListener)
   {
      this.progressListener = progressListener;
   }

   public void setListener(Runnable cancelListener)
   {
      this.cancelListener = cancelListener;
   }

   @Override
   public void beginTask(String name, int totalWork)
   {
      // Zero or negative totals are rejected, so a begun task always has totalWork > 0.
      if (totalWork <= 0)
         throw new IllegalArgumentException();

      this.totalWork = totalWork;
      taskName = name;
   }

   @Override
   public void setTaskName(String name)
   {
      taskName = name;
   }

   public synchronized double getProgress()
   {
      if (finished)
         return 1.;

      double totalWork = this.totalWork;
      if (totalWork <= 0.)
         return 0.;

      double workDone = this.workDone;

      // Loops over a copied array, so a sub-monitor added meanwhile does not disturb the
      // iteration.
      PropProgressMonitor[] subMonitors = getSubProgressMonitors();

      // Example: totalWork 100, own workDone 20, and a child of weight 30 at 0.5 give 20 + 15 =
      // 35, so the result is 0.35. Children that never began a task add nothing.
      for (PropProgressMonitor subMonitor : subMonitors)
         if (this.totalWork > 0. && subMonitor.totalWork > 0. && subMonitor.weight > 0)
            workDone += subMonitor.getProgress()*subMonitor.weight;

      if (workDone < 0.)
         workDone = 0.;

      // Caps the result at 1 when own work plus weighted children reach or pass the total.
      if (workDone >= totalWork)
         return 1.;

      return workDone/totalWork;
   }

   public synchronized String getProgressDescription()
   {
      String progressDescription = taskName;

      if (progressDescription == null || progressDescription.isEmpty())
         progressDescription = "{no-name}";

      // The cast truncates, so a progress of 0.357 shows as "35%".
      progressDescription += " (" + (int)(getProgress()*100.) + "%)";

      PropProgressMonitor[] subMonitors = getSubProgressMonitors();

      // Recurses into each unfinished child, building text such as "Copy (40%), Read (50%)".
      // Finished children are left out.
      for (PropProgressMonitor subMonitor : subMonitors)
         if (!subMonitor.finished)
            progressDescription += ", " + subMonitor.getProgressDescription();

      return progressDescription;
   }

   public String getTaskName()
   {
      return taskName;
   }

   public synchronized PropProgressMonitor[] getSubProgressMonitors()
   {
      // Returns a new array each call, or the shared empty constant when no child was ever
      // created.
      return subMonitors != null ? subMonitors.toArray(new PropProgressMonitor[subMonitors.size()]) : EMPTY_MONITORS;
   }

   @Override
   public void worked(int work)
   {
      if (work < 0)
         throw new IllegalArgumentException("work is less than zero");

      // Zero work changes nothing and sends no notification.
      if (work > 0)
      {
         workDone += work;
         notifyProgress();
      }
   }

   @Override
   public void setWorked(int work)
   {
      // Clamps into 0..totalWork. For example, with totalWork 100, setWorked(150) stores 100 and
      // setWorked(-5) stores 0.
      double val = Math.min(Math.max(0, work), (int)totalWork);
      if (val != workDone)
      {
         workDone = val;
         notifyProgress();
      }
   }

   @Override
   public void setWorkRemaining(int workRemaining)
   {
      // Stores work done as total minus remaining, floored at 0, with negative remaining treated
      // as 0. Example: total 100 and remaining 30 store 70.
      double val = Math.max(0., totalWork-Math.max(0, workRemaining));
      if (val != workDone)
      {
         workDone = val;
         notifyProgress();
      }
   }

   @Override
   public void done()
   {
      // The flag is tested and set under the lock, so only the first call notifies. Listeners then
      // run outside the lock.
      synchronized (this)
      {
         if (finished)
            return;

         finished = true;
      }

      notifyProgress();
   }

   /**
    * Calls the parent first, recursively, so a listener on the root hears about changes at any
    * depth, before this monitor's own listener runs.
    */
   private void notifyProgress()
   {
      if (parent != null)
         parent.notifyProgress();

      if (progressListener != null)
         progressListener.run();
   }

   @Override
   public Object getProgressMonitor()
   {
      // Always returns null.
      return null;
   }

   @Override
   public boolean isCanceled()
   {
      // A monitor counts as cancelled when it or any ancestor was cancelled.
      return canceled || parent != null && parent.isCanceled();
   }

   @Override
   public void cancel()
   {
      // The flag is set before recursing. When the parent's cancel reaches this child again, or a
      // child calls back up, the call returns at once, which stops an endless loop between parent
      // and child.
      synchronized (this)
      {
         if (canceled || finished)
            return;

         canceled = true;
      }

      if (parent != null)
         parent.cancel();

      PropProgressMonitor[] subMonitors = getSubProgressMonitors();

      for (PropProgressMonitor subMonitor : subMonitors)
         subMonitor.cancel();

      if (cancelListener != null)
         cancelListener.run();
   }

   @Override
   public synchronized PropProgressMonitor newSubMonitor(int totalWork)
   {
      // A weight of 0 or less becomes 1, so each child adds at least one unit to the parent's sum.
      PropProgressMonitor subMonitor = new PropProgressMonitor(this, Math.max(1, totalWork));

      if (subMonitors == null)
         subMonitors = new ArrayList<PropProgressMonitor>();

      subMonitors.add(subMonitor);

      return subMonitor;
   }
}
