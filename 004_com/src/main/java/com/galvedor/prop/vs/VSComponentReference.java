package com.galvedor.prop.vs;

import com.galvedor.prop.PropCnr;

/**
 * Reference to any VS component, e.g. the state &amp; focus component of a UI container: the container follows
 * the states of the component. The owner of the reference is registered as {@link IVSGenericComponentListener}
 * of the component while the reference is connected.
 */
public class VSComponentReference extends VSRelativeReference<VSComponent> {

	/**
	 * Constructor
	 */
	public VSComponentReference() {
		// Empty
	}

	@Override
	protected Class<? extends VSComponent> getTargetClass() {
		return VSComponent.class;
	}

	/**
	 * Registers the owner as listener of the component and notifies it.
	 */
	@Override
	protected void onResolved(VSComponent component) {
		PropCnr owner = getOwner();
		if (owner instanceof IVSGenericComponentListener) {
			IVSGenericComponentListener listener = (IVSGenericComponentListener)owner;
			component.addComponentListener(listener);
			listener.onResolved(this, component);
		}
	}

	/**
	 * Unregisters the owner from the component and notifies it.
	 */
	@Override
	protected void onBroken(VSComponent component) {
		PropCnr owner = getOwner();
		if (owner instanceof IVSGenericComponentListener) {
			IVSGenericComponentListener listener = (IVSGenericComponentListener)owner;
			component.removeComponentListener(listener);
			listener.onBroken(this, component);
		}
	}
}
