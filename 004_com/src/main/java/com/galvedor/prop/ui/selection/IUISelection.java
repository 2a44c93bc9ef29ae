package com.galvedor.prop.ui.selection;

/**
 * The selection state of a selection component, e.g. {@link NoSelection}. Selections are compared with
 * {@link Object#equals(Object)} to find whether the selection changed.
 */
public interface IUISelection {
}
