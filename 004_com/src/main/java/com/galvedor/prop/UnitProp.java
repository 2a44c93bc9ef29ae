package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a {@link GUnit}, e.g. the width of a component.
 */
public class UnitProp extends AbstractStringFormProp<GUnit>
{
	private static final Class<?>[] valueClasses = { GUnit.class, String.class };

	protected UnitProp()
	{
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

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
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
	throws Exception
	{
		return new GUnit(string);
	}
}
