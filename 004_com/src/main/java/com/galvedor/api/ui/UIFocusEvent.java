package com.galvedor.api.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Event passed to an {@link OnUIFocus} method when a UI component gained or lost the focus.
 */
public class UIFocusEvent {

	private final UIComp source;

	private final UIComp target;

	private final boolean focused;

	private final GProp<?> trigger;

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
		if (source == null) {
			throw new NullPointerException("source is null");
		}
		this.source = source;
		this.target = target;
		this.focused = focused;
		this.trigger = trigger;
	}

	/**
	 * @return the source component of the event (typed as the caller needs it)
	 */
	@SuppressWarnings("unchecked")
	public <R extends UIComp> R getSource() {
		return (R) source;
	}

	/**
	 * @return the panel of the source component, or <code>null</code>
	 */
	public UIPanelBase getUIPanel() {
		return source.getUIPanel();
	}

	/**
	 * @return the virtual space of the panel of the source component, or <code>null</code>
	 */
	public VirtualSpace getVirtualSpace() {
		return source.getVirtualSpace();
	}

	/**
	 * @return the client session of the panel of the source component, or <code>null</code>
	 */
	public IClientSessionGyro getClientSessionGyro() {
		UIPanelBase panel = source.getUIPanel();
		return panel != null ? panel.getClientSessionGyro() : null;
	}

	/**
	 * @return the application session of the panel of the source component, or <code>null</code>
	 */
	public IAppSessionGyro getAppSessionGyro() {
		UIPanelBase panel = source.getUIPanel();
		return panel != null ? panel.getAppSessionGyro() : null;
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

	/**
	 * @return the property that triggered the focus change, or <code>null</code>
	 */
	public GProp<?> getTrigger() {
		return trigger;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + source.getReferencePropName() + ",focused=" + focused + "]";
	}
}
