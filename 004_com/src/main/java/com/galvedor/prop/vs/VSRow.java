package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A row of a {@link VSTable}: its fields ({@link VSField}) are the cells of the row, one per column.
 */
public class VSRow extends VSComponent {

	/**
	 * Constructor
	 */
	public VSRow() {
		// Empty
	}

	/**
	 * Constructor
	 *
	 * @param propName
	 *            Property atom
	 */
	public VSRow(Atom propName) {
		super(propName);
	}

	@Override
	public String getComponentIsHidden() {
		return "Row " + getReferencePropName() + " is hidden";
	}

	@Override
	public String getComponentIsDisabled() {
		return "Row " + getReferencePropName() + " is disabled";
	}

	/**
	 * @return the table of this row, or null
	 */
	public VSTable getTable() {
		PropCnr parent = getParent();
		return parent instanceof VSRows
				? ((VSRows)parent).getTable()
				: null;
	}

	/**
	 * @return the cells of this row
	 */
	public VSField[] getFields() {
		return getProps(VSField.class);
	}

	/**
	 * @param columnIndex
	 *            the column index
	 * @return the cell of the column, or null if the row has no such column
	 */
	public VSField getField(int columnIndex) {
		VSField[] fields = getFields();
		return columnIndex >= 0 && columnIndex < fields.length
				? fields[columnIndex]
				: null;
	}

	/**
	 * @param field
	 *            a cell of this row
	 * @return the column index of the cell, -1 if not a cell of this row
	 */
	public int indexOf(VSField field) {
		VSField[] fields = getFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == field) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index of this row in its table, -1 if not in a table
	 */
	public int getRowIndex() {
		PropCnr parent = getParent();
		if (parent instanceof VSRows) {
			VSRow[] rows = ((VSRows)parent).getRows();
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] == this) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	protected void notifyStateChanged(IVSComponentState.State state, boolean value) {
		super.notifyStateChanged(state, value);
		VSTable table = getTable();
		if (table != null) {
			try {
				table.notifyRowStateChanged(this, state, value);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed notifying row state change", err);
			}
		}
	}
}
