package com.galvedor.api.ui;

import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;

/**
 * Event passed to an {@link OnUIValueChange} method when the value of a value component changed.
 */
public class UIValueChangeEvent extends AbstractUIEvent {

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the value component
	 * @param trigger
	 *            the property whose change triggered the event
	 */
	public UIValueChangeEvent(UIComp source, GProp<?> trigger) {
		super(source, trigger);
	}
}
