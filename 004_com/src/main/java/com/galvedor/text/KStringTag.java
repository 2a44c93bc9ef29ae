package com.galvedor.text;

import com.galvedor.event.GEvent;
import com.galvedor.event.RefreshEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropMgrInfoProvider;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

import java.util.Objects;

/**
 * A tag of a {@link KString}: an HTML tag of an HTML KString, or a <code>{name=value ...}</code> tag of a plain
 * KString. The tag sits at a position of the text of the KString, and gives the text or HTML that replaces it
 * in the raw (source) and in the resolved forms of the KString.
 * <p>
 * A reference tag refers to a property (a text table entry, a virtual space field, an image); the reference is
 * resolved relative to the property that holds the KString (see {@link KStringHolder}) and the found property
 * is cached until the tag is disposed or resolved again.
 *
 * @param <T> the type of the property the tag refers to
 */
public abstract class KStringTag<T> implements Cloneable
{
	/**
	 * @param textPosition the position of the tag in the text of the KString
	 */
	protected KStringTag(int textPosition)
	{
		this.textPosition = textPosition;
	}

	/**
	 * @param textPosition the position of the tag in the text of the KString
	 * @param reference the reference of a reference tag, <code>null</code> for other tags
	 */
	protected KStringTag(int textPosition, String reference)
	{
		this.textPosition = textPosition;
		this.reference = reference;
	}

	/**
	 * Gets the HTML of the tag for the resolved HTML string of the KString.
	 *
	 * @param builder a builder that may be used (it is empty)
	 * @param kstringInfoProvider the context to resolve the tag in, or <code>null</code>
	 * @return the HTML
	 */
	public abstract String getHTMLString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider);

	/**
	 * Gets the source text of the tag for the raw HTML string of the KString.
	 *
	 * @param builder a builder that may be used (it is empty)
	 * @param kstringInfoProvider the context, or <code>null</code>
	 * @return the HTML source of the tag
	 */
	public abstract String getHTMLTagText(StringBuilder builder, IKStringInfoProvider kstringInfoProvider);

	/**
	 * Gets the text of the tag for the resolved plain string of the KString.
	 *
	 * @param builder a builder that may be used (it is empty)
	 * @param kstringInfoProvider the context to resolve the tag in, or <code>null</code>
	 * @return the text
	 */
	public abstract String getPLAINString(StringBuilder builder, IKStringInfoProvider kstringInfoProvider);

	/**
	 * Gets the source text of the tag for the raw plain string of the KString.
	 *
	 * @param builder a builder that may be used (it is empty)
	 * @return the source of the tag
	 */
	public abstract String getPLAINTagText(StringBuilder builder);

	/**
	 * @return the class of the property the tag refers to, <code>null</code> if the tag is not a reference tag
	 */
	public Class<T> getReferenceClass()
	{
		return null;
	}

	/**
	 * @return true if the tag refers to a property
	 */
	public boolean isReferenceTag()
	{
		return getReferenceClass() != null;
	}

	/**
	 * @return the reference of the tag, <code>null</code> if none
	 */
	public String getReference()
	{
		return reference;
	}

	/**
	 * Changes the reference of a reference tag; the found property is forgotten.
	 *
	 * @param reference the new reference
	 * @return true if the reference has changed
	 */
	public boolean setReference(String reference)
	{
		if (Objects.equals(this.reference, reference))
		{
			return false;
		}
		synchronized (this)
		{
			this.reference = reference;
			this.target = null;
			this.holder = null;
		}
		return true;
	}

	/**
	 * Resolves the reference of a reference tag relative to the property holding the KString.
	 *
	 * @param holder the holder of the KString
	 * @param resolveAgain true to look up the reference again even when it is already resolved
	 * @param event the event that causes the resolution, or <code>null</code>
	 */
	public void resolve(KStringHolder holder, boolean resolveAgain, GEvent event)
	{
		Class<T> referenceClass = getReferenceClass();
		if (referenceClass == null || holder == null)
		{
			return;
		}
		synchronized (this)
		{
			if (!resolveAgain && this.holder == holder && target != null && !isDisposed(target))
			{
				return;
			}
			this.holder = holder;
			GProp<?> prop = holder.getPropFromReference(reference);
			target = referenceClass.isInstance(prop) ? referenceClass.cast(prop) : null;
		}
	}

	/**
	 * Gets the property the tag refers to, resolving the reference if needed.
	 *
	 * @return the property, <code>null</code> if not found (or not resolved because the tag was never resolved
	 *         by its holder)
	 */
	protected T getTarget()
	{
		T t;
		KStringHolder h;
		synchronized (this)
		{
			t = target;
			h = holder;
		}
		if (t != null && isDisposed(t))
		{
			t = null;
		}
		if (t == null && h != null)
		{
			resolve(h, true, null);
			synchronized (this)
			{
				t = target;
			}
		}
		return t;
	}

	private static boolean isDisposed(Object target)
	{
		return target instanceof GProp && ((GProp<?>) target).isDisposed();
	}

	/**
	 * Gets the property the tag refers to in a context: when the tag was never resolved by the holder of its
	 * KString (e.g. a KString created at run time), the reference is looked up from the reference root of the
	 * context.
	 *
	 * @param kstringInfoProvider the context, or <code>null</code>
	 * @return the property, <code>null</code> if not found
	 */
	protected T getTarget(IKStringInfoProvider kstringInfoProvider)
	{
		T t = getTarget();
		Class<T> referenceClass = getReferenceClass();
		if (t == null && referenceClass != null && reference != null && !reference.isEmpty()
				&& kstringInfoProvider instanceof IPropMgrInfoProvider)
		{
			GProp<?> root = ((IPropMgrInfoProvider) kstringInfoProvider).getResolveReferenceProperty();
			GProp<?> prop = (root != null) ? root.getPropFromReference(reference) : null;
			if (referenceClass.isInstance(prop))
			{
				t = referenceClass.cast(prop);
			}
		}
		return t;
	}

	/**
	 * Verifies the tag: a reference tag whose reference is not found (or refers to a property of another type)
	 * gives an error.
	 *
	 * @param holder the holder of the KString, already used to resolve the tag
	 * @param verification the verification to add the errors to
	 * @param context the name of the verified value
	 * @param tagNumber the number (1, 2...) of the tag in the KString
	 */
	public void verify(KStringHolder holder, PropVerification verification, String context, int tagNumber)
	{
		Class<T> referenceClass = getReferenceClass();
		if (referenceClass == null || holder == null)
		{
			return;
		}
		String message;
		if (reference == null || reference.isEmpty())
		{
			message = "Tag #" + tagNumber + " has no reference";
		}
		else
		{
			GProp<?> prop = holder.getPropFromReference(reference);
			if (prop == null)
			{
				message = "Tag #" + tagNumber + " reference '" + reference + "' is not found";
			}
			else if (!referenceClass.isInstance(prop))
			{
				message = "Tag #" + tagNumber + " reference '" + reference + "' is not a " + referenceClass.getSimpleName();
			}
			else
			{
				return;
			}
		}
		verification.add(new PropVerificationError(holder.getProp(), ((context != null) ? context : "kstring") + ".tag" + tagNumber,
				PropVerificationError.Severity.ERROR, context, message));
	}

	/**
	 * Tells if the KString must be sent again after a refresh event, e.g. because the tag text depends on the
	 * language.
	 *
	 * @param refreshEvent the event
	 * @return true if the resolved tag text may have changed
	 */
	public boolean isRefreshRequired(RefreshEvent refreshEvent)
	{
		return false;
	}

	/**
	 * @return true if converting the tag to plain text loses formatting
	 */
	public boolean willLoseFormatting()
	{
		return false;
	}

	/**
	 * Forgets the property found for the reference, when the KString is disposed.
	 */
	public void disposeTagReference()
	{
		synchronized (this)
		{
			target = null;
			holder = null;
		}
	}

	/**
	 * @return the start position of the tag in the source of the KString, -1 if unknown
	 */
	public int getSourcePosition()
	{
		return sourcePosition;
	}

	/**
	 * @return the end position (exclusive) of the tag in the source of the KString, -1 if unknown
	 */
	public int getSourceEndPosition()
	{
		return sourceEndPosition;
	}

	/**
	 * @param sourcePosition the start position of the tag in the source of the KString
	 * @param sourceEndPosition the end position (exclusive) of the tag in the source
	 */
	public void setSourceLocation(int sourcePosition, int sourceEndPosition)
	{
		this.sourcePosition = sourcePosition;
		this.sourceEndPosition = sourceEndPosition;
	}

	@Override
	public KStringTag<?> clone()
	{
		try
		{
			KStringTag<?> tag = (KStringTag<?>) super.clone();
			tag.target = null;
			tag.holder = null;
			return tag;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj == null || obj.getClass() != getClass())
		{
			return false;
		}
		KStringTag<?> tag = (KStringTag<?>) obj;
		return textPosition == tag.textPosition && Objects.equals(reference, tag.reference)
				&& getPLAINTagText(new StringBuilder()).equals(tag.getPLAINTagText(new StringBuilder()));
	}

	@Override
	public int hashCode()
	{
		return textPosition * 31 + Objects.hashCode(reference);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + textPosition + "] " + getPLAINTagText(new StringBuilder());
	}

	/**
	 * The position of the tag in the text of the KString.
	 */
	public final int textPosition;
	private int sourcePosition = -1;
	private int sourceEndPosition = -1;
	private String reference;
	private T target;
	private KStringHolder holder;
}
