package com.galvedor.prop.ui;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.RefreshEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.text.KString;

import org.w3c.dom.Element;

/**
 * A property holding a {@link KTooltip}: the tooltip or the (error) message of a component. A string or a
 * {@link KString} set as value replaces the text, keeping the other tooltip settings.
 */
public class TooltipProp extends GProp<KTooltip>
{
	private static final Class<?>[] valueClasses = { KTooltip.class, String.class, KString.class };

	public TooltipProp()
	{
	}

	/**
	 * @param atom The name of this property
	 * @param tooltip The initial value
	 */
	public TooltipProp(Atom atom, KTooltip tooltip)
	{
		super(atom);
		setPropValueIncognito(tooltip);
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
		KString text;
		switch(classIndex)
		{
			case 1:
				text = KString.newPlainKString( (String) value);
				break;

			case 2:
				text = (KString) value;
				break;

			default:
				throw new IllegalArgumentException("invalid index: "+classIndex);
		}
		KTooltip tooltip = getPropValue();
		return (tooltip!=null) ? new KTooltip(text, tooltip) : new KTooltip(text);
	}

	@Override
	protected Object equalValues(GProp<?> prop, KTooltip v1, KTooltip v2, int listenerCount)
	{
		if(v1==null)
			return (v2==null) ? null : prop;
		return v1.equalsOmitReferenceRefreshCheck(v2) ? null : prop;
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		super.onEventSelf(event);
		if(event instanceof RefreshEvent)
		{
			// e.g. the session language changed: resend the tooltip if its text depends on it
			KTooltip tooltip = getPropValue();
			if(tooltip!=null&&tooltip.getText().isRefreshRequired( (RefreshEvent) event))
				setChanged();
		}
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		((KTooltip) nativeValue).serialize(propMgr, sendTransaction);
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		return setPropValue(new KTooltip(readTransaction), propMgr);
	}

	@Override
	public void initializeProp(Element element)
	throws PropException
	{
		setPropValue(new KTooltip(element));
	}

	@Override
	public void initializeElement(Element element)
	{
		KTooltip tooltip = getPropValue();
		if(tooltip!=null)
			tooltip.saveToElement(element);
	}

	@Override
	public String toElementString(Object value)
	{
		return ((KTooltip) value).getText().getRawString();
	}
}
