package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a {@link Character} value.
 */
public class CharProp extends AbstractStringFormProp<Character>
{
	private static final Class<?>[] valueClasses = { Character.class, String.class };

	protected CharProp()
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
		sendTransaction.appendChar( ((Character) nativeValue).charValue());
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(Character.valueOf(readTransaction.readChar()), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		if(string.length()!=1)
			throw new IllegalArgumentException("not a single character: \""+string+"\"");
		return Character.valueOf(string.charAt(0));
	}
}
