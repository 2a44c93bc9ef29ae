package com.galvedor.prop.ui.selection;

/**
 * The selection of cells of a table component (as opposed to the selection of rows), e.g.
 * {@link CellSelection}.
 */
public interface IUICellSelection extends IUISelection {
}
