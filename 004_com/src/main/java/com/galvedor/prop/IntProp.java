package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding an {@link Integer} value.
 */
public class IntProp extends AbstractStringFormProp<Integer>
{
	private static final Class<?>[] valueClasses = { Integer.class, Short.class, Byte.class, Long.class, String.class };

	protected IntProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public IntProp(Atom atom, int value)
	{
		super(atom);
		setPropValueIncognito(Integer.valueOf(value));
	}

	/**
	 * @return The value, 0 if not set
	 */
	public int getInt()
	{
		return getInt(0);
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
				return Integer.valueOf( ((Number) value).intValue());

			case 3:
				return Integer.valueOf(Math.toIntExact( ((Long) value).longValue()));

			default:
				return super.toNativeValue0(value, classIndex);
		}
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		sendTransaction.appendSigned( ((Integer) nativeValue).intValue());
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(Integer.valueOf(readTransaction.readSigned()), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		return Integer.valueOf(string.trim());
	}
}
