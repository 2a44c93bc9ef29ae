package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import org.w3c.dom.Element;

/**
 * A multi-property of four {@link GUnit}s and a default, e.g. margins or paddings: index 0 = left, 1 = top,
 * 2 = right and 3 = bottom.
 */
public class Unit4Prop extends MultiProp<GUnit>
{
	protected Unit4Prop()
	{
		setup(4, GUnit.class);
	}

	@Override
	protected void appendPropValueItem(SendTransaction sendTransaction, GUnit value)
	{
		value.append(sendTransaction);
	}

	@Override
	public GUnit createValue(ReadTransaction readTransaction)
	{
		return new GUnit(readTransaction);
	}

	@Override
	protected void initializeValueElement(GUnit value, Element itemElement)
	{
		itemElement.setAttribute("value", value.toString());
	}

	@Override
	protected GUnit createValue(Element element)
	throws Exception
	{
		return new GUnit(element.getAttribute("value"));
	}
}
