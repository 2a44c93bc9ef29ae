package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

/**
 * Listener of a VS field: registered by {@link VSField#addListener(IVSFieldListener)}, or by a
 * {@link VSFieldReference} for its owner when the reference is resolved.
 */
public interface IVSFieldListener extends IVSComponentListener {

	/**
	 * A reference of the listener has been resolved to the field; the listener is now registered to the field.
	 *
	 * @param reference
	 *            the resolved reference
	 * @param field
	 *            the referenced field
	 */
	default void onResolved(VSRelativeReference<?> reference, VSField field) {
		// Nothing by default
	}

	/**
	 * A reference of the listener to the field is broken (changed or disposed); the listener is no longer
	 * registered to the field.
	 *
	 * @param reference
	 *            the broken reference
	 * @param field
	 *            the previously referenced field
	 */
	default void onBroken(VSRelativeReference<?> reference, VSField field) {
		// Nothing by default
	}

	/**
	 * A state (enabled, read-only, visible, selected or message) of the field has changed.
	 *
	 * @param field
	 *            the field
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state (true for a message change)
	 */
	default void onStateChanged(VSField field, IVSComponentState.State state, boolean value) {
		// Nothing by default
	}

	/**
	 * The value of the field has changed.
	 *
	 * @param field
	 *            the field
	 * @param value
	 *            the new raw value
	 * @param trigger
	 *            the property that triggered the change, may be null
	 * @param postProcessing
	 *            post processing of the change, to register work to do when all listeners are notified
	 */
	default void onValueChanged(VSField field, Value value, GProp<?> trigger, IPostEventProcessing postProcessing) {
		// Nothing by default
	}
}
