package com.galvedor.prop.ui.selection;

/**
 * The selection of a component showing one child at a time (e.g. a tab or swap container), whose
 * change of selected child may be animated on the client.
 */
public interface IUIAnimatedSingleIndexedSelection extends IUISelection {
}
