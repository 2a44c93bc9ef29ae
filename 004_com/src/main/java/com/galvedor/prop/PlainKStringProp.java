package com.galvedor.prop;

import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.PlainKString;

/**
 * A property holding a {@link PlainKString}, i.e. a KString without HTML. A string set as value is taken as
 * PLAIN text without tag processing; a PLAIN {@link KString} is converted to a PlainKString.
 */
public class PlainKStringProp extends KStringProp
{
	private static final Class<?>[] valueClasses = { PlainKString.class, KString.class, String.class };

	protected PlainKStringProp()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public PlainKStringProp(Atom atom)
	{
		super(atom);
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public PlainKStringProp(Atom atom, PlainKString value)
	{
		super(atom, value);
	}

	/**
	 * @return The PlainKString, <code>null</code> if not set
	 */
	public PlainKString getPlainKString()
	{
		return (PlainKString) getPropValue();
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
				return ((KString) value).toPlainKString();

			case 2:
				return createKString( (String) value);

			default:
				throw new IllegalArgumentException("invalid index: "+classIndex);
		}
	}

	@Override
	protected KString createKString(String string)
	throws KStringException
	{
		return KString.newPlainKString(string);
	}
}
