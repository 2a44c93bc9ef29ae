package com.galvedor.txp;

/**
 * Thrown by {@link com.galvedor.txp.impl.TXProcessImpl#associate(ITXPNode)} when the node fails to begin its work in the process.
 */
public class TXPNodeAssociationFailed extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param message the detail message
   */
  public TXPNodeAssociationFailed( String message )
  {
    super( message );
  }
}
