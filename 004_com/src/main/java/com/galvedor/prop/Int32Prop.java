package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding an {@link Integer} value transferred as a fixed size 32-bit integer. The value may be
 * declared not nullable, see {@link #setPropNullable(boolean)}.
 */
public class Int32Prop extends GProp<Integer>
{
	private static final Class<?>[] valueClasses = { Integer.class, Short.class, Byte.class, String.class };

	private boolean notNullable;

	protected Int32Prop()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public Int32Prop(Atom atom)
	{
		super(atom);
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public Int32Prop(Atom atom, int value)
	{
		super(atom);
		setPropValueIncognito(Integer.valueOf(value));
	}

	/**
	 * @param defaultValue The value to return if not set
	 * @return The value, or the default value if not set
	 */
	public int getInt(int defaultValue)
	{
		Integer value = getPropValue();
		return (value!=null) ? value.intValue() : defaultValue;
	}

	/**
	 * @return If the value may be set to <code>null</code> (the default)
	 */
	public boolean isPropNullable()
	{
		return !notNullable;
	}

	/**
	 * @param nullable False to refuse <code>null</code> values
	 */
	public void setPropNullable(boolean nullable)
	{
		notNullable = !nullable;
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	public void validatePropValue(Object newValue)
	throws PropException
	{
		super.validatePropValue(newValue);
		if(newValue==null&&notNullable)
			throw new PropValidateException(this, "null value not allowed");
	}

	@Override
	protected Object getPropValue0(Object nativeValue, int classIndex)
	throws Exception
	{
		int value = ((Integer) nativeValue).intValue();
		switch(classIndex)
		{
			case 1:
				if(value<Short.MIN_VALUE||value>Short.MAX_VALUE)
					throw new ArithmeticException("value out of short range: "+value);
				return Short.valueOf( (short) value);

			case 2:
				if(value<Byte.MIN_VALUE||value>Byte.MAX_VALUE)
					throw new ArithmeticException("value out of byte range: "+value);
				return Byte.valueOf( (byte) value);

			case 3:
				return Integer.toString(value);

			default:
				throw new IllegalArgumentException("invalid index: "+classIndex);
		}
	}

	@Override
	protected Object toNativeValue0(Object value, int classIndex)
	throws Exception
	{
		switch(classIndex)
		{
			case 1:
			case 2:
				return Integer.valueOf( ((Number) value).intValue());

			case 3:
				return Integer.valueOf( ((String) value).trim());

			default:
				throw new IllegalArgumentException("invalid index: "+classIndex);
		}
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		sendTransaction.appendLong( ((Integer) nativeValue).intValue());
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(Integer.valueOf(readTransaction.readLong()), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	throws Exception
	{
		return Integer.valueOf(string.trim());
	}
}
