package com.galvedor.prop.ui.device;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;

/**
 * A property holding the UI themes ({@link GThemes}) a panel or a folder of panels is designed for.
 */
public class ThemesProp extends GProp<GThemes>
{
	private static final Class<?>[] valueClasses = { GThemes.class, String.class };

	public ThemesProp()
	{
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
			return GThemes.from( (String) value);
		throw new IllegalArgumentException("invalid index: "+classIndex);
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		((GThemes) nativeValue).append(sendTransaction);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(GThemes.from(readTransaction), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		return GThemes.from(string.trim());
	}

	@Override
	public String toElementString(Object value)
	{
		return ((GThemes) value).dataToString();
	}
}
