package com.galvedor.prop.ui;

import com.galvedor.prop.ui.selection.IUISelectionComp;

/**
 * Listener notified when the selection of a selection component changed.
 */
@FunctionalInterface
public interface IUISelectionListener {

	/**
	 * Called when the selection of the component changed.
	 *
	 * @param component the component whose selection changed
	 */
	void onSelectionChanged(IUISelectionComp component);
}
