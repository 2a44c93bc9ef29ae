package com.galvedor.urn;

/**
 * Thrown when a URN is rejected because of its Naming ID (NID): no provider is found for it, or the
 * provider of the NID does not accept the URN.
 */
public class NIDException extends URNException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param message the reason the URN is rejected
   * @param urn the URN string that is rejected
   * @param nid the Naming ID of the URN, as found in the URN string
   */
  public NIDException( String message, String urn, String nid )
  {
    super( message + " (NID '" + nid + "')", urn );
  }

  /**
   * @param message the reason the URN is rejected
   * @param urn the URN string that is rejected
   * @param nid the Naming ID of the URN
   */
  public NIDException( String message, String urn, NID nid )
  {
    this( message, urn, nid.nid );
  }
}
