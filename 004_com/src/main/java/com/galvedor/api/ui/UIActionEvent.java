package com.galvedor.api.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Event passed to an {@link OnUIAction} method when the action of an action component is invoked.
 */
public class UIActionEvent {

	private final UIComp source;

	private final GProp<?> trigger;

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the action component
	 * @param trigger
	 *            the property that triggered the action, <code>null</code> for the source component
	 */
	public UIActionEvent(UIComp source, GProp<?> trigger) {
		if (source == null) {
			throw new NullPointerException("source is null");
		}
		this.source = source;
		this.trigger = trigger != null ? trigger : source;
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
	 * @return the property that triggered the action (e.g. the invoked item of a list), or the source component
	 */
	public GProp<?> getTrigger() {
		return trigger;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + source.getReferencePropName() + ",trigger=" + trigger.getReferencePropName() + "]";
	}
}
