package com.galvedor.prop.ui.mlist;

/**
 * Listener notified when the action button of a list item (e.g. of a spinner or slider item) is invoked.
 */
@FunctionalInterface
public interface IMLActionButtonListener {

	/**
	 * Called when the action button of the item was invoked.
	 *
	 * @param item the list item
	 */
	void onActionButtonInvoked(MLItem item);
}
