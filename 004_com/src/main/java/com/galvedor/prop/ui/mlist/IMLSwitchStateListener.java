package com.galvedor.prop.ui.mlist;

/**
 * Listener notified when a switch list item is switched on or off.
 */
@FunctionalInterface
public interface IMLSwitchStateListener {

	/**
	 * Called when the switch state changed.
	 *
	 * @param item the switch item
	 * @param on   <code>true</code> if switched on
	 */
	void onSwitchStateChanged(MLSwitch item, boolean on);
}
