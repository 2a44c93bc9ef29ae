package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The template of the items of a list group ({@link MLGroup}): the properties a new item property gets (see
 * {@link MLItem#fillProps}), and the VS table column references mapping the item values to the columns of the VS
 * table of the group.
 */
public class MLDefaultItemProp extends PropCnr {

	/** public no-arg constructor */
	public MLDefaultItemProp() {
	}

	public MLDefaultItemProp(Atom propName) {
		super(propName);
	}

	@Override
	public MLDefaultItemProp clone() throws CloneNotSupportedException {
		return (MLDefaultItemProp) super.clone();
	}

}
