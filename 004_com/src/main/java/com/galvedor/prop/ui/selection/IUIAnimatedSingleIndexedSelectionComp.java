package com.galvedor.prop.ui.selection;

/**
 * A component showing one child at a time (e.g. a tab, swap or accordion container), whose change of selected
 * child may be animated on the client; its selection is an {@link AnimatedSingleIndexSelection}.
 */
public interface IUIAnimatedSingleIndexedSelectionComp extends IUISingleIndexedSelectionComp {

	/**
	 * @return <code>true</code> if the change of selected child is animated
	 */
	boolean isAnimated();

	/**
	 * Selects the child of the given index.
	 *
	 * @param animated <code>true</code> to animate the change
	 * @return <code>null</code> on success, otherwise the reason of the failure
	 */
	String setSelection(int index, boolean animated);

	/**
	 * Selects the child of the given index, animated as set for the component.
	 */
	@Override
	default String setSelection(int index) {
		return setSelection(index, isAnimated());
	}

	@Override
	default IUISelection getSelection() {
		return new AnimatedSingleIndexSelection(this, getSelectedIndex(), isAnimated());
	}
}
