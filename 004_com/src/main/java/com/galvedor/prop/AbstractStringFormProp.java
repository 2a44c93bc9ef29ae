package com.galvedor.prop;

/**
 * A property whose value may also be set as a {@link String} in its XML string form: a value of the value class
 * {@link String} is converted by {@link #fromElementString(String)}.
 *
 * @param <T> The class of the native value
 */
public abstract class AbstractStringFormProp<T> extends GProp<T>
{
	protected AbstractStringFormProp()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	protected AbstractStringFormProp(Atom atom)
	{
		super(atom);
	}

	@Override
	protected Object toNativeValue0(Object value, int classIndex)
	throws Exception
	{
		if(getValueClasses()[classIndex]==String.class)
			return fromElementString( (String) value);
		return super.toNativeValue0(value, classIndex);
	}
}
