package com.galvedor.prop.ui.selection;

/**
 * A component selected or not (e.g. a switch, a map marker), whose selection is an {@link IUIBooleanSelection}.
 */
public interface IUIBooleanSelectionComp extends IUISelectionComp {

	/**
	 * @return <code>true</code> if not selected
	 */
	boolean isUnselected();

	/**
	 * @return <code>true</code> if switched on (selected)
	 */
	boolean isON();

	/**
	 * @return <code>true</code> if switched off (not selected)
	 */
	boolean isOFF();

	/**
	 * Selects or deselects the component.
	 *
	 * @return <code>true</code> if changed
	 */
	boolean setSelection(boolean selected);
}
