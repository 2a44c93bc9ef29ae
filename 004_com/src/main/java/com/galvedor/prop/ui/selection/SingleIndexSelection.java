/*
 * Immutable selection of at most one index in an indexed component, where a negative index means
 * nothing is selected. The fields are package-visible, so the animated subclass reads them
 * directly.
 */
package com.galvedor.prop.ui.selection;

import com.galvedor.prop.ui.UIComp;

public class SingleIndexSelection implements IUISingleIndexedSelection {

	final IUISingleIndexedSelectionComp source;

	final int selectedIndex;

	/**
	 * @param source  not <code>null</code>
	 * @param selectedIndex
	 */
	public SingleIndexSelection(IUISingleIndexedSelectionComp source, int selectedIndex) {
		if(source==null) { throw new NullPointerException("source is null"); }
		this.source = source;
		this.selectedIndex = selectedIndex;
	}

	public IUISingleIndexedSelectionComp getSource() {
		return source;
	}

	public UIComp getUISource() {
		return (UIComp)source;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Builds a new one-element array on each call, e.g. {7} for index 7, or returns the shared
	 * EMPTY array for any negative index.
	 */
	public int[] getSelectedIndicies() {
		return (selectedIndex>=0)?new int[]{selectedIndex}:EMPTY;
	}

	public IUISingleIndexedSelectionComp getIndexedSource() {
		return source;
	}

	public IUISingleIndexedSelectionComp getSingleIndexedSource() {
		return source;
	}

	/**
	 * Accepts any single-index selection, subclasses such as the animated one included, when the
	 * source is the same object and the index matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		if(!(obj instanceof IUISingleIndexedSelection)) {
			return false;
		}
		IUISingleIndexedSelection selexted = (IUISingleIndexedSelection)obj;
		return (selexted.getSource()==source) && (selexted.getSelectedIndex()==selectedIndex);
	}

	@Override
	public String toString() {
		return getClass().getName()+"[index="+selectedIndex+",source="+source+"]";
	}


}
