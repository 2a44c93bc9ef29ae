package com.galvedor.txp;

/**
 * The policy by which a coordinator completes a transaction process. The coordinator has a global policy, that a
 * process can override by {@link com.galvedor.txp.impl.TXProcessImpl#useLocalPolicy(ITXPPolicy)}.
 */
public interface ITXPPolicy
{

  /**
   * Tells how a commit treats the nodes that failed, timed out or could not be associated.
   * 
   * @return <code>true</code> for all or nothing: one such node makes the commit roll the whole process back;
   *         <code>false</code> for a partial commit: the nodes that are OK are committed, the others rolled back
   */
  boolean isAtomic();
}
