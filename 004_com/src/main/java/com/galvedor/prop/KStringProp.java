package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.RefreshEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringHolder;
import com.galvedor.text.PlainKString;

import org.w3c.dom.Element;

/**
 * A property holding a {@link KString}: a PLAIN or HTML text whose tags (text table, image and virtual space
 * references) are resolved relative to this property. A string set as value is parsed as HTML.
 * <p>
 * The client receives the text resolved for its session: a flag telling if it is HTML, then the HTML or
 * PLAIN string.
 */
public class KStringProp extends GProp<KString>
{
	private static final Class<?>[] valueClasses = { KString.class, String.class };

	private KStringHolder holder;

	protected KStringProp()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public KStringProp(Atom atom)
	{
		super(atom);
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public KStringProp(Atom atom, KString value)
	{
		super(atom);
		setPropValueIncognito(value);
	}

	/**
	 * @return The KString, <code>null</code> if not set
	 */
	public KString getKString()
	{
		return getPropValue();
	}

	/**
	 * Gets the text as PLAIN string, its tags resolved for the current application session (if any).
	 *
	 * @return The PLAIN string, <code>null</code> if not set
	 */
	public String getString()
	{
		KString kstring = getPropValue();
		return (kstring!=null) ? kstring.getPLAINString(getKStringInfoProvider()) : null;
	}

	/**
	 * Sets a PLAIN string without tag processing as value.
	 *
	 * @param string The PLAIN string, <code>null</code> for none
	 * @return If the value was modified
	 * @throws PropException If the value cannot be set
	 */
	public boolean setPLAINString(String string)
	throws PropException
	{
		return setPropValue( (string!=null) ? KString.newPlainKString(string) : null);
	}

	/**
	 * @return The provider of the current application session, or the one without session context
	 */
	protected static IKStringInfoProvider getKStringInfoProvider()
	{
		IAppSessionGyro session = IAppSessionGyro.getSessionInstance();
		IKStringInfoProvider provider = (session!=null) ? session.getAppKStringInfoProvider() : null;
		return (provider!=null) ? provider : IKStringInfoProvider.getKStringInfoProviderInstance();
	}

	/**
	 * @return The holder linking the KString tags to this property
	 */
	protected final synchronized KStringHolder getKStringHolder()
	{
		if(holder==null)
			holder = new KStringHolder(this);
		return holder;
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
		if(classIndex==1)
			return createKString( (String) value);
		throw new IllegalArgumentException("invalid index: "+classIndex);
	}

	/**
	 * Creates the KString of a string set as value.
	 *
	 * @param string The string
	 * @return The KString
	 * @throws KStringException If the string cannot be parsed
	 */
	protected KString createKString(String string)
	throws KStringException
	{
		return new KString(KString.Type.HTML, string);
	}

	@Override
	public synchronized KStringProp clone()
	throws CloneNotSupportedException
	{
		KStringProp clone = (KStringProp) super.clone();
		clone.holder = null;
		KString value = getPropValue();
		if(value!=null)
			clone.setPropValueIncognito(value.clone());
		return clone;
	}

	@Override
	protected void onPropValueSet(Object oldValue)
	{
		super.onPropValueSet(oldValue);
		KString value = getPropValue();
		if(value!=null&&value.hasReferenceTags()&&getParent()!=null)
			getKStringHolder().resolve(value, false, null);
	}

	@Override
	protected void onReferenceEvent(ResolveReferencesEvent event)
	{
		super.onReferenceEvent(event);
		KString value = getPropValue();
		if(value!=null&&value.hasReferenceTags())
			getKStringHolder().resolve(value, event.doReCheck(), event);
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		super.onEventSelf(event);
		if(event instanceof RefreshEvent)
		{
			// e.g. the session language changed: resend the text if it depends on it
			KString value = getPropValue();
			if(value!=null&&value.isRefreshRequired( (RefreshEvent) event))
				setChanged();
		}
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		KString value = (KString) nativeValue;
		IKStringInfoProvider provider = (propMgr!=null) ? propMgr.getProvider() : null;
		if(provider==null)
			provider = IKStringInfoProvider.getKStringInfoProviderInstance();
		boolean isHTML = value.isHTML();
		sendTransaction.appendBoolean(isHTML);
		sendTransaction.appendString(isHTML ? value.getHTMLString(provider) : value.getPLAINString(provider));
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		boolean isHTML = readTransaction.readBoolean();
		String string = readTransaction.readString();
		try
		{
			KString value = isHTML ? new KString(KString.Type.HTML, string, false) : new PlainKString(string, false);
			return setPropValue(value, propMgr);
		}
		catch(KStringException exception)
		{
			throw new PropException(this, "Invalid KString received: "+string, exception);
		}
	}

	@Override
	public void initializeProp(Element element)
	throws PropException
	{
		try
		{
			setPropValue(KString.createKString(element));
		}
		catch(KStringException exception)
		{
			throw new PropException(this, "Invalid KString in XML element", exception);
		}
	}

	@Override
	public void initializeElement(Element element)
	{
		KString value = getPropValue();
		if(value!=null)
			value.toElement(element);
	}

	@Override
	public Object fromElementString(String string)
	{
		try
		{
			return createKString(string);
		}
		catch(KStringException exception)
		{
			throw new IllegalArgumentException("Invalid KString: "+string, exception);
		}
	}

	@Override
	public String toElementString(Object value)
	{
		KString kstring = (KString) value;
		String source = kstring.getSource();
		return (source!=null) ? source : kstring.getRawString();
	}
}
