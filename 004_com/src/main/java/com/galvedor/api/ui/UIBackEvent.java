package com.galvedor.api.ui;

import com.galvedor.prop.ui.UIPanelBase;

/**
 * Event passed to an {@link OnUIBack} method when the user presses the back button on a panel.
 */
public class UIBackEvent extends AbstractUIEvent {

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the panel
	 */
	public UIBackEvent(UIPanelBase source) {
		super(source, null);
	}
}
