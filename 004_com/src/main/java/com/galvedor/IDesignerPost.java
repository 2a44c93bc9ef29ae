package com.galvedor;

/**
 * Posts a task to the designer's user interface thread, set with {@link RunMode#setRunMode(RunMode, IDesignerPost)}.
 */
@FunctionalInterface
public interface IDesignerPost {

  /**
   * Runs the task asynchronously in the designer's user interface thread.
   * @param runnable the task to run
   */
  void designerPost(Runnable runnable);
}
