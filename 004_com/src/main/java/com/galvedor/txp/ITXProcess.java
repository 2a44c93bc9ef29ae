package com.galvedor.txp;

/**
 * A transaction process: a unit of work carried out by the nodes associated with it, which is completed as a
 * whole by a commit or a rollback, driven by the coordinator of the process.
 */
public interface ITXProcess
{

  /**
   * The state of a process.
   */
  enum State
  {
    /** The process is open: nodes can be associated and do their work. */
    NONE,

    /** The nodes of the process are being committed. */
    COMMIT,

    /** The nodes of the process are being rolled back. */
    ROLLBACK,

    /** The timeout of the process has expired before its completion: it can only be rolled back. */
    TIMED_OUT,

    /** The process is committed or rolled back, and its nodes are released. */
    COMPLETED
  }

  /**
   * Called by a node that has done its work.
   * 
   * @param node the node
   * @param nodeState the resulting state of the node: {@link ITXPNode.State#OK} or
   *          {@link ITXPNode.State#FAILED}
   */
  void ready( ITXPNode node, ITXPNode.State nodeState );

  /**
   * @return the time in milliseconds until the timeout of the process expires, <code>Long.MIN_VALUE + 1</code>
   *         if no timeout is pending
   */
  long getRemainingTime();
}
