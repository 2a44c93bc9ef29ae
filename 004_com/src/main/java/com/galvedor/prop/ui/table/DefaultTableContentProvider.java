/*
 * Supplies a table's header, rows and cells from its backing VS table, mapping each UI column to a
 * field position in the row. onInitialize must be called first: it stores the table and runs
 * initialize, which caches the columns, the headers, the cell-selection setting and the
 * column-to-field map used by getRowCells and getRowCell. onReinitialized rebuilds that cache from
 * the same table. Selection changes flow back the other way, from the UI into VSRow and VSField.
 */
package com.galvedor.prop.ui.table;

import com.galvedor.Value;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSRows;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.text.KString;

public class DefaultTableContentProvider implements ITableContentProvider<VSColumnHeader[], VSColumnHeader, VSRow, VSField> {

	protected UITable uiTable;
	protected UITableColumn[] columns;
	protected VSTable vsTable;
	protected VSColumnHeader[] vsColumns;
	/**
	 * For each UI column, the field position in a VSRow, or -1 for a column with no header.
	 */
	private int[] columnIndices;
	private boolean cellSelectionEnabled;

	public DefaultTableContentProvider() {
		super();
	}

	public void onInitialize(UITable uiTable) {
		this.uiTable = uiTable;
		initialize();
	}

	public void onReinitialized() {
		initialize();
	}

	protected void initialize() {
		this.columns = uiTable.getColumns();
		this.vsTable = uiTable.getVSTable();
		this.vsColumns = uiTable.getVSColumns();
		this.cellSelectionEnabled = uiTable.isCellSelectionEnabled();
		this.columnIndices = new int[columns.length];
		// Reads vsColumns at each UI column position, so the header array must be at least as long
		// as the column array.
		for(int i = columnIndices.length;--i>=0;) {
			columnIndices[i] = (vsColumns[i]!=null) ? vsColumns[i].getColumnIndex():-1;
		}
	}

	public void dispose(){
	}

	public VSColumnHeader[] getHeader() {
		return vsColumns;
	}

	public VSColumnHeader[] getHeaderCells(VSColumnHeader[] columns) {
		return columns;
	}

	public VSRow[] getRows() {
		// Without a VS table the shared empty row array is returned, so callers can still iterate.
		return (vsTable!=null) ? vsTable.getRows():VSRows.EMPTY_ROWS;
	}

	/**
	 * Reorders a row's fields into UI column order; positions mapped to -1 or past the row's end
	 * stay null. For example, columnIndices {2,-1,0} with a two-field row gives {null, null,
	 * field0}.
	 */
	public VSField[] getRowCells(VSRow row) {
		VSField[] vsFields = row.getFields();
		final int vsLen = vsFields.length;
		final int colLen = columnIndices.length;
		VSField[] fields = new VSField[colLen];
		for(int i=colLen;--i>=0;) {
			int ndx = columnIndices[i];
			if((ndx>=0) && (ndx<vsLen)) {
				fields[i] = vsFields[ndx];
			}
		}
		return fields;
	}

	public boolean isRowSelected(VSRow row) {
		return row.isSelected();
	}

	public VSRow getFirstSelectedRow() {
		return (vsTable!=null) ? vsTable.getFirstSelectedRow():null;
	}

	public int getRowStyle(VSRow row, int nRow) {
		return 0;
	}

	public void onRowSelection(TableRow tableRow, VSRow row, boolean selected) {
		row.setSelected(selected, tableRow);
	}

	public boolean isRowCellSelected(VSField cell) {
		return (cell!=null) && cell.isSelected();
	}

	/**
	 * Null cells become TCell.EMPTY. KString-typed values keep their KString and all others use
	 * their string form. The selected variant is built only when the table has cell selection
	 * enabled and the field is selected.
	 */
	public TCell getRowCell(VSField cell, int color, int style) {
		if(cell==null) {
			return TCell.EMPTY;
		} else if(Value.Type.KString.equals(cell.getValueType())) {
			final KString kstring = cell.get_KString();
			if(cellSelectionEnabled && cell.isSelected()) {
				return (kstring!=null) ? new TCell(kstring,true):TCell.EMPTY_CELL_SELECTED;
			} else {
				return (kstring!=null) ? new TCell(kstring):TCell.EMPTY;
			}
		} else {
			final String text = cell.get_String();
			if(cellSelectionEnabled && cell.isSelected()) {
				return (text!=null) ? new TCell(text,true):TCell.EMPTY_CELL_SELECTED;
			} else {
				return (text!=null) ? new TCell(text):TCell.EMPTY;
			}
		}
	}

	/**
	 * Copies the cell's selection flag and its selection source back onto the field.
	 */
	public void onCellUpdated(VSField cell, TCell tCell) {
		cell.setSelected(tCell.isCellSelected(), tCell.getSelectionSource());
	}

}
