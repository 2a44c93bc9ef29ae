package com.galvedor.prop;

/**
 * A string property holding a password. Its value is never shown in logs and traces.
 */
public class PasswordProp extends StringProp
{
	protected PasswordProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param password The password
	 */
	public PasswordProp(Atom atom, String password)
	{
		super(atom, password);
	}

	@Override
	protected String paramValue(Object value)
	{
		return (value==null) ? "<null>" : "********";
	}
}
