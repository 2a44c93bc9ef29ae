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
   * @return the id of the process
   */
  ITXPid getPid();

  /**
   * @return the current state of the process
   */
  State getState();

  /**
   * Associates a node with the process and begins its work, see {@link ITXPNode#begin(ITXProcess, ITXPid)}.
   * 
   * @param node the node to associate
   * @throws TXPNodeAssociationFailed if the node fails to begin its work in the process
   */
  void associate( ITXPNode node );

  /**
   * Called by a node that has done its work.
   * 
   * @param node the node
   * @param nodeState the resulting state of the node: {@link ITXPNode.State#OK} or
   *          {@link ITXPNode.State#FAILED}
   */
  void ready( ITXPNode node, ITXPNode.State nodeState );

  /**
   * Called by a node that has timed out: it gives up its work.
   * 
   * @param node the node
   */
  void timeout( ITXPNode node );

  /**
   * Commits the process: waits until no node is working any more, then commits the nodes as the policy of the
   * process tells.
   * 
   * @throws TXPConcurrentCompletionException if the process is already being completed, or completed
   * @throws TXPException if the process could not be committed (it is then rolled back), or some nodes failed
   *           to complete
   */
  void commit() throws TXPException;

  /**
   * Rolls back the process and all its nodes.
   * 
   * @throws TXPConcurrentCompletionException if the process is already being completed, or completed
   * @throws TXPException if some nodes failed to roll back
   */
  void rollback() throws TXPException;

  /**
   * Overrides the global policy of the coordinator for this process.
   * 
   * @param policy the policy of this process, <code>null</code> to use the global policy again
   */
  void useLocalPolicy( ITXPPolicy policy );

  /**
   * @return the policy overriding the global policy for this process, <code>null</code> if none
   */
  ITXPPolicy getLocalPolicy();

  /**
   * Sets the timeout of the process, counted from now. When it expires before the completion, the process is
   * {@link State#TIMED_OUT}.
   * 
   * @param timeout the timeout in milliseconds, <code>-1</code> for none
   */
  void setStartTimeout( long timeout );

  /**
   * @return the timeout set by {@link #setStartTimeout(long)} in milliseconds, <code>-1</code> if none
   */
  long getTimeout();

  /**
   * @return the time in milliseconds until the timeout of the process expires, <code>Long.MIN_VALUE + 1</code>
   *         if no timeout is pending
   */
  long getRemainingTime();

  /**
   * Decorates the process with an attribute, purely informational.
   * 
   * @param key the name of the attribute
   * @param value the value of the attribute
   */
  void addAttribute( String key, Object value );

  /**
   * @param key the name of the attribute
   * @return the value of the attribute, <code>null</code> if none
   */
  Object getAttribute( String key );

  /**
   * @param key the name of the attribute
   * @return the removed value of the attribute, <code>null</code> if none
   */
  Object removeAttribute( String key );
}
