package com.galvedor.prop.vs;

/**
 * Listener of any VS component, e.g. a UI container following the state of its state &amp; focus VS component:
 * registered by a {@link VSComponentReference} for its owner when the reference is resolved.
 */
public interface IVSGenericComponentListener extends IVSComponentListener {

	/**
	 * A reference of the listener has been resolved to the component.
	 *
	 * @param reference
	 *            the resolved reference
	 * @param component
	 *            the referenced component
	 */
	void onResolved(VSComponentReference reference, VSComponent component);

	/**
	 * A reference of the listener to the component is broken.
	 *
	 * @param reference
	 *            the broken reference
	 * @param component
	 *            the previously referenced component
	 */
	void onBroken(VSComponentReference reference, VSComponent component);

	/**
	 * A state (enabled, read-only, visible, selected or message) of the component has changed.
	 *
	 * @param component
	 *            the component
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state
	 */
	void onStateChanged(VSComponent component, IVSComponentState.State state, boolean value);
}
