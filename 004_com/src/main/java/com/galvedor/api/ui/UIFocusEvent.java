package com.galvedor.api.ui;

import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;

/**
 * Event passed to an {@link OnUIFocus} method when a UI component gained or lost the focus.
 */
public class UIFocusEvent extends AbstractUIEvent {

	private final UIComp target;

	private final boolean focused;

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the component that gained or lost the focus
	 * @param target
	 *            the other component of the focus change, or <code>null</code>
	 * @param focused
	 *            <code>true</code> if the source gained the focus
	 * @param trigger
	 *            the property that triggered the focus change, or <code>null</code>
	 */
	public UIFocusEvent(UIComp source, UIComp target, boolean focused, GProp<?> trigger) {
		super(source, trigger);
		this.target = target;
		this.focused = focused;
	}

	/**
	 * @return the component that gained the focus (for a focus loss) or lost it (for a focus gain), or
	 *         <code>null</code>
	 */
	public UIComp getTarget() {
		return target;
	}

	/**
	 * @return <code>true</code> if the source component gained the focus, <code>false</code> if it lost it
	 */
	public boolean isFocused() {
		return focused;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + getSource().getReferencePropName() + ",focused=" + focused + "]";
	}
}
