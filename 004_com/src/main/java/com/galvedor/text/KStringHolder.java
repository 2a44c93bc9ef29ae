package com.galvedor.text;

import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;

/**
 * The link between a {@link KString} and the property that holds it: the reference tags of the KString (text
 * table and virtual space tags, images) resolve their references relative to this property, and the property
 * resolves, verifies and renames the references of its KString through the holder.
 */
public class KStringHolder
{
	/**
	 * @param prop the property that holds the KString, not <code>null</code>
	 */
	public KStringHolder(GProp<?> prop)
	{
		if (prop == null)
		{
			throw new IllegalArgumentException("prop = null");
		}
		this.prop = prop;
	}

	/**
	 * @return the property that holds the KString
	 */
	public GProp<?> getProp()
	{
		return prop;
	}

	/**
	 * Looks up a property from a reference made by a tag, relative to the holding property.
	 *
	 * @param reference the reference, e.g. <code>"texts/title"</code>
	 * @return the property, <code>null</code> if not found
	 */
	public GProp<?> getPropFromReference(String reference)
	{
		if (reference == null || reference.isEmpty())
		{
			return null;
		}
		return prop.getPropFromReference(reference);
	}

	/**
	 * Resolves the references of the tags of a KString.
	 *
	 * @param kstring the KString held by the property, or <code>null</code>
	 * @param resolveAgain true to look up the references again even when they are already resolved
	 * @param event the event that causes the resolution, or <code>null</code>
	 */
	public void resolve(KString kstring, boolean resolveAgain, GEvent event)
	{
		if (kstring != null)
		{
			kstring.resolve(this, resolveAgain, event);
		}
	}

	@Override
	public String toString()
	{
		return "KStringHolder[" + prop + "]";
	}

	private final GProp<?> prop;
}
