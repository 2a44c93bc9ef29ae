package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a number as a {@link Double} value.
 */
public class NumberProp extends AbstractStringFormProp<Double>
{
	private static final Class<?>[] valueClasses = { Double.class, Float.class, Integer.class, Long.class, String.class };

	protected NumberProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public NumberProp(Atom atom, double value)
	{
		super(atom);
		setPropValueIncognito(Double.valueOf(value));
	}

	/**
	 * @param defaultValue The value to return if not set
	 * @return The value, or the default value if not set
	 */
	public double getDouble(double defaultValue)
	{
		Double value = getPropValue();
		return (value!=null) ? value.doubleValue() : defaultValue;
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
			case 3:
				return Double.valueOf( ((Number) value).doubleValue());

			default:
				return super.toNativeValue0(value, classIndex);
		}
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		sendTransaction.appendNumber( ((Double) nativeValue).doubleValue());
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(Double.valueOf(readTransaction.readNumber()), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		return Double.valueOf(string.trim());
	}
}
