/*
 * Selection state of a radio component that answers both as a boolean selection and as a
 * single-index selection. The source, flag and index are fixed at construction, and every typed
 * source getter returns the same object.
 */
package com.galvedor.prop.ui.selection;

import com.galvedor.prop.ui.IUIRadioComponent;
import com.galvedor.prop.ui.UIComp;

public class RadioSelection implements IUIBooleanSelection, IUISingleIndexedSelection {

	private final IUIRadioComponent source;

	private final boolean selected;

	private final int selectedIndex;

	/**
	 * @param source  not <code>null</code>
	 * @param selected
	 * @param selectedIndex
	 */
	public RadioSelection(IUIRadioComponent source, boolean selected, int selectedIndex) {
		if(source==null) { throw new NullPointerException("source is null"); }
		this.source = source;
		this.selected = selected;
		// The index is stored without a range check; getSelectedIndicies treats any negative value
		// as no index.
		this.selectedIndex = selectedIndex;
	}

	public IUIRadioComponent getSource() {
		return source;
	}

	public UIComp getUISource() {
		return (UIComp)source;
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

	public IUIRadioComponent getBooleanSource() {
		return source;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Index 4 gives {4}, and any negative index gives the shared EMPTY array.
	 */
	public int[] getSelectedIndicies() {
		return (selectedIndex>=0)?new int[]{selectedIndex}:EMPTY;
	}

	public IUIRadioComponent getIndexedSource() {
		return source;
	}

	public IUIRadioComponent getSingleIndexedSource() {
		return source;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		// The other object must implement both interfaces. After that, the source object, the
		// boolean flag and the index must all match.
		if((!(obj instanceof IUIBooleanSelection)) || (!(obj instanceof IUISingleIndexedSelection))) {
			return false;
		}
		IUIBooleanSelection boolSelected = (IUIBooleanSelection)obj;
		IUISingleIndexedSelection idxSelected = (IUISingleIndexedSelection)obj;
		return (boolSelected.getSource()==source) && (boolSelected.isSelected()==selected) && (idxSelected.getSelectedIndex()==selectedIndex);
	}

	@Override
	public String toString() {
		return getClass().getName()+"[index="+selectedIndex+",source="+source+"]";
	}

}
