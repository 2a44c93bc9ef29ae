package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.Base64;

/**
 * A property holding a byte array; stored as Base64 text in XML.
 */
public class ByteArrayProp extends GProp<byte[]>
{
	private static final Class<?>[] valueClasses = { byte[].class };

	public ByteArrayProp()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public ByteArrayProp(Atom atom)
	{
		super(atom);
	}

	/**
	 * @param atom The name of this property
	 * @param value The initial value
	 */
	public ByteArrayProp(Atom atom, byte[] value)
	{
		super(atom);
		setPropValueIncognito(value);
	}

	/**
	 * @return The byte array, <code>null</code> if not set
	 */
	public byte[] getByteArray()
	{
		return getPropValue();
	}

	/**
	 * Sets the byte array; a failure is logged.
	 *
	 * @param newValue The new byte array
	 * @return If the value was modified
	 */
	public boolean setPropValue(byte[] newValue)
	{
		try
		{
			return super.setPropValue(newValue);
		}
		catch(PropException exception)
		{
			ILog.SEVERE(getClass(), "Failed setting byte array of "+this, exception);
			return false;
		}
	}

	@Override
	public ByteArrayProp clone()
	{
		try
		{
			ByteArrayProp clone = (ByteArrayProp) super.clone();
			byte[] value = getPropValue();
			if(value!=null)
				clone.setPropValueIncognito(value.clone());
			return clone;
		}
		catch(CloneNotSupportedException exception)
		{
			throw new InternalError("Shouldn't be", exception);
		}
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		byte[] value = (byte[]) nativeValue;
		sendTransaction.appendUnsigned(value.length);
		sendTransaction.append(value);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		int length = readTransaction.readUnsigned();
		return setPropValue(readTransaction.readBytes(length), propMgr);
	}

	@Override
	public Object fromElementString(String string)
	{
		return Base64.getMimeDecoder().decode(string.trim());
	}

	@Override
	public String toElementString(Object value)
	{
		return Base64.getEncoder().encodeToString( (byte[]) value);
	}

	@Override
	protected String paramValue(Object value)
	{
		return (value==null) ? "<null>" : "byte["+((byte[]) value).length+"]";
	}
}
