package com.galvedor.urn.url;

import com.galvedor.urn.IURNProvider;
import com.galvedor.urn.NID;
import com.galvedor.urn.NIDException;
import com.galvedor.urn.NSSException;
import com.galvedor.urn.URN;
import com.galvedor.urn.URNException;
import com.galvedor.urn.URNFactory;
import com.galvedor.urn.URNResourceType;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Provider of the URL URNs, NID {@link NID#URL}: <code>"urn:iz-url:&lt;URL-encoded absolute URL&gt;"</code>, see
 * {@link URL_URN}.
 */
public final class URL_URNFactory implements IURNProvider
{
  private static final URL_URNFactory instance = new URL_URNFactory();

  /**
   * Registers the provider of the URL URNs.
   * 
   * @param factory the URN factory to register with
   */
  public static void initialize( URNFactory factory )
  {
    factory.register( instance );
  }

  private URL_URNFactory()
  {
  }

  @Override
  public NID getNID()
  {
    return NID.URL;
  }

  @Override
  public List<URNResourceType> getResourceTypes()
  {
    return Collections.emptyList();
  }

  @Override
  public URN parse( String urnString, String nss, String r, String q, String f ) throws URNException
  {
    if ( r != null || q != null || f != null )
    {
      throw new NIDException( "URL URN cannot have an r-, q- or f-component", urnString, NID.URL );
    }
    final String url;
    try
    {
      url = URLDecoder.decode( nss, StandardCharsets.UTF_8 );
      if ( !new URI( url ).isAbsolute() )
      {
        throw new NSSException( "URL is not absolute", urnString, nss );
      }
    }
    catch ( URISyntaxException | IllegalArgumentException e )
    {
      throw new NSSException( "Invalid URL", urnString, nss, e );
    }
    return new URL_URN( urnString, url );
  }
}
