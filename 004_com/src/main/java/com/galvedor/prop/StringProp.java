package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a {@link String} value.
 */
public class StringProp extends GProp<String>
{
	private static final Class<?>[] valueClasses = { String.class, StringBuilder.class, StringBuffer.class };

	protected StringProp()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public StringProp(Atom atom)
	{
		super(atom);
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public StringProp(Atom atom, String value)
	{
		super(atom);
		setPropValueIncognito(value);
	}

	/**
	 * @return The string value, <code>null</code> if not set
	 */
	public String getString()
	{
		return getPropValue();
	}

	/**
	 * @param defaultValue The value to return if not set
	 * @return The string value, or the default value if not set
	 */
	public String getString(String defaultValue)
	{
		String value = getPropValue();
		return (value!=null) ? value : defaultValue;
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
		switch(classIndex)
		{
			case 1:
			case 2:
				return value.toString();

			default:
				throw new IllegalArgumentException("invalid index: "+classIndex);
		}
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		// A null value, e.g. a device parameter the client does not hold, is sent as such
		sendTransaction.appendBoolean(nativeValue != null);
		if (nativeValue != null)
			sendTransaction.appendString((String) nativeValue);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(readTransaction.readBoolean() ? readTransaction.readString() : null, propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		return string;
	}

	@Override
	public String toElementString(Object value)
	{
		return (String) value;
	}
}
