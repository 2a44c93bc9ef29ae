package com.galvedor.api.vs;

import java.util.EventObject;

import com.galvedor.prop.vs.IVSComponent;

/**
 * Event passed to an {@link OnVSDestroy} method when a virtualized VirtualSpace or one of its components is
 * destroyed, e.g. when the application session ends.
 */
public class VSDestroyEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param component
	 *            the destroyed VirtualSpace or VS component
	 */
	public VSDestroyEvent(IVSComponent component) {
		super(component);
	}

	/**
	 * @return the destroyed VirtualSpace or VS component
	 */
	@Override
	public IVSComponent getSource() {
		return (IVSComponent)super.getSource();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + getSource().getReferencePropName() + "]";
	}
}
