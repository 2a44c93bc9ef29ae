package com.galvedor.prop.ui.selection;

/**
 * A selection of at most one child index, e.g. {@link SingleIndexSelection}.
 */
public interface IUISingleIndexedSelection extends IUIIndexedSelection {

	/**
	 * @return the selected index, <code>-1</code> if none
	 */
	int getSelectedIndex();
}
