package com.galvedor.prop;

import com.galvedor.text.PlainKString;

/**
 * A property holding the pattern used to format and parse the value of a virtual space field, e.g.
 * <code>"yyyy-MM-dd"</code> or <code>"#,##0.00"</code>.
 */
public class PatternProp extends PlainKStringProp
{
	protected PatternProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param pattern The pattern
	 */
	public PatternProp(Atom atom, PlainKString pattern)
	{
		super(atom, pattern);
	}
}
