package com.galvedor.prop.vs;

/**
 * Listener of a VS action, typically a UI action component: registered by a {@link VSActionReference} for its
 * owner when the reference is resolved.
 */
public interface IVSActionListener extends IVSComponentListener, IVSActionProcessComplete {

	/**
	 * A reference of the listener has been resolved to the action; the listener is now registered to the action.
	 *
	 * @param reference
	 *            the resolved reference
	 * @param action
	 *            the referenced action
	 */
	void onResolved(VSRelativeReference<?> reference, VSAction action);

	/**
	 * A reference of the listener to the action is broken; the listener is no longer registered to the action.
	 *
	 * @param reference
	 *            the broken reference
	 * @param action
	 *            the previously referenced action
	 */
	void onBroken(VSRelativeReference<?> reference, VSAction action);

	/**
	 * A state (enabled, read-only, visible, selected or message) of the action has changed.
	 *
	 * @param action
	 *            the action
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state
	 */
	void onStateChanged(VSAction action, IVSComponentState.State state, boolean value);

	/**
	 * The action has been invoked, its processing starts.
	 *
	 * @param action
	 *            the action
	 * @param process
	 *            the process running the action
	 */
	void onActionInvoked(VSAction action, VSActionTXProcess process);
}
