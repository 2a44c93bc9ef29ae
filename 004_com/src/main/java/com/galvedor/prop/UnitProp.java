package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a {@link GUnit}, e.g. the width of a component.
 */
public class UnitProp extends GProp<GUnit>
{
	private static final Class<?>[] valueClasses = { GUnit.class, String.class };

	protected UnitProp()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public UnitProp(Atom atom)
	{
		super(atom);
	}

	/**
	 * @param atom The name of this property
	 * @param unit The initial value
	 */
	public UnitProp(Atom atom, GUnit unit)
	{
		super(atom);
		setPropValueIncognito(unit);
	}

	/**
	 * @return The unit, <code>null</code> if not set
	 */
	public GUnit getUnit()
	{
		return getPropValue();
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	protected Object getPropValue0(Object nativeValue, int classIndex)
	throws Exception
	{
		if(classIndex==1)
			return nativeValue.toString();
		throw new IllegalArgumentException("invalid index: "+classIndex);
	}

	@Override
	protected Object toNativeValue0(Object value, int classIndex)
	throws Exception
	{
		if(classIndex==1)
			return new GUnit( (String) value);
		throw new IllegalArgumentException("invalid index: "+classIndex);
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		((GUnit) nativeValue).append(sendTransaction);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(new GUnit(readTransaction), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		try
		{
			return new GUnit(string);
		}
		catch(GUnitException exception)
		{
			throw new IllegalArgumentException(exception.getMessage(), exception);
		}
	}
}
