package com.galvedor.prop.ui.selection;

/**
 * A selection that is either selected or not, e.g. {@link BooleanSelection}.
 */
public interface IUIBooleanSelection extends IUISelection {

	/**
	 * @return the component of the selection
	 */
	IUISelectionComp getSource();

	/**
	 * @return <code>true</code> if selected
	 */
	boolean isSelected();
}
