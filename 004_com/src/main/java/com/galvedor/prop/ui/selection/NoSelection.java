/*
 * Marks that a component currently has nothing selected; two such markers are equal when they come
 * from the same source object.
 */
package com.galvedor.prop.ui.selection;

import com.galvedor.prop.ui.UIComp;

public class NoSelection implements IUISelection {

	private final IUISelectionComp source;

	/**
	 * @param source  not <code>null</code>
	 */
	public NoSelection(IUISelectionComp source) {
		if(source==null) { throw new NullPointerException("source is null"); }
		this.source = source;
	}

	public IUISelectionComp getSource() {
		return source;
	}

	/**
	 * Throws ClassCastException if the source is not also a UIComp.
	 */
	public UIComp getUISource() {
		return (UIComp)source;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		// Only NoSelection or a subclass qualifies, so other selection types with the same source
		// never compare equal.
		if(!(obj instanceof NoSelection)) {
			return false;
		}
		NoSelection selexted = (NoSelection)obj;
		return (selexted.getSource()==source);
	}

	@Override
	public String toString() {
		return getClass().getName()+"[No-Selection,source="+source+"]";
	}


}
