package com.galvedor.prop;

/**
 * A property container holding the style properties of a component (e.g. its background color), or a named
 * style referenced by {@link StylesReferences}.
 */
public class Styles extends PropCnr
{
	/** No styles. */
	public static final Styles[] EMPTY = new Styles[0];

	/** The name of the background color property. */
	public static final String BACKGROUND_COLOR = "backgroundColor";

	protected Styles()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public Styles(Atom atom)
	{
		super(atom);
	}

	/**
	 * Sets the background color.
	 *
	 * @param color The color, <code>null</code> to remove it
	 * @return If the background color was modified
	 */
	public boolean setBackgroundColor(GColor color)
	{
		ColorProp prop = getProp(BACKGROUND_COLOR, ColorProp.class);
		if(color==null)
			return (prop!=null) && removeProp2(prop);
		if(prop==null)
			return setProp2(new ColorProp(Atom.get(BACKGROUND_COLOR), color));
		try
		{
			return prop.setPropValue(color);
		}
		catch(PropException exception)
		{
			severe("Failed setting background color "+color, exception);
			return false;
		}
	}
}
