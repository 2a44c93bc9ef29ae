package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.selection.BooleanSelection;
import com.galvedor.prop.ui.selection.IUIBooleanSelectionComp;
import com.galvedor.prop.ui.selection.IUISelection;

/**
 * A two state check component (e.g. a switch), checked or not as held by the boolean property
 * {@link #CHECKED_ATOM}. Only {@link UIComp}s implement it.
 */
public interface IUICheck2Component extends IUIBooleanSelectionComp {

	/** The checked state property */
	Atom CHECKED_ATOM = Atom.get("checked");

	@Override
	default boolean isSelected() {
		return ((UIComp) this).getBool(CHECKED_ATOM);
	}

	@Override
	default boolean isUnselected() {
		return !isSelected();
	}

	@Override
	default boolean isON() {
		return isSelected();
	}

	@Override
	default boolean isOFF() {
		return !isSelected();
	}

	@Override
	default boolean setSelection(boolean selected) {
		return ((UIComp) this).setBool(CHECKED_ATOM, selected);
	}

	@Override
	default IUISelection getSelection() {
		return new BooleanSelection(this, isSelected());
	}

	@Override
	default int getSelectionType() {
		return 1;
	}

	@Override
	default boolean isSelectionBooleanBased() {
		return true;
	}

	@Override
	default boolean isSelectionTriStateBased() {
		return false;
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
