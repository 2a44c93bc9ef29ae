package com.galvedor.api.vs;

import java.util.EventObject;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Event passed to an {@link OnVSCreate} method when a VirtualSpace or one of its components has been created in an
 * application session, i.e. when the VirtualSpace has been virtualized.
 */
public class VSCreateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param component
	 *            the created (virtualized) VirtualSpace or VS component
	 */
	public VSCreateEvent(IVSComponent component) {
		super(component);
	}

	/**
	 * @return the created VirtualSpace or VS component
	 */
	@Override
	public IVSComponent getSource() {
		return (IVSComponent)super.getSource();
	}

	/**
	 * @return the virtualized VirtualSpace of the created component
	 */
	public VirtualSpace getVirtualSpace() {
		return getSource().getVirtualSpace();
	}

	/**
	 * @return the application session the VirtualSpace has been virtualized for, or null
	 */
	public IAppSessionGyro getAppSessionGyro() {
		VirtualSpace vs = getVirtualSpace();
		return vs != null
				? vs.getAppSessionGyro()
				: null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + getSource().getReferencePropName() + "]";
	}
}
