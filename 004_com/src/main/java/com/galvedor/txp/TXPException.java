package com.galvedor.txp;

/**
 * Thrown when a transaction process cannot be completed as requested.
 */
public class TXPException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * @param message the detail message
   */
  public TXPException( String message )
  {
    super( message );
  }

  /**
   * @param message the detail message
   * @param cause the failure that prevented the completion
   */
  public TXPException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
