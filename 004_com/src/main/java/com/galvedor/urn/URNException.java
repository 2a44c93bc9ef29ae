package com.galvedor.urn;

/**
 * Thrown when a URN string cannot be parsed or resolved, see {@link URNFactory#from(String)}.
 * The detail message ends with the offending URN string.
 */
public class URNException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * @param message the reason the URN is rejected
   * @param urn the URN string that is rejected
   */
  public URNException( String message, String urn )
  {
    super( message + ": " + urn );
  }
}
