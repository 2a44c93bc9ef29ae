package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a {@link GSize}; string form <code>"cx,cy"</code>.
 */
public class SizeProp extends AbstractStringFormProp<GSize>
{
	private static final Class<?>[] valueClasses = { GSize.class, String.class };

	protected SizeProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param size The initial value
	 */
	public SizeProp(Atom atom, GSize size)
	{
		super(atom);
		setPropValueIncognito(size);
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		((GSize) nativeValue).append(sendTransaction);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(new GSize(readTransaction), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		return new GSize(string.trim());
	}
}
