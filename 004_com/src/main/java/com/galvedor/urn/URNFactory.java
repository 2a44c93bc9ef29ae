package com.galvedor.urn;

import com.galvedor.ILog;
import com.galvedor.urn.svg.SVG_URNFactory;
import com.galvedor.urn.url.URL_URNFactory;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public final class URNFactory
{
  /**
   * Created lazily in getInstance; the static block below also forces creation when the class
   * loads.
   */
  private static URNFactory instance;
  private final Map<NID, IURNProvider> providers = new ConcurrentHashMap<>();
  private final ServiceLoader<IURNProvider> installedProviders = ServiceLoader.loadInstalled( IURNProvider.class );

  public static URNFactory getInstance()
  {
    URNFactory r = instance;
    if ( r == null )
    {
      synchronized ( URNFactory.class )
      {
        if ( ( r = instance ) == null )
        {
          instance = r = new URNFactory();
        }
      }
    }
    return r;
  }

  static
  {
    // Initialize implementations of essential URNs
    final URNFactory f = URNFactory.getInstance();
    // Runs during class initialization, so the SVG and URL providers are registered before any
    // caller can reach from.
    SVG_URNFactory.initialize( f );
    URL_URNFactory.initialize( f );
  }

  private URNFactory()
  {
  }

  /**
   * Register the provider for its {@link NID}. This only needs to be done if the service is not installed
   * otherwise.
   * 
   * @param provider the provider to register
   * @return {@code true} if the provider was registered.
   */
  public boolean register( IURNProvider provider )
  {
    final NID nid = provider.getNID();
    // Registering the same instance again returns false; a different instance for an already taken
    // NID throws.
    final IURNProvider p = providers.put( nid, provider );
    if ( p == null )
    {
      return true;
    }
    else if ( p == provider )
    {
      return false;
    }
    final String msg = "Cannot register URN provider, NID " + nid + " is already registered by another provider";
    ILog.SEVERE( getClass(), msg, provider );
    throw new RuntimeException( msg );
  }

  public IURNProvider getProvider( NID nid )
  {
    // Falls back to installed services and caches the match; if several match, the last one found
    // wins.
    IURNProvider p = providers.get( nid );
    if ( p == null )
    {
      for ( IURNProvider i : installedProviders )
      {
        if ( i.getNID() == nid )
        {
          p = i;
          providers.put( nid, p );
        }
      }
    }
    return p;
  }

  /**
   * Parses the specified urn string.
   * 
   * @param data the urn string
   * @return an object representing the parsed {@code String}
   * @throws URNException if the string is not a valid URN
   */
  public URN from( String data ) throws URNException
  {
    // "urn" fills offsets 0 to 2, so the first ':' must sit at offset 3.
    final int nsOffs = 3;

    // check urn to the letter of the specification, e.g. "urn"
    if ( data.indexOf( ':' ) != nsOffs || !data.substring( 0, nsOffs ).equalsIgnoreCase( "urn" ) )
    {
      throw new URNException( "Illegal URN specification", data );
    }

    // setup offsets
    final int nidOffs = nsOffs + 1;
    // For "urn:iz-url:x?+a?=b#c" the NID runs from offset 4 up to the second ':' at offset 10.
    final int nssOffs = data.indexOf( ':', nidOffs );
    if ( nssOffs < 0 )
    {
      throw new URNException( "Illegal URN specification; missing Naming ID", data );
    }

    // test if we have a valid NID by resolving it to an enum constant
    final String sNID = data.substring( nidOffs, nssOffs );
    final NID nid = NID.from( sNID );
    if ( nid == null )
    {
      throw new UnknownNIDException( data, sNID );
    }

    // find the matching factory implementation, we cannot operate at all without it
    final IURNProvider factory = getProvider( nid );
    if ( factory == null )
    {
      throw new NIDException( "Provider not found", data, sNID );
    }

    // split the namespace specific string into the resource, the query response after "?=" and the fragment
    String s = null, qresp = null;
    String nss = data.substring( nssOffs + 1 );
    // The fragment is cut off first, so a "?+" or "?=" after '#' is never read as a query.
    final int hi = nss.indexOf( '#' );
    String hash = null;
    if ( hi >= 0 )
    {
      hash = nss.substring( hi + 1 );
      nss = nss.substring( 0, hi );
    }
    // Example: "x?+a?=b#c" gives nss "x?+a?=b", s "a", qresp "b" and hash "c"; nss keeps its query
    // parts.
    final int qi = nss.indexOf( "?+" );
    if ( qi < 0 )
    {
      final int ri = nss.indexOf( "?=" );
      if ( ri < 0 )
      {
        // just a simple resource path
      }
      else
      {
        if ( ri <= qi )
        {
          throw new URNException( "Illegal URN specification; required '?+' must preceed query response '?='", data );
        }
        // A query response without "?+" is accepted and s stays null; URLDecoder also turns '+'
        // into a space.
        qresp = URLDecoder.decode( nss.substring( ri + 2 ), StandardCharsets.UTF_8 );
      }
    }
    else
    {
      final int ri = nss.indexOf( "?=" );
      s = URLDecoder.decode( nss.substring( qi + 2, ri > qi ? ri : nss.length() ), StandardCharsets.UTF_8 );
      if ( ri >= 0 )
      {
        qresp = URLDecoder.decode( nss.substring( ri + 2 ), StandardCharsets.UTF_8 );
      }
    }
    if ( hash != null )
    {
      // Any '?' left in the fragment is rejected.
      if ( hash.indexOf( '?' ) >= 0 )
      {
        throw new URNException( "Illegal URN specification: invalid '?' part", data );
      }
      hash = URLDecoder.decode( hash, StandardCharsets.UTF_8 );
    }

    // finally parse the URN using the service implementing the NID
    return factory.parse( data, nss, s, qresp, hash );
  }
}
