package com.galvedor.prop.ui;

import com.galvedor.prop.GUnit;

/**
 * Layout data giving the height of a component as a unit.
 */
public interface ILayoutUnitHeight {

	/**
	 * @return the height unit or <code>null</code> if none is set
	 */
	GUnit getHeightUnit();
}
