package com.galvedor.txp;

/**
 * A participant of a transaction process. The node is associated with a process by
 * {@link com.galvedor.txp.impl.TXProcessImpl#associate(ITXPNode)}, which begins its work. When done, the node reports to the process by
 * {@link ITXProcess#ready(ITXPNode, State)} (or {@link com.galvedor.txp.impl.TXProcessImpl#timeout(ITXPNode)} if it gave up), and the
 * coordinator of the process then commits or rolls back its work.
 */
public interface ITXPNode
{

  /**
   * The state of a node within its process.
   */
  enum State
  {
    /** The node is doing its work. */
    WORKING,

    /** The node has done its work, which can be committed. */
    OK,

    /** The node has failed, its work can only be rolled back. */
    FAILED
  }

  /**
   * Begins the work of the node in a process.
   * 
   * @param process the process the node is associated with
   * @param pid the id of the node within the process
   * @return {@link State#WORKING} if the node is taking part in the process, any other state refuses the
   *         association
   */
  State begin( ITXProcess process, ITXPid pid );

  /**
   * @return the current state of the node
   */
  State getState();

  /**
   * Makes the work of the node permanent: the process is being committed.
   * 
   * @param process the process being committed
   */
  void commit( ITXProcess process );

  /**
   * Undoes the work of the node: the process is being rolled back, or the node failed or timed out in a process
   * that is committed partially.
   * 
   * @param process the process being completed
   */
  void rollback( ITXProcess process );

  /**
   * Signals that the process has timed out: it can only be rolled back, so the node can stop its work.
   * 
   * @param process the process that has timed out
   */
  void processTimeout( ITXProcess process );

  /**
   * Releases the node from the process: the process is completed, or the node has been disassociated from it.
   * 
   * @param process the process to forget
   */
  void forget( ITXProcess process );
}
