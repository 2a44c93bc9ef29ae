package com.galvedor.api.ui;

import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;

/**
 * Event passed to an {@link OnUIAction} method when the action of an action component is invoked.
 */
public class UIActionEvent extends AbstractUIEvent {

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the action component
	 * @param trigger
	 *            the property that triggered the action, <code>null</code> for the source component
	 */
	public UIActionEvent(UIComp source, GProp<?> trigger) {
		super(source, trigger != null ? trigger : source);
	}
}
