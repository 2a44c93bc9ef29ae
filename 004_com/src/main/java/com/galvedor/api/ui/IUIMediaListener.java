package com.galvedor.api.ui;

/**
 * Listener of the events of a media component ({@link com.galvedor.prop.ui.UIMedia}): the state changes of the
 * media on the client and the responses to the commands sent to it.
 */
@FunctionalInterface
public interface IUIMediaListener {

	/**
	 * Called on a media event.
	 *
	 * @param event the event
	 */
	void onMediaEvent(UIMediaEvent event);
}
