package com.galvedor.urn;

/**
 * Thrown when the provider of a URN rejects its Namespace Specific String (NSS), the part after the NID.
 */
public class NSSException extends URNException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param message the reason the NSS is rejected
   * @param urn the URN string that is rejected
   * @param nss the Namespace Specific String of the URN
   */
  public NSSException( String message, String urn, String nss )
  {
    super( message + " (NSS '" + nss + "')", urn );
  }

  /**
   * @param message the reason the NSS is rejected
   * @param urn the URN string that is rejected
   * @param nss the Namespace Specific String of the URN
   * @param cause the failure that made the NSS be rejected
   */
  public NSSException( String message, String urn, String nss, Throwable cause )
  {
    this( message, urn, nss );
    initCause( cause );
  }
}
