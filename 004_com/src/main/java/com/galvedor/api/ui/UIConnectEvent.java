package com.galvedor.api.ui;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Event passed to an {@link OnUIConnect} method when a client session connects to a panel.
 */
public class UIConnectEvent {

	private final UIPanelBase source;

	private final IClientSessionGyro clientSessionGyro;

	/**
	 * Constructor.
	 *
	 * @param source
	 *            the panel
	 * @param clientSessionGyro
	 *            the connected client session
	 */
	public UIConnectEvent(UIPanelBase source, IClientSessionGyro clientSessionGyro) {
		if (source == null) {
			throw new NullPointerException("source is null");
		}
		this.source = source;
		this.clientSessionGyro = clientSessionGyro;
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
	 * @return the connected client session
	 */
	public IClientSessionGyro getClientSessionGyro() {
		return clientSessionGyro;
	}

	/**
	 * @return the application session of the connected client session, or <code>null</code>
	 */
	public IAppSessionGyro getAppSessionGyro() {
		return clientSessionGyro != null ? clientSessionGyro.getAppSessionGyro() : null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + source.getReferencePropName() + "]";
	}
}
