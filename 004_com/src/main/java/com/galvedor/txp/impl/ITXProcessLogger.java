package com.galvedor.txp.impl;

import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPPolicy;
import com.galvedor.txp.ITXProcess;

/**
 * Records the life of one transaction process: its creation, the association of its nodes, its state
 * transitions, its completion and its errors. Each process gets its own logger from the {@link Factory} of its
 * coordinator.
 */
public interface ITXProcessLogger
{

  /**
   * Creates the logger of a process, see {@link TXPCoordinatorImpl#getLoggerFactory()}.
   */
  @FunctionalInterface
  interface Factory
  {

    /**
     * Called once by the constructor of the process.
     * 
     * @param process the process, whose id is already set
     * @return the logger of the process
     */
    ITXProcessLogger getProcessLogger( ITXProcess process );
  }

  /**
   * The process has been created.
   */
  void created();

  /**
   * The process overrides the global policy.
   * 
   * @param policy the local policy, <code>null</code> to use the global policy again
   */
  void usingLocalPolicy( ITXPPolicy policy );

  /**
   * A node has been associated with the process, or failed to be.
   * 
   * @param node the node
   * @param nodeState the state returned by the node when it began its work: the association failed if it is not
   *          {@link ITXPNode.State#WORKING}
   */
  void nodeAssociated( ITXPNode node, ITXPNode.State nodeState );

  /**
   * A node has been released from the process before its completion.
   * 
   * @param node the node
   */
  void nodeDisassociated( ITXPNode node );

  /**
   * A node has signaled that it timed out.
   * 
   * @param node the node
   */
  void nodeTimedOut( ITXPNode node );

  /**
   * The timeout of the process has expired.
   */
  void timedOut();

  /**
   * A commit of the process is requested.
   */
  void commitRequested();

  /**
   * The commit of the process has completed.
   */
  void commitCompleted();

  /**
   * A rollback of the process is requested.
   */
  void rollbackRequested();

  /**
   * The rollback of the process has completed.
   */
  void rollbackCompleted();

  /**
   * Records a state transition of the process.
   * 
   * @param newState the new state
   * @return <code>newState</code>, to be assigned as the state of the process
   */
  ITXProcess.State setState( ITXProcess.State newState );

  /**
   * The process is completed and has released its nodes.
   */
  void completed();

  /**
   * Records an error of the process.
   * 
   * @param <T> the type of the error
   * @param message the description of the error, <code>null</code> to use the message of <code>error</code>
   * @param error the error
   * @return <code>error</code>, so that it can be thrown after being recorded
   */
  <T extends Throwable> T error( String message, T error );
}
