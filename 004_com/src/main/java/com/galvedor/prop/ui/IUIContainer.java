package com.galvedor.prop.ui;

import com.galvedor.NotFoundException;

/**
 * A UI component holding child UI components (see {@link UIContainer}).
 */
public interface IUIContainer extends IUIComp {

	/**
	 * @return the property container of the child components
	 */
	UIComps getCompsCnr();

	/**
	 * @return the child components, empty if none
	 */
	UIComp[] getComponents();

	/**
	 * @return the number of child components
	 */
	int getComponentCount();

	/**
	 * @return the radio components of the given group in the scope of the nearest group separator above
	 */
	UIComp[] getRadioSelectionComponents(String groupName);

	/**
	 * @return the selected radio component of the given group in the scope of the nearest group separator above,
	 *         or <code>null</code>
	 */
	UIComp getSelectedRadioComponent(String groupName);

	/**
	 * Selects or deselects a radio component, deselecting the other radio components of its group.
	 *
	 * @return <code>true</code> if a selection changed
	 */
	boolean setRadioSelectionComponent(IUIRadioComponent component, boolean selected);

	/**
	 * Looks up the first component of the given name and class in this container and, recursively, its child
	 * containers.
	 *
	 * @throws NotFoundException if not found
	 */
	<COMP extends UIComp> COMP getFirstUIComponent(String name, Class<COMP> type) throws NotFoundException;

	/**
	 * Looks up the first component of the given name and class in this container and, recursively, its child
	 * containers.
	 *
	 * @return the component or <code>null</code> if not found
	 */
	<COMP extends UIComp> COMP getFirstUIComponentNull(String name, Class<COMP> type);
}
