package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.selection.IUISelection;
import com.galvedor.prop.ui.selection.IUITriStateSelectionComp;
import com.galvedor.prop.ui.selection.TriStateSelection;

/**
 * A check box component with three states held in the property {@link #CHECKED_ATOM}: <code>0</code> unchecked,
 * <code>1</code> checked, <code>2</code> third state. Only {@link UIComp}s implement it.
 */
public interface IUICheckComponent extends IUITriStateSelectionComp {

	/** The check state property */
	Atom CHECKED_ATOM = Atom.get("checked");

	/**
	 * @return the check state: <code>0</code> unchecked, <code>1</code> checked, <code>2</code> third state
	 */
	default int getCheckState() {
		int state = ((UIComp) this).getInt(CHECKED_ATOM, 0);
		return state >= 0 && state <= 2 ? state : 0;
	}

	@Override
	default boolean isSelected() {
		return getCheckState() == 1;
	}

	@Override
	default IUISelection getSelection() {
		return new TriStateSelection(this, getCheckState());
	}

	@Override
	default int getSelectionType() {
		return 1;
	}

	@Override
	default boolean isSelectionBooleanBased() {
		return false;
	}

	@Override
	default boolean isSelectionTriStateBased() {
		return true;
	}

	@Override
	default boolean isSelectionIndexBased() {
		return false;
	}

	@Override
	default boolean isSelectionCellBased() {
		return false;
	}
}
