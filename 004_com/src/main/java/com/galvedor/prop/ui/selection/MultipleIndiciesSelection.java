/*
 * Immutable set of selected indices for an indexed component, held as a private sorted copy so
 * callers can neither change it nor depend on their own order.
 */
package com.galvedor.prop.ui.selection;

import com.galvedor.prop.ui.UIComp;

import java.util.Arrays;

public class MultipleIndiciesSelection implements IUIIndexedSelection {

	final IUIIndexedSelectionComp source;

	/** <b>may</b> be <code>null</code> */
	final int[] selectedIndicies;

	/**
	 * @param source  not <code>null</code>
	 * @param selectedIndicies  <b>may</b> be <code>null</code> or empty
	 */
	public MultipleIndiciesSelection(IUISingleIndexedSelectionComp source, int[] selectedIndicies) {
		if(source==null) { throw new NullPointerException("source is null"); }
		// A null or empty array is normalised to null, so null is the only no-selection form.
		// Otherwise the array is cloned before sorting, leaving the caller's array untouched; for
		// example {5,2,9} is stored as {2,5,9}.
		if((selectedIndicies!=null) && (selectedIndicies.length>0)) {
			selectedIndicies = selectedIndicies.clone();
			Arrays.sort(selectedIndicies);
		} else {
			selectedIndicies = null;
		}
		this.source = source;
		this.selectedIndicies = selectedIndicies;
	}

	public IUIIndexedSelectionComp getSource() {
		return source;
	}

	public UIComp getUISource() {
		return (UIComp)source;
	}

	/**
	 * Because of the sort this is the smallest index, e.g. 2 for {5,2,9}, and -1 when nothing is
	 * selected.
	 */
	public int getFirstSelectedIndex() {
		return (selectedIndicies!=null)?selectedIndicies[0]:-1;
	}

	/**
	 * Hands out a fresh clone on each call, or the shared EMPTY constant when nothing is selected.
	 */
	public int[] getSelectedIndicies() {
		return (selectedIndicies!=null)?selectedIndicies.clone():EMPTY;
	}

	public IUIIndexedSelectionComp getIndexedSource() {
		return source;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		if(!(obj instanceof IUIIndexedSelection)) {
			return false;
		}
		IUIIndexedSelection selexted = (IUIIndexedSelection)obj;
		// Both sides are read through getSelectedIndicies, so the other selection's order counts:
		// {2,5} here only equals an implementation that reports exactly {2,5}.
		return (selexted.getSource()==source) && (Arrays.equals(getSelectedIndicies(),selexted.getSelectedIndicies()));
	}

	@Override
	public String toString() {
		return getClass().getName()+"[indicies="+(selectedIndicies!=null?Arrays.toString(selectedIndicies):"<no-selection>")
				+",source="+source+"]";
	}

}
