package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.event.RefreshEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringHolder;
import com.galvedor.text.PlainKString;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * A property holding a typed {@link Value}, e.g. the raw value of a virtual space field.
 * <p>
 * Transfer: the ordinal of the value type, a null flag, then for a KString value a HTML flag and the text
 * resolved for the session, for the other types the value's forced string form.
 * <p>
 * A KString value references the targets of its tags (text tables, images), resolved relative to this property.
 */
public class ValueProp extends GProp<Value>
	implements IReferencingGProp
{
	private static final Class<?>[] valueClasses = { Value.class };

	protected ValueProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public ValueProp(Atom atom, Value value)
	{
		super(atom);
		setPropValueIncognito(value);
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	/**
	 * @return The KString of the value, <code>null</code> if the value is not a KString
	 */
	private KString getKString()
	{
		Value value = getPropValue();
		return (value!=null&&value.value instanceof KString) ? (KString) value.value : null;
	}

	@Override
	public IPropReference.IRefType getReferenceType()
	{
		return IPropReference.RefType.TextTable;
	}

	@Override
	public boolean isReferencingMultipleTargets()
	{
		return true;
	}

	@Override
	public Set<IGProp<?>> getDirectReferencedTargetSet()
	{
		KString kstring = getKString();
		return (kstring!=null) ? kstring.getDirectReferencedTargetSet(this) : null;
	}

	@Override
	protected void onPropValueSet(Object oldValue)
	{
		super.onPropValueSet(oldValue);
		KString kstring = getKString();
		if(kstring!=null&&kstring.hasReferenceTags()&&getParent()!=null)
			new KStringHolder(this).resolve(kstring, false, null);
	}

	@Override
	protected void onReferenceEvent(ResolveReferencesEvent event)
	{
		super.onReferenceEvent(event);
		KString kstring = getKString();
		if(kstring!=null&&kstring.hasReferenceTags())
			new KStringHolder(this).resolve(kstring, event.doReCheck(), event);
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		super.onEventSelf(event);
		if(event instanceof RefreshEvent refreshEvent)
		{
			// e.g. the session language changed: resend a KString value if it depends on it
			KString kstring = getKString();
			if(kstring!=null&&kstring.isRefreshRequired(refreshEvent))
				setChanged();
		}
	}

	@Override
	public ValueProp clone()
	throws CloneNotSupportedException
	{
		ValueProp clone = (ValueProp) super.clone();
		Value value = getPropValue();
		if(value!=null)
			clone.setPropValueIncognito(value.clone());
		return clone;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		Value value = (Value) nativeValue;
		sendTransaction.appendUnsigned(value.type.ordinal());
		sendTransaction.appendBoolean(value.isNull());
		if(value.isNull())
			return;

		if(value.value instanceof KString)
		{
			KString kstring = (KString) value.value;
			IKStringInfoProvider provider = (propMgr!=null) ? propMgr.getProvider() : null;
			if(provider==null)
				provider = IKStringInfoProvider.getKStringInfoProviderInstance();
			boolean isHTML = kstring.isHTML();
			sendTransaction.appendBoolean(isHTML);
			sendTransaction.appendString(isHTML ? kstring.getHTMLString(provider) : kstring.getPLAINString(provider));
		}
		else
			sendTransaction.appendString(value.type.valueObject.toStringForced(value.value));
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		Value.Type type = Value.Type.values()[readTransaction.readUnsigned()];
		Value value;
		if(readTransaction.readBoolean())
			value = type.nullValue;
		else if(type==Value.Type.KString)
		{
			boolean isHTML = readTransaction.readBoolean();
			String string = readTransaction.readString();
			try
			{
				value = new Value(isHTML ? new KString(KString.Type.HTML, string, false) : new PlainKString(string, false));
			}
			catch(KStringException exception)
			{
				throw new PropException(this, "Invalid KString value received: "+string, exception);
			}
		}
		else
		{
			String string = readTransaction.readString();
			value = Value.ofType(type.valueObject.load(string, null), type, null);
			if(value==null)
				throw new PropException(this, "Invalid "+type+" value received: "+string);
		}
		return setPropValue(value, propMgr);
	}

	@Override
	public void initializeProp(Element element)
	throws PropException
	{
		try
		{
			setPropValue(new Value(element));
		}
		catch(PropException exception)
		{
			throw exception;
		}
		catch(Exception exception)
		{
			throw new PropException(this, "Invalid value in XML element", exception);
		}
	}

	@Override
	public void initializeElement(Element element)
	{
		Value value = getPropValue();
		if(value!=null)
		{
			try
			{
				value.initialize(element);
			}
			catch(Exception exception)
			{
				severe("Failed saving value "+value, exception);
			}
		}
	}

	@Override
	public String toElementString(Object value)
	{
		return ((Value) value).toStringWithType();
	}
}
