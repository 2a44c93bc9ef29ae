package com.galvedor.prop.ui.selection;

/**
 * A component whose children are selected by index; its selection is an {@link IUIIndexedSelection}.
 */
public interface IUIIndexedSelectionComp extends IUISelectionComp {

	/**
	 * @return the selected indices in ascending order, empty if none
	 */
	int[] getSelectedIndicies();

	/**
	 * @return the first selected index, <code>-1</code> if none
	 */
	default int getFirstSelectedIndex() {
		int[] selected = getSelectedIndicies();
		return selected != null && selected.length > 0 ? selected[0] : -1;
	}

	/**
	 * Selects the child of the given index (in single selection, the previous one is deselected).
	 *
	 * @return <code>null</code> on success, otherwise the reason of the failure
	 */
	String setSelection(int index);

	/**
	 * Deselects all children.
	 *
	 * @return <code>null</code> on success, otherwise the reason of the failure
	 */
	String clearSelection();

	@Override
	default boolean isSelected() {
		return getFirstSelectedIndex() >= 0;
	}

	@Override
	default boolean isSelectionBooleanBased() {
		return false;
	}

	@Override
	default boolean isSelectionTriStateBased() {
		return false;
	}

	@Override
	default boolean isSelectionIndexBased() {
		return true;
	}

	@Override
	default boolean isSelectionCellBased() {
		return false;
	}
}
