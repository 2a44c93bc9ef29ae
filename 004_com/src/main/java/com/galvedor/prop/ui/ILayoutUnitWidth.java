package com.galvedor.prop.ui;

import com.galvedor.prop.GUnit;

/**
 * Layout data giving the width of a component as a unit.
 */
public interface ILayoutUnitWidth {

	/**
	 * @return the width unit or <code>null</code> if none is set
	 */
	GUnit getWidthUnit();
}
