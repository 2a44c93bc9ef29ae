package com.galvedor.urn.url;

import com.galvedor.urn.URN;

/**
 * A URN naming the resource at a URL, <code>"urn:iz-url:&lt;URL-encoded URL&gt;"</code>, parsed by
 * {@link URL_URNFactory}.
 */
public class URL_URN extends URN
{
  private static final long serialVersionUID = 1L;

  private final String url;

  URL_URN( String urnString, String url )
  {
    super( urnString );
    this.url = url;
  }

  /**
   * @return the URL of the resource
   */
  @Override
  public String getURL()
  {
    return url;
  }

  @Override
  public String getParamString()
  {
    return "url=" + url;
  }
}
