package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a {@link Long} value.
 */
public class LongProp extends AbstractStringFormProp<Long>
{
	private static final Class<?>[] valueClasses = { Long.class, Integer.class, String.class };

	protected LongProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public LongProp(Atom atom, long value)
	{
		super(atom);
		setPropValueIncognito(Long.valueOf(value));
	}

	/**
	 * @return The value, 0 if not set
	 */
	public long getLong()
	{
		return getLong(0L);
	}

	/**
	 * @param defaultValue The value to return if not set
	 * @return The value, or the default value if not set
	 */
	public long getLong(long defaultValue)
	{
		Long value = getPropValue();
		return (value!=null) ? value.longValue() : defaultValue;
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
			return Long.valueOf( ((Integer) value).longValue());
		return super.toNativeValue0(value, classIndex);
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		sendTransaction.appendLong64( ((Long) nativeValue).longValue());
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(Long.valueOf(readTransaction.readLong64()), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		return Long.valueOf(string.trim());
	}
}
