package com.galvedor.api.ui;

import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;

/**
 * Event passed to an {@link OnUITextChange} method when the text of a text component changed.
 */
public class UITextChangeEvent extends AbstractUIEvent {

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the text component
	 * @param trigger
	 *            the property whose change triggered the event
	 */
	public UITextChangeEvent(UIComp source, GProp<?> trigger) {
		super(source, trigger);
	}
}
