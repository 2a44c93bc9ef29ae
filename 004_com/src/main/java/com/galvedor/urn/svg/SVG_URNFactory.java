package com.galvedor.urn.svg;

import com.galvedor.prop.image.SVGInfo;
import com.galvedor.urn.IURNProvider;
import com.galvedor.urn.NID;
import com.galvedor.urn.NIDException;
import com.galvedor.urn.NSSException;
import com.galvedor.urn.URN;
import com.galvedor.urn.URNException;
import com.galvedor.urn.URNFactory;
import com.galvedor.urn.URNResourceType;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Provider of the SVG URNs, NID {@link NID#SVG}: <code>"urn:iz-svg:&lt;percent-encoded SVG XML&gt;"</code>, see
 * {@link SVG_URN}.
 */
public final class SVG_URNFactory implements IURNProvider
{
  private static final SVG_URNFactory instance = new SVG_URNFactory();

  /**
   * Registers the provider of the SVG URNs.
   * 
   * @param factory the URN factory to register with
   */
  public static void initialize( URNFactory factory )
  {
    factory.register( instance );
  }

  private SVG_URNFactory()
  {
  }

  @Override
  public NID getNID()
  {
    return NID.SVG;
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
      throw new NIDException( "SVG URN cannot have an r-, q- or f-component", urnString, NID.SVG );
    }
    final String svg;
    try
    {
      svg = URLDecoder.decode( nss, StandardCharsets.UTF_8 );
    }
    catch ( IllegalArgumentException e )
    {
      throw new NSSException( "Invalid percent-encoding", urnString, nss, e );
    }
    if ( svg.isEmpty() )
    {
      throw new NSSException( "SVG string is empty", urnString, nss );
    }
    try
    {
      return new SVG_URN( urnString, svg, SVGInfo.fromString( svg ) );
    }
    catch ( IOException | SAXException | RuntimeException e )
    {
      throw new NSSException( "Invalid SVG", urnString, nss, e );
    }
  }
}
