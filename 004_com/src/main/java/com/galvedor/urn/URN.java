package com.galvedor.urn;

import com.galvedor.prop.image.IImageTarget;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

/**
 * A parsed Uniform Resource Name, <code>"urn:&lt;NID&gt;:&lt;NSS&gt;[?+r][?=q][#f]"</code> (RFC 8141). Instances are
 * created by the {@link IURNProvider} of the Naming ID (NID) through {@link URNFactory#from(String)}; each provider
 * has its own subclass.
 */
public abstract class URN implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * The URN string this instance is parsed from.
   */
  protected final String urnString;

  /**
   * @param urnString the URN string this instance is parsed from
   */
  protected URN( String urnString )
  {
    if ( urnString == null )
    {
      throw new NullPointerException( "urnString" );
    }
    this.urnString = urnString;
  }

  /**
   * Gets the URL where the client finds the resource named by this URN, e.g. a <code>data:</code> URL.
   * 
   * @return the URL, or {@code null} if the resource has no URL
   * @throws IOException if the resource cannot be read
   */
  public abstract String getURL() throws IOException;

  /**
   * @return {@code true} if this URN names a stored resource, see {@link #asURNResource()}
   */
  public boolean isURNResource()
  {
    return false;
  }

  /**
   * @return this URN as a {@link URNResource}, or {@code null} if it is none (see {@link #isURNResource()})
   */
  public URNResource asURNResource()
  {
    return null;
  }

  /**
   * @return {@code true} if the resource can be shown as an image, see {@link #getImageTarget()}
   */
  public boolean isImageTargetSupported()
  {
    return false;
  }

  /**
   * @return the image of the resource for the client, or {@code null} if it is not supported (see
   *         {@link #isImageTargetSupported()})
   */
  public IImageTarget getImageTarget()
  {
    return null;
  }

  /**
   * @return the parameters of this URN as <code>name=value</code> pairs separated by commas, for {@link #toString()}
   */
  public abstract String getParamString();

  /**
   * Gets the URN string in the lexical form compared for URN-equivalence (RFC 8141, section 3): the "urn" prefix and
   * the NID in lower case, the hex digits of percent-encodings in upper case, and without the r-, q- and f-components.
   * 
   * @return the normalized URN string
   */
  protected String getEquivalenceString()
  {
    String s = urnString;
    final int hi = s.indexOf( '#' );
    if ( hi >= 0 )
    {
      s = s.substring( 0, hi );
    }
    final int qi = s.indexOf( "?+" );
    final int ri = s.indexOf( "?=" );
    final int end = qi < 0 ? ri : ri < 0 ? qi : Math.min( qi, ri );
    if ( end >= 0 )
    {
      s = s.substring( 0, end );
    }
    final int nssOffs = s.indexOf( ':', 4 );
    final StringBuilder sb = new StringBuilder( s.length() );
    sb.append( ( nssOffs < 0 ? s : s.substring( 0, nssOffs ) ).toLowerCase( Locale.ROOT ) );
    if ( nssOffs >= 0 )
    {
      for ( int i = nssOffs, n = s.length(); i < n; i++ )
      {
        final char c = s.charAt( i );
        sb.append( c );
        if ( c == '%' && i + 2 < n )
        {
          sb.append( s.substring( i + 1, i + 3 ).toUpperCase( Locale.ROOT ) );
          i += 2;
        }
      }
    }
    return sb.toString();
  }

  @Override
  public int hashCode()
  {
    return getEquivalenceString().hashCode();
  }

  /**
   * Two URNs are equal if they are of the same class and URN-equivalent (RFC 8141, section 3).
   */
  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    if ( obj == null || obj.getClass() != getClass() )
    {
      return false;
    }
    return getEquivalenceString().equals( ( (URN) obj ).getEquivalenceString() );
  }

  @Override
  public String toString()
  {
    return getClass().getName() + "[" + urnString + "," + getParamString() + "]";
  }
}
