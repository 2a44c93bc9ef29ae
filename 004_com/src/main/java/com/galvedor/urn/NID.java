/*
 * Maps each supported URN namespace id string to a constant; from looks a string up in a map built
 * once and returns null for unknown strings. The lookup is case-sensitive, so "IZ-IMG" finds
 * nothing.
 */
package com.galvedor.urn;

import java.util.HashMap;

/**
 * Note: The NID must be in lower-case.
 */
public enum NID
{
  BARCODE( "iz-barcode" ),

  IMAGE( "iz-img" ),

  SVG( "iz-svg" ),

  PROFILE_IMAGE( "iz-pimg" ),

  PROFILE_STRING( "iz-pstr" ),

  URL( "iz-url" ),

  FILE( "iz-file" );

  public final String nid;

  private static final HashMap<String, NID> lookup;

  static
  {
    NID[] nids = NID.values();
    lookup = new HashMap<>( nids.length );
    for ( NID nid : nids )
    {
      lookup.put( nid.nid, nid );
    }
  }

  private NID( String nid )
  {
    this.nid = nid;
  }

  public static NID from( String nid )
  {
    return lookup.get( nid );
  }
}
