/*
 * Base class for URNs that name a stored resource by a resource type and an id, both required to
 * be non-null. Equality and hash code use only these two values, and this base class offers no URL
 * and no image target unless a subclass overrides those methods.
 */
package com.galvedor.urn;

import com.galvedor.prop.image.IImageTarget;

import java.io.IOException;
import java.util.Objects;

public abstract class URNResource extends URN
{
  protected final URNResourceType type;

  protected final Object id;

  protected URNResource( String urn, URNResourceType type, Object id )
  {
    super( urn );
    // requireNonNull checks the value just assigned, so a null type or id makes the constructor
    // throw NullPointerException.
    Objects.requireNonNull( this.type = type );
    Objects.requireNonNull( this.id = id );
  }

  public final URNResourceType getType()
  {
    return type;
  }

  public final Object getID()
  {
    return id;
  }

  @Override
  public String getURL() throws IOException
  {
    return null;
  }

  @Override
  public final boolean isURNResource()
  {
    return true;
  }

  @Override
  public final URNResource asURNResource()
  {
    return this;
  }

  @Override
  public boolean isImageTargetSupported()
  {
    return false;
  }

  @Override
  public IImageTarget getImageTarget()
  {
    return null;
  }

  @Override
  public int hashCode()
  {
    // For example, a type hash of 10 and an id hash of 5 give (10 + 71) * 31 + 5 = 2516.
    return ( type.hashCode() + 71 ) * 31 + id.hashCode();
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    // Requires the exact same runtime class, so two different subclasses with equal type and id
    // are not equal.
    if ( obj == null || obj.getClass() != getClass() )
    {
      return false;
    }
    final URNResource re = (URNResource) obj;
    return type == re.type && id.equals( re.id );
  }

  @Override
  public String getParamString()
  {
    String s = "type=" + type;
    s += ",id=" + id;
    return s;
  }
}
