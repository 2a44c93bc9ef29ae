/*
 * Immutable check state of a three-state component, validated to 0, 1 or 2 at construction. It
 * offers one boolean query per state and the raw value through getCheckState.
 */
package com.galvedor.prop.ui.selection;

import com.galvedor.prop.ui.UIComp;

public class TriStateSelection implements IUITriStateSelection {

	private final IUITriStateSelectionComp source;

	/** == 0:unselected,1:selected,2:3rd-state*/
	private final int checkState;

	/**
	 * @param source  not <code>null</code>
	 * @param checkState = 0:unselected,1:selected,2:3rd-state
	 */
	public TriStateSelection(IUITriStateSelectionComp source, int checkState) {
		if(source==null) { throw new NullPointerException("source is null"); }
		// Anything outside 0..2, such as 3 or -1, is rejected, so every instance answers true to
		// exactly one of isChecked, isUnselected and isThirdState.
		if((checkState<0) || (checkState>2)) { throw new IllegalArgumentException("state is invalid: "+checkState); }
		this.source = source;
		this.checkState = checkState;
	}

	public int getCheckState() {
		return checkState;
	}

	public boolean isChecked() {
		return checkState==1;
	}

	public boolean isUnselected() {
		return checkState==0;
	}

	public boolean isThirdState() {
		return checkState==2;
	}

	public IUITriStateSelectionComp getTriStateSource() {
		return source;
	}

	public IUISelectionComp getSource() {
		return source;
	}

	/**
	 * Throws ClassCastException unless the source is also a UIComp.
	 */
	public UIComp getUISource() {
		return (UIComp)source;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		// Equal to any tri-state selection with the same source object and the same numeric state.
		if(!(obj instanceof IUITriStateSelection)) {
			return false;
		}
		IUITriStateSelection selexted = (IUITriStateSelection)obj;
		return (selexted.getSource()==source) && (selexted.getCheckState()==checkState);
	}

	@Override
	public String toString() {
		return getClass().getName()+"[state="+checkState+",source="+source+"]";
	}

}
