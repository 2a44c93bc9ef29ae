/*
 * Immutable on/off state of a boolean component. The paired queries (selected/unselected, ON/OFF)
 * are two readings of one flag, and the same source is exposed through several typed getters.
 */
package com.galvedor.prop.ui.selection;

import com.galvedor.prop.ui.UIComp;

public class BooleanSelection implements IUIBooleanSelection {

	private final IUIBooleanSelectionComp source;

	private final boolean selected;

	/**
	 * @param source  not <code>null</code>
	 * @param selected
	 */
	public BooleanSelection(IUIBooleanSelectionComp source, boolean selected) {
		if(source==null) { throw new NullPointerException("source is null"); }
		this.source = source;
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isUnselected(){
		return !selected;
	}

	public boolean isON() {
		return selected;
	}

	public boolean isOFF() {
		return !selected;
	}

	public IUIBooleanSelectionComp getBooleanSource() {
		return source;
	}

	public IUISelectionComp getSource() {
		return source;
	}

	/**
	 * The cast assumes the source component is also a UIComp; otherwise a ClassCastException is
	 * thrown here.
	 */
	public UIComp getUISource() {
		return (UIComp)source;
	}

	/**
	 * Equal to a boolean selection of any class whose source is the same object (identity, not
	 * equals) and whose flag matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		if(!(obj instanceof IUIBooleanSelection)) {
			return false;
		}
		IUIBooleanSelection selexted = (IUIBooleanSelection)obj;
		return (selexted.getSource()==source) && (selexted.isSelected()==selected);
	}

	@Override
	public String toString() {
		return getClass().getName()+"[isSelected="+selected+",source="+source+"]";
	}

}
