package com.galvedor.api.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Event passed to an {@link OnUIBack} method when the user presses the back button on a panel.
 */
public class UIBackEvent {

	private final UIPanelBase source;

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the panel
	 */
	public UIBackEvent(UIPanelBase source) {
		if (source == null) {
			throw new NullPointerException("source is null");
		}
		this.source = source;

	}

	/**
	 * @return the source component of the event (typed as the caller needs it)
	 */
	@SuppressWarnings("unchecked")
	public <R extends UIPanelBase> R getSource() {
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

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + source.getReferencePropName() + "]";
	}
}
