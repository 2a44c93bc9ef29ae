package com.galvedor.prop.ui.mlist;

/**
 * Listener notified when the arrow of a list item is invoked (the user taps the item or its arrow).
 */
@FunctionalInterface
public interface IMLArrowActionListener {

	/**
	 * Called when the arrow of the item was invoked.
	 *
	 * @param item the list item
	 */
	void onArrowInvoked(MLItem item);
}
