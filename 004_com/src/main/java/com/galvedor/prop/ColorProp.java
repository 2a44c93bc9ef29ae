package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a {@link GColor}; string form: a decimal ARGB value, a hexadecimal ARGB value prefixed by
 * <code>0x</code> or <code>inherit</code> (see {@link GColor#createGColor(String)}).
 */
public class ColorProp extends GProp<GColor>
{
	private static final Class<?>[] valueClasses = { GColor.class, String.class };

	protected ColorProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param color The initial value
	 */
	public ColorProp(Atom atom, GColor color)
	{
		super(atom);
		setPropValueIncognito(color);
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
			return GColor.parseGColor( (String) value);
		throw new IllegalArgumentException("invalid index: "+classIndex);
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		((GColor) nativeValue).appendColor(sendTransaction);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(GColor.from(readTransaction), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		return GColor.createGColor(string.trim());
	}

	@Override
	public String toElementString(Object value)
	{
		return ((GColor) value).getString();
	}
}
