package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import org.w3c.dom.Element;

/**
 * A multi-property of four {@link Integer}s and a default, e.g. the four coordinates of a rectangle.
 */
public class Int4Prop extends MultiProp<Integer>
{
	protected Int4Prop()
	{
		setup(4, Integer.class);
	}

	@Override
	protected void appendPropValueItem(SendTransaction sendTransaction, Integer value)
	{
		sendTransaction.appendSigned(value.intValue());
	}

	@Override
	public Integer createValue(ReadTransaction readTransaction)
	{
		return Integer.valueOf(readTransaction.readSigned());
	}

	@Override
	protected void initializeValueElement(Integer value, Element itemElement)
	{
		itemElement.setAttribute("value", value.toString());
	}

	@Override
	protected Integer createValue(Element element)
	throws Exception
	{
		return Integer.valueOf(element.getAttribute("value").trim());
	}
}
