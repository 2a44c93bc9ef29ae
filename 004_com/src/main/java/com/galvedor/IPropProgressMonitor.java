package com.galvedor;

/**
 * Progress monitor of a long running task, e.g. a build: the task reports the work it has done and checks whether
 * it is canceled. A part of the work can be given to a sub monitor.
 */
public interface IPropProgressMonitor
{
   /**
    * Monitor that ignores the progress, is never canceled and gives itself as sub monitor.
    */
   IPropProgressMonitor NULL = new IPropProgressMonitor()
   {
      @Override
      public void beginTask(String name, int totalWork)
      {
      }

      @Override
      public void setTaskName(String name)
      {
      }

      @Override
      public void worked(int work)
      {
      }

      @Override
      public void setWorked(int work)
      {
      }

      @Override
      public void setWorkRemaining(int workRemaining)
      {
      }

      @Override
      public void done()
      {
      }

      @Override
      public Object getProgressMonitor()
      {
         return null;
      }

      @Override
      public boolean isCanceled()
      {
         return false;
      }

      @Override
      public void cancel()
      {
      }

      @Override
      public IPropProgressMonitor newSubMonitor(int totalWork)
      {
         return this;
      }
   };

   /**
    * Starts the task.
    *
    * @param name the name of the task
    * @param totalWork the total number of work units of the task, greater than zero
    */
   void beginTask(String name, int totalWork);

   /**
    * @param name the new name of the task
    */
   void setTaskName(String name);

   /**
    * Adds work units done.
    *
    * @param work the number of work units done, not negative
    */
   void worked(int work);

   /**
    * Sets the number of work units done.
    *
    * @param work the number of work units done since the task began
    */
   void setWorked(int work);

   /**
    * Sets the work done so that the given number of work units remains.
    *
    * @param workRemaining the number of work units that remain
    */
   void setWorkRemaining(int workRemaining);

   /**
    * Ends the task: all its work is done.
    */
   void done();

   /**
    * @return the progress monitor of the host environment that this monitor wraps, or {@code null} when none
    */
   Object getProgressMonitor();

   /**
    * @return whether the task (or the task of a parent monitor) is canceled
    */
   boolean isCanceled();

   /**
    * Cancels the task.
    */
   void cancel();

   /**
    * Creates a monitor for a part of the task.
    *
    * @param totalWork the number of work units of this task that the sub monitor stands for
    * @return the sub monitor
    */
   IPropProgressMonitor newSubMonitor(int totalWork);
}
