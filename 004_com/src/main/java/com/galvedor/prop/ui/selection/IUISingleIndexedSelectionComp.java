package com.galvedor.prop.ui.selection;

/**
 * A component of which one child at most is selected (e.g. a tab container); its selection is an
 * {@link IUISingleIndexedSelection}.
 */
public interface IUISingleIndexedSelectionComp extends IUIIndexedSelectionComp {

	/**
	 * @return the selected index, <code>-1</code> if none
	 */
	int getSelectedIndex();

	@Override
	default int[] getSelectedIndicies() {
		int index = getSelectedIndex();
		return index >= 0 ? new int[] {index} : IUIIndexedSelection.EMPTY;
	}

	@Override
	default int getFirstSelectedIndex() {
		return getSelectedIndex();
	}

	@Override
	default IUISelection getSelection() {
		return new SingleIndexSelection(this, getSelectedIndex());
	}
}
