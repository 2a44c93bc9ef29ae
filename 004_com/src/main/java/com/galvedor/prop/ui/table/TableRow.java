package com.galvedor.prop.ui.table;

import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.ArrayList;

/**
 * A row shown by a table component, child of its {@link TableRows}: its children are its cells ({@link TableCell}),
 * one per column of the table, and its selection state (the boolean property {@link Atom#SELECTED}). It holds the
 * row of the content provider it shows (e.g. a VS row), which is not sent to the client.
 */
public class TableRow extends PropCnr {

	/** the row of the content provider shown by this row, e.g. a VS row; may be <code>null</code> */
	Object vsRow;

	/** public no-arg constructor */
	public TableRow() {
		setPropVolatile();
	}

	public TableRow(Atom atom) {
		super(atom);
		setPropVolatile();
	}

	@Override
	public TableRow clone() {
		try {
			return (TableRow)super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	@Override
	public boolean usesPropIndex() {
		return true;
	}

	@Override
	protected boolean shouldSerializeToXML(int index) {
		return false;
	}

	@Override
	protected void validateChildPropInValue(GProp<?> prop) throws PropException {
		if (!(prop instanceof TableCell) && !(prop instanceof BoolProp && Atom.SELECTED.equals(prop.getPropAtom()))) {
			throw new PropException(this, "Child property not TableCell nor selection state: " + prop);
		}
	}

	/**
	 * @return the cells of this row, in column order
	 */
	public TableCell[] getCells() {
		return getProps(TableCell.class);
	}

	/**
	 * @param cellValue a row cell of the content provider, e.g. a VS field
	 * @return the cell of this row showing it, or <code>null</code>
	 */
	public TableCell findCell(Object cellValue) {
		for (TableCell cell : getCells()) {
			if (cell.getCellValue() == cellValue) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * @return <code>true</code> if the row is selected
	 */
	public boolean isSelected() {
		return getBool(Atom.SELECTED, false);
	}

	/**
	 * Sets the selection state of the row (the table passes the change on to its content provider).
	 *
	 * @param selected the selection state
	 * @return <code>true</code> if the state changed
	 */
	public boolean setSelectedState(boolean selected) {
		if (selected == isSelected()) {
			return false;
		}
		return setBool(Atom.SELECTED, selected, true);
	}

	/**
	 * Adds the contents of the selected cells of this row to the list.
	 *
	 * @param list the list, <code>null</code> to create it when a cell is selected
	 * @return the list, <code>null</code> if it was <code>null</code> and no cell is selected
	 */
	ArrayList<TCell> collectSelectedCells(ArrayList<TCell> list) {
		for (TableCell cell : getCells()) {
			if (cell.isCellSelected()) {
				if (list == null) {
					list = new ArrayList<>();
				}
				list.add(cell.getCell());
			}
		}
		return list;
	}

	/**
	 * Selects the cells of this row whose content is one of the given cells, deselects the others.
	 *
	 * @param cells the cells to select (contents held by table cells; a content
	 *              held before the rows were rebuilt selects the cell now showing the same row cell)
	 * @return <code>true</code> if the selection of a cell changed
	 */
	boolean selectCells(TCell[] cells) {
		boolean changed = false;
		for (TableCell cell : getCells()) {
			boolean select = false;
			for (TCell selected : cells) {
				if (selected != null && selected.isContentOf(cell)) {
					select = true;
					break;
				}
			}
			if (cell.setCellSelected(select, null)) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Selects the cells of this row given by (row index, column index) pairs, deselects the others.
	 *
	 * @param rowIndex      the index of this row among the shown rows
	 * @param rowIndices    the row indices of the cells to select
	 * @param columnIndices the column indices of the cells to select, one per row index
	 * @return <code>true</code> if the selection of a cell changed
	 */
	boolean selectCellsByIndex(int rowIndex, int[] rowIndices, int[] columnIndices) {
		boolean changed = false;
		TableCell[] cells = getCells();
		int count = Math.min(rowIndices.length, columnIndices.length);
		for (int columnIndex = 0; columnIndex < cells.length; columnIndex++) {
			boolean select = false;
			for (int i = 0; i < count; i++) {
				if (rowIndices[i] == rowIndex && columnIndices[i] == columnIndex) {
					select = true;
					break;
				}
			}
			if (cells[columnIndex].setCellSelected(select, null)) {
				changed = true;
			}
		}
		return changed;
	}
}
