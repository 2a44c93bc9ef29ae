package com.galvedor.prop.ui.mlist;

/**
 * Listener notified when a radio button list item is selected or deselected.
 */
@FunctionalInterface
public interface IMLRadioButtonStateListener {

	/**
	 * Called when the selection state changed.
	 *
	 * @param item    the radio button item
	 * @param checked <code>true</code> if selected
	 */
	void onSelectionStateChanged(MLRadioButton item, boolean checked);
}
