package com.galvedor.text;

import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;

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

	/**
	 * Verifies the tags of a KString, adding an error for each tag reference that is not valid.
	 *
	 * @param kstring the KString held by the property, or <code>null</code>
	 * @param verification the verification to add the errors to
	 * @param context the name of the verified value, used in the error messages
	 */
	public void verify(KString kstring, PropVerification verification, String context)
	{
		if (kstring != null)
		{
			kstring.verify(this, verification, context);
		}
	}

	/**
	 * Renames the prefix <code>oldName:</code> of the tag references of a KString, e.g. when a module project
	 * is renamed. The KString is changed in place.
	 *
	 * @param kstring the KString held by the property, or <code>null</code>
	 * @param oldName the old prefix (without the ':')
	 * @param newName the new prefix (without the ':')
	 * @return true if a tag reference has changed
	 */
	public boolean replaceReferencePrefix(KString kstring, String oldName, String newName)
	{
		return kstring != null && kstring.hasTags() && kstring.replaceReferencePrefix(oldName, newName);
	}

	@Override
	public String toString()
	{
		return "KStringHolder[" + prop + "]";
	}

	private final GProp<?> prop;
}
