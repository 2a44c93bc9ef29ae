package com.galvedor.prop.vs;

/**
 * The states of a VS component.
 */
public interface IVSComponentState {

	/**
	 * A state of a VS component, or of its parent, that changed.
	 */
	public enum State {
		/** The enabled state of the component. */
		ENABLED,
		/** The read-only state of the component. */
		READONLY,
		/** The visible state of the component. */
		VISIBLE,
		/** The selected state of the component. */
		SELECTED,
		/** The message of the component. */
		MESSAGE,
		/** The enabled state of the parent. */
		PARENT_ENABLED,
		/** The read-only state of the parent. */
		PARENT_READONLY,
		/** The visible state of the parent. */
		PARENT_VISIBLE,
		/** The selection mode of the component, e.g. of a VS table. */
		SELECTION_MODE_CHANGED
	}
}
