package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.RefreshEvent;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import org.w3c.dom.Element;

/**
 * A property holding the {@link GBadge} of a component; a string set as value is the plain badge text.
 */
public class BadgeProp extends GProp<GBadge>
{
	private static final Class<?>[] valueClasses = { GBadge.class, String.class, KString.class };

	protected BadgeProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param badge The initial value
	 */
	public BadgeProp(Atom atom, GBadge badge)
	{
		super(atom);
		setPropValueIncognito(badge);
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	protected Object toNativeValue0(Object value, int classIndex)
	throws Exception
	{
		GBadge badge = getPropValue();
		switch(classIndex)
		{
			case 1:
				return (badge!=null) ? new GBadge(KString.newPlainKString( (String) value), badge) : new GBadge( (String) value);

			case 2:
				return (badge!=null) ? new GBadge( (KString) value, badge) : new GBadge( (KString) value);

			default:
				throw new IllegalArgumentException("invalid index: "+classIndex);
		}
	}

	@Override
	protected Object equalValues(GProp<?> prop, GBadge v1, GBadge v2, int listenerCount)
	{
		if(v1==null)
			return (v2==null) ? null : prop;
		return v1.equalsOmitReferenceRefreshCheck(v2) ? null : prop;
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		super.onEventSelf(event);
		if(event instanceof RefreshEvent)
		{
			// e.g. the session language changed: resend the badge if its text depends on it
			GBadge badge = getPropValue();
			if(badge!=null&&badge.text.isRefreshRequired( (RefreshEvent) event))
				setChanged();
		}
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		((GBadge) nativeValue).writeTo(sendTransaction, propMgr);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		try
		{
			return setPropValue(new GBadge(readTransaction), propMgr);
		}
		catch(KStringException exception)
		{
			throw new PropException(this, "Invalid badge text received", exception);
		}
	}

	@Override
	public void initializeProp(Element element)
	throws PropException
	{
		try
		{
			setPropValue(new GBadge(element));
		}
		catch(PropException exception)
		{
			throw exception;
		}
		catch(IllegalArgumentException|KStringException exception)
		{
			throw new PropException(this, "Invalid badge in XML element", exception);
		}
	}

	@Override
	public void initializeElement(Element element)
	{
		GBadge badge = getPropValue();
		if(badge!=null)
			badge.writeToElement(element);
	}

	@Override
	public String toElementString(Object value)
	{
		return ((GBadge) value).text.getRawString();
	}
}
