package com.galvedor.api.ui;

import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;

import com.galvedor.prop.ui.selection.IUIBooleanSelection;
import com.galvedor.prop.ui.selection.IUIIndexedSelection;
import com.galvedor.prop.ui.selection.IUISelection;
import com.galvedor.prop.ui.selection.IUISingleIndexedSelection;

/**
 * Event passed to an {@link OnUISelection} method when the selection of a selection component changed.
 */
public class UISelectionEvent extends AbstractUIEvent {

	private final IUISelection selection;

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the selection component
	 * @param selection
	 *            the new selection
	 * @param trigger
	 *            the property whose change triggered the event
	 */
	public UISelectionEvent(UIComp source, IUISelection selection, GProp<?> trigger) {
		super(source, trigger);
		this.selection = selection;
	}

	/**
	 * @return the new selection of the source component
	 */
	public IUISelection getSelection() {
		return selection;
	}

	/**
	 * @return the first selected index for an indexed selection, otherwise <code>0</code> if selected (boolean
	 *         selection) and <code>-1</code> if not selected
	 */
	public int getFirstSelectedIndex() {
		if (selection instanceof IUISingleIndexedSelection single) {
			return single.getSelectedIndex();
		}
		if (selection instanceof IUIIndexedSelection indexed) {
			int[] indicies = indexed.getSelectedIndicies();
			return indicies.length > 0 ? indicies[0] : -1;
		}
		if (selection instanceof IUIBooleanSelection bool) {
			return bool.isSelected() ? 0 : -1;
		}
		return -1;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + getSource().getReferencePropName() + ",selection=" + selection + "]";
	}
}
