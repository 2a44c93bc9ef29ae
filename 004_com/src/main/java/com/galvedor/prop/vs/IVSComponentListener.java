package com.galvedor.prop.vs;

/**
 * Listener of the state of the parents of a VS component.
 */
public interface IVSComponentListener {

	/**
	 * A state (enabled, read-only or visible) of a parent of a VS component has changed.
	 *
	 * @param component
	 *            the VS component whose parent state changed
	 * @param state
	 *            the changed parent state: {@link IVSComponentState.State#PARENT_ENABLED},
	 *            {@link IVSComponentState.State#PARENT_READONLY} or {@link IVSComponentState.State#PARENT_VISIBLE}
	 * @param value
	 *            the new value of the parent state
	 */
	default void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean value) {
		// Nothing by default
	}
}
