package com.galvedor.api.ui;

import com.galvedor.prop.ui.UIComp;

/**
 * Event passed to an {@link OnUICreate} method when a UI component has been created in a client session, i.e. when its panel has been virtualized.
 */
public class UICreateEvent extends AbstractUIEvent {

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the created UI component
	 */
	public UICreateEvent(UIComp source) {
		super(source, null);
	}
}
