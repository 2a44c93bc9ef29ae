package com.galvedor.prop.ui.mlist;

/**
 * Listener notified when the check state of a check box list item changed.
 */
@FunctionalInterface
public interface IMLCheckBoxStateListener {

	/**
	 * Called when the check state changed.
	 *
	 * @param item  the check box item
	 * @param state the new state: <code>0</code> unchecked, <code>1</code> checked, <code>2</code> third state
	 */
	void onCheckStateChanged(MLCheckBox item, int state);
}
