package com.galvedor.api.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * The base of the events passed to the UI methods of an application: the source component, its panel, virtual space
 * and sessions, and the property that triggered the event, if any.
 */
public abstract class AbstractUIEvent {

	private final UIComp source;

	private final GProp<?> trigger;

	/**
	 * @param source
	 *            the source component
	 * @param trigger
	 *            the property whose change triggered the event
	 */
	protected AbstractUIEvent(UIComp source, GProp<?> trigger) {
		if (source == null) {
			throw new NullPointerException("source is null");
		}
		this.source = source;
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
	 * @return the property whose change triggered the event (the source component itself for a change made on the
	 *         client)
	 */
	public GProp<?> getTrigger() {
		return trigger;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + source.getReferencePropName() + (trigger != null ? ",trigger=" + trigger.getReferencePropName() : "") + "]";
	}
}
