package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout data of a panel: the width and height of the panel, which can always be set.
 */
public class PanelData extends LayoutProp implements ILayoutUnitWidth, ILayoutUnitHeight {

	/** public no-arg constructor */
	public PanelData() {
	}

	public PanelData(Atom propName) {
		super(propName);
	}

	@Override
	public boolean canSetWidth() {
		return true;
	}

	@Override
	public boolean canSetHeight() {
		return true;
	}
}
