package com.galvedor.api.ui;

import com.galvedor.prop.ui.UIComp;

/**
 * Event passed to an {@link OnUIDestroy} method when a UI component of a virtualized panel is disposed.
 */
public class UIDestroyEvent extends AbstractUIEvent {

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the disposed UI component
	 */
	public UIDestroyEvent(UIComp source) {
		super(source, null);
	}
}
