package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding an {@link Integer} value transferred as a fixed size 32-bit integer. The value may be
 * declared not nullable, see {@link #setPropNullable(boolean)}.
 */
public class Int32Prop extends AbstractStringFormProp<Integer>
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
	protected Object toNativeValue0(Object value, int classIndex)
	throws Exception
	{
		switch(classIndex)
		{
			case 1:
			case 2:
				return Integer.valueOf( ((Number) value).intValue());

			default:
				return super.toNativeValue0(value, classIndex);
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
