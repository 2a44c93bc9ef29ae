package com.galvedor.urn;

/**
 * Thrown when the Naming ID (NID) of a URN is not one of the {@link NID} constants.
 */
public class UnknownNIDException extends NIDException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param urn the URN string that is rejected
   * @param nid the unknown Naming ID, as found in the URN string
   */
  public UnknownNIDException( String urn, String nid )
  {
    super( "Unknown Naming ID", urn, nid );
  }
}
