package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a {@link GGradient}; string form as {@link GGradient#parse(String)}.
 */
public class GradientProp extends AbstractStringFormProp<GGradient>
{
	private static final Class<?>[] valueClasses = { GGradient.class, String.class };

	protected GradientProp()
	{
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		((GGradient) nativeValue).append(sendTransaction);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(new GGradient(readTransaction), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	throws Exception
	{
		return GGradient.parse(string);
	}

	@Override
	public String toElementString(Object value)
	{
		return ((GGradient) value).getString();
	}
}
