package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.UnitProp;

/**
 * The layout data of a UI component (the child {@link Atom#LAYOUT} of the component), interpreted by the layout
 * manager of its container. The subclasses hold the data of a specific layout manager; this class holds the
 * width (<code>cx</code>) and height (<code>cy</code>) units.
 */
public class LayoutProp extends PropCnr
{
	/** The name of the width unit property. */
	public static final String WIDTH = "cx";

	/** The name of the height unit property. */
	public static final String HEIGHT = "cy";

	public LayoutProp()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public LayoutProp(Atom atom)
	{
		super(atom);
	}

	/**
	 * @param atom The name of this property
	 * @param props The initial child properties
	 * @throws PropException If a child cannot be added
	 */
	public LayoutProp(Atom atom, GProp<?>[] props)
	throws PropException
	{
		super(atom, props);
	}

	/**
	 * @return If the width of the component can be set in this layout data
	 */
	public boolean canSetWidth()
	{
		return true;
	}

	/**
	 * @return If the height of the component can be set in this layout data
	 */
	public boolean canSetHeight()
	{
		return true;
	}

	/**
	 * @return The width unit, <code>null</code> if none is set
	 */
	public GUnit getWidthUnit()
	{
		return getPropValue(WIDTH, GUnit.class);
	}

	/**
	 * @return The height unit, <code>null</code> if none is set
	 */
	public GUnit getHeightUnit()
	{
		return getPropValue(HEIGHT, GUnit.class);
	}

	/**
	 * Sets the width and height units, those that can be set (see {@link #canSetWidth()} and
	 * {@link #canSetHeight()}).
	 *
	 * @param width The width, <code>null</code> to leave it unchanged
	 * @param height The height, <code>null</code> to leave it unchanged
	 * @param operation The complex operation to make the changes in, <code>null</code> to make them directly
	 * @return If a unit was modified
	 */
	public boolean setSize(GUnit width, GUnit height, IComplexOperation operation)
	{
		boolean changed = false;
		if(width!=null&&canSetWidth())
			changed |= setUnit(WIDTH, width, operation);
		if(height!=null&&canSetHeight())
			changed |= setUnit(HEIGHT, height, operation);
		return changed;
	}

	private boolean setUnit(String name, GUnit unit, IComplexOperation operation)
	{
		UnitProp prop = getProp(name, UnitProp.class);
		if(prop!=null&&unit.equals(prop.getPropValue()))
			return false;
		try
		{
			if(prop!=null)
				IComplexOperation.setPropValue(operation, prop, unit);
			else
				IComplexOperation.addProp(operation, this, new UnitProp(Atom.get(name), unit));
			return true;
		}
		catch(PropException exception)
		{
			severe("Failed setting "+name+" = "+unit, exception);
			return false;
		}
	}
}
