package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a {@link Boolean} value.
 */
public class BoolProp extends AbstractStringFormProp<Boolean>
{
	private static final Class<?>[] valueClasses = { Boolean.class, String.class };

	protected BoolProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public BoolProp(Atom atom, boolean value)
	{
		super(atom);
		setPropValueIncognito(Boolean.valueOf(value));
	}

	/**
	 * @return The value, <code>false</code> if not set
	 */
	public boolean getBool()
	{
		return getBool(false);
	}

	/**
	 * @param defaultValue The value to return if not set
	 * @return The value, or the default value if not set
	 */
	public boolean getBool(boolean defaultValue)
	{
		Boolean value = getPropValue();
		return (value!=null) ? value.booleanValue() : defaultValue;
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		sendTransaction.appendBoolean( ((Boolean) nativeValue).booleanValue());
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(Boolean.valueOf(readTransaction.readBoolean()), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		String value = string.trim();
		if("true".equalsIgnoreCase(value)||"1".equals(value))
			return Boolean.TRUE;
		if("false".equalsIgnoreCase(value)||"0".equals(value))
			return Boolean.FALSE;
		throw new IllegalArgumentException("not a boolean: "+string);
	}
}
