package com.galvedor.txp;

/**
 * Thrown when a transaction process is asked to commit or roll back while it is already being completed, or is
 * completed.
 */
public class TXPConcurrentCompletionException extends TXPException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param message the detail message
   */
  public TXPConcurrentCompletionException( String message )
  {
    super( message );
  }
}
