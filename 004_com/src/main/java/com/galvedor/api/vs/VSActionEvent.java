package com.galvedor.api.vs;

import java.util.EventObject;

import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSAction;

/**
 * Event passed to an {@link OnVSAction} method when a VS action is performed.
 */
public class VSActionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The property the action is attached to, e.g. the UI action component that was clicked, may be null.
	 */
	private final transient GProp<?> trigger;

	/**
	 * The UI component across which the action was triggered, may be null.
	 */
	private final transient UIComp uiComponent;

	/**
	 * Constructor.
	 *
	 * @param action
	 *            the performed VS action
	 * @param trigger
	 *            the property that triggered the action, may be null
	 * @param uiComponent
	 *            the UI component across which the action was triggered, may be null
	 */
	public VSActionEvent(VSAction action, GProp<?> trigger, UIComp uiComponent) {
		super(action);
		this.trigger = trigger;
		this.uiComponent = uiComponent;
	}

	/**
	 * @return the performed VS action
	 */
	@Override
	public VSAction getSource() {
		return (VSAction)super.getSource();
	}

	/**
	 * @return the property that triggered the action (e.g. the UI action component), or null
	 */
	public GProp<?> getTrigger() {
		return trigger;
	}

	/**
	 * @return the UI component across which the action was triggered, or null
	 */
	public UIComp getUIComponent() {
		return uiComponent;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + getSource().getReferencePropName()
				+ ", trigger=" + (trigger != null ? trigger.getReferencePropName() : null) + "]";
	}
}
