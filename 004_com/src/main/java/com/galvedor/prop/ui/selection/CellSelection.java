/*
 * Records which cells of a table are selected; the given array is kept and returned as is, with no
 * copy and no null check.
 */
package com.galvedor.prop.ui.selection;

import com.galvedor.prop.ui.table.TCell;
import com.galvedor.prop.ui.table.UITable;

import java.util.Arrays;

public class CellSelection implements IUICellSelection {

	private final UITable source;
	private final TCell[] selectedCells;

	public CellSelection(UITable source, TCell[] selectedCells) {
		this.source = source;
		this.selectedCells = selectedCells;
	}

	public UITable getSource() {
		return source;
	}

	public UITable getUISource() {
		return source;
	}

	public IUICellSelectionComp getCellSelectionSource() {
		return source;
	}

	public TCell[] getSelectedCells() {
		return selectedCells;
	}

	/**
	 * Only another CellSelection can be equal: it needs the same table object and the same cells
	 * by Arrays.equals, in the same order.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		if(!(obj instanceof CellSelection)) {
			return false;
		}
		CellSelection selexted = (CellSelection)obj;
		return (selexted.getSource()==source) && (Arrays.equals(selectedCells, selexted.selectedCells));
	}

	/**
	 * An empty array yields "[Cell-Selection:,source=...]" after the class name, since the source
	 * part always starts with a comma.
	 */
	@Override
	public String toString() {
		String text = getClass().getName()+"[Cell-Selection:";
		String comma = "";
		for(TCell cell : selectedCells) {
			text += comma+cell;
			comma = ",";
		}
		text += ",source="+source+"]";
		return text;
	}

}
