package com.galvedor.prop.ui.selection;

/**
 * A table component whose cells (not only rows) can be selected; its selection is an {@link IUICellSelection}.
 */
public interface IUICellSelectionComp extends IUISelectionComp {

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
		return false;
	}

	@Override
	default boolean isSelectionCellBased() {
		return true;
	}
}
