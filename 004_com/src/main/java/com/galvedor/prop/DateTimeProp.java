package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.time.format.DateTimeParseException;

/**
 * A property holding a {@link GDateTime}: a date, a time, a date-time (with or without offset or zone) or a
 * time zone. String form: <code>"type,value"</code>, see {@link GDateTime#getString()}.
 */
public class DateTimeProp extends AbstractStringFormProp<GDateTime>
{
	private static final Class<?>[] valueClasses = { GDateTime.class, String.class };

	protected DateTimeProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public DateTimeProp(Atom atom, GDateTime value)
	{
		super(atom);
		setPropValueIncognito(value);
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		((GDateTime) nativeValue).write(sendTransaction);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		GDateTime value;
		try
		{
			value = new GDateTime(readTransaction);
		}
		catch(DateTimeParseException exception)
		{
			throw new PropException(this, "Invalid date/time received", exception);
		}
		return setPropValue(value, propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		return new GDateTime(string.trim());
	}

	@Override
	public String toElementString(Object value)
	{
		return ((GDateTime) value).getString();
	}
}
