package com.galvedor.api.ui;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * Event passed to an {@link OnUIConnect} method when a client session connects to a panel.
 */
public class UIConnectEvent extends AbstractUIEvent {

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
		super(source, null);
		this.clientSessionGyro = clientSessionGyro;
	}

	/**
	 * @return the connected client session
	 */
	@Override
	public IClientSessionGyro getClientSessionGyro() {
		return clientSessionGyro;
	}
}
