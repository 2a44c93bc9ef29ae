package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.selection.IUISelection;
import com.galvedor.prop.ui.selection.RadioSelection;

/**
 * A radio component: one of a group of components (same group name, property <code>rgrp</code>, in the scope of
 * the nearest {@link IUIGroupSeparator} container) of which one at most is selected (property
 * {@link Atom#SELECTED}).
 * Only {@link UIComp}s implement it.
 */
public interface IUIRadioComponent extends com.galvedor.prop.ui.selection.IUISelectionComp {

	/** The name of the group name property */
	String GROUP_NAME_PROP_NAME = "rgrp";

	/** The selected state property, the selection property of a radio component */
	Atom SELECTED_ATOM = Atom.SELECTED;

	/**
	 * @return the name of the radio group or <code>null</code>
	 */
	default String getGroupName() {
		GroupNameProp group = ((UIComp) this).getProp(GROUP_NAME_PROP_NAME, GroupNameProp.class);
		return group != null ? group.getString() : null;
	}

	/**
	 * @return <code>true</code> if the component is selected
	 */
	@Override
	default boolean isSelected() {
		return ((UIComp) this).getBool(SELECTED_ATOM);
	}

	/**
	 * @return <code>true</code> if the component is selected when the value of its VS field matches no radio
	 *         component of the group (property <code>selNoMatch</code>)
	 */
	default boolean isSelectedByDefault() {
		return ((UIComp) this).getBool("selNoMatch");
	}

	/**
	 * Selects or deselects the component; selecting it deselects the other components of its group.
	 *
	 * @return <code>true</code> if a selection changed
	 */
	default boolean setSelection(boolean selected) {
		UIComp comp = (UIComp) this;
		UIContainer parent = comp.getUIParent();
		return parent != null && selected ? parent.setRadioSelectionComponent(this, true) : comp.setBool(Atom.SELECTED, selected);
	}

	/**
	 * @return the selected component of the group of this component, or <code>null</code> if none is selected
	 */
	default UIComp getSelectedRadioComponent() {
		UIContainer parent = ((UIComp) this).getUIParent();
		return parent != null ? parent.getSelectedRadioComponent(getGroupName()) : (isSelected() ? (UIComp) this : null);
	}

	/**
	 * @return the index of this component among the radio components of its group, <code>-1</code> if not found
	 */
	default int getRadioIndex() {
		UIContainer parent = ((UIComp) this).getUIParent();
		if (parent == null) {
			return -1;
		}
		String groupName = getGroupName();
		int index = 0;
		for (UIComp comp : parent.getRadioSelectionComponents(groupName)) {
			String compGroupName = ((IUIRadioComponent) comp).getGroupName();
			if (compGroupName != null ? compGroupName.equals(groupName) : groupName == null) {
				if (comp == this) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	@Override
	default IUISelection getSelection() {
		return new RadioSelection(this, isSelected(), getRadioIndex());
	}

	/**
	 * @return <code>1</code>: single selection in the group
	 */
	@Override
	default int getSelectionType() {
		return 1;
	}

	@Override
	default boolean isSelectionBooleanBased() {
		return true;
	}

	@Override
	default boolean isSelectionTriStateBased() {
		return false;
	}

	@Override
	default boolean isSelectionIndexBased() {
		return false;
	}

	@Override
	default boolean isSelectionCellBased() {
		return false;
	}
}
