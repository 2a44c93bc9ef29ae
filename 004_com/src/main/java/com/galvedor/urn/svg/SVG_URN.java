package com.galvedor.urn.svg;

import com.galvedor.Utilities;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.urn.URN;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.xml.sax.SAXException;

/**
 * An SVG image given in the URN itself, <code>"urn:iz-svg:&lt;percent-encoded SVG XML&gt;"</code>, parsed by
 * {@link SVG_URNFactory}.
 */
public class SVG_URN extends URN
{
  private static final long serialVersionUID = 1L;

  private final String svg;

  // parsed from svg, again after deserialization
  private transient SVGInfo svgInfo;

  SVG_URN( String urnString, String svg, SVGInfo svgInfo )
  {
    super( urnString );
    this.svg = svg;
    this.svgInfo = svgInfo;
  }

  private synchronized SVGInfo getSVGInfo()
  {
    SVGInfo info = svgInfo;
    if ( info == null )
    {
      try
      {
        svgInfo = info = SVGInfo.fromString( svg );
      }
      catch ( IOException | SAXException e )
      {
        throw new InternalError( "SVG was valid when parsed", e );
      }
    }
    return info;
  }

  /**
   * @return the SVG image as a <code>data:image/svg+xml;base64,</code> URL
   */
  @Override
  public String getURL()
  {
    return "data:image/svg+xml;base64," + Utilities.encodeBase64( svg.getBytes( StandardCharsets.UTF_8 ) );
  }

  @Override
  public boolean isImageTargetSupported()
  {
    return true;
  }

  @Override
  public IImageTarget getImageTarget()
  {
    final SVGInfo info = getSVGInfo();
    return new RuntimeImageDefinition( "SVG " + info.getWidth() + "x" + info.getHeight(), new ClientImageData( info ) );
  }

  @Override
  public String getParamString()
  {
    final SVGInfo info = getSVGInfo();
    return "width=" + info.getWidth() + ",height=" + info.getHeight();
  }
}
