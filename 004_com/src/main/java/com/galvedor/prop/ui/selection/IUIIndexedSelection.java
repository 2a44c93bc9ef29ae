package com.galvedor.prop.ui.selection;

/**
 * A selection of child indices, e.g. {@link MultipleIndiciesSelection}.
 */
public interface IUIIndexedSelection extends IUISelection {

	/** No selected index */
	int[] EMPTY = new int[0];

	/**
	 * @return the component of the selection
	 */
	IUISelectionComp getSource();

	/**
	 * @return the selected indices in ascending order, empty if none
	 */
	int[] getSelectedIndicies();
}
