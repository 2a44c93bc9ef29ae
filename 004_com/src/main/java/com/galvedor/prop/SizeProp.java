package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a {@link GSize}; string form <code>"cx,cy"</code>.
 */
public class SizeProp extends GProp<GSize>
{
	private static final Class<?>[] valueClasses = { GSize.class, String.class };

	protected SizeProp()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public SizeProp(Atom atom)
	{
		super(atom);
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

	/**
	 * @return The size, <code>null</code> if not set
	 */
	public GSize getSize()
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
			return new GSize( (String) value);
		throw new IllegalArgumentException("invalid index: "+classIndex);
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
