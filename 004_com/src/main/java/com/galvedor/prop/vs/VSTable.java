package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;

import java.util.List;

/**
 * A table of a VirtualSpace: its column headers ({@link VSColumnHeader}) are children of the table, its rows
 * ({@link VSRow}) are held by the {@link VSRows} container of the table; the cells of a row are
 * {@link VSField}s, one per column.
 * <p>
 * The selection type of the table ({@link #SELECTION_TYPE_ATOM}) is 0 for none, 1 for a single selected row and 2
 * for multiple selected rows.
 */
public class VSTable extends VSComponent {

	/**
	 * Atom of the rows container.
	 */
	public static final Atom ROWS_ATOM = Atom.get("rows");

	/**
	 * Atom of the selection type property.
	 */
	public static final Atom SELECTION_TYPE_ATOM = Atom.get("selectionType");

	/** No selection */
	public static final int SELECTION_NONE = 0;
	/** Single row selection */
	public static final int SELECTION_SINGLE = 1;
	/** Multiple rows selection */
	public static final int SELECTION_MULTIPLE = 2;

	private VSRows rows;

	/**
	 * Constructor
	 */
	public VSTable() {
		// Empty
	}

	@Override
	public String getComponentIsHidden() {
		return "Table " + getReferencePropName() + " is hidden";
	}

	@Override
	public String getComponentIsDisabled() {
		return "Table " + getReferencePropName() + " is disabled";
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		rows = maybeAddProp(new VSRows(ROWS_ATOM));
	}

	@Override
	protected void getPredefinedProps() {
		super.getPredefinedProps();
		rows = getProp(ROWS_ATOM, VSRows.class);
	}

	//*****************************************
	// Columns
	//*****************************************

	/**
	 * @return the column headers
	 */
	public VSColumnHeader[] getColumnHeaders() {
		return getProps(VSColumnHeader.class);
	}

	/**
	 * @param columnIndex
	 *            the column index
	 * @return the header of the column, or null if there is no such column
	 */
	public VSColumnHeader getColumnHeader(int columnIndex) {
		VSColumnHeader[] headers = getColumnHeaders();
		return columnIndex >= 0 && columnIndex < headers.length
				? headers[columnIndex]
				: null;
	}

	/**
	 * @param header
	 *            a column header
	 * @return the index of the column, -1 if not a column of this table
	 */
	public int getColumnIndex(VSColumnHeader header) {
		VSColumnHeader[] headers = getColumnHeaders();
		for (int i = 0; i < headers.length; i++) {
			if (headers[i] == header) {
				return i;
			}
		}
		return -1;
	}

	//*****************************************
	// Rows
	//*****************************************

	/**
	 * @return the rows
	 */
	public VSRow[] getRows() {
		VSRows rowsCnr = rows;
		return rowsCnr != null
				? rowsCnr.getRows()
				: VSRows.EMPTY_ROWS;
	}

	/**
	 * @return the number of rows
	 */
	public int getRowCount() {
		return getRows().length;
	}

	/**
	 * @param rowIndex
	 *            the row index
	 * @return the row, or null if there is no such row
	 */
	public VSRow getRow(int rowIndex) {
		VSRow[] allRows = getRows();
		return rowIndex >= 0 && rowIndex < allRows.length
				? allRows[rowIndex]
				: null;
	}

	/**
	 * Adds a row at the end of the table. The values are copied into the new cells: the array can be reused by
	 * the caller.
	 *
	 * @param values
	 *            the values of the cells, one per column; a null value is the null value of the type of the
	 *            column (String if unknown)
	 * @return the added row
	 */
	public VSRow addRow(Value[] values) {
		VSRows rowsCnr = rows;
		if (rowsCnr == null) {
			throw new IllegalStateException("VSTable " + getReferencePropName() + " has no rows container");
		}
		VSColumnHeader[] headers = getColumnHeaders();
		VSRow[] allRows = rowsCnr.getRows();
		VSRow row;
		try {
			int n = allRows.length;
			Atom rowAtom;
			do {
				rowAtom = Atom.get("r" + n++);
			} while (rowsCnr.getProp(rowAtom) != null);
			row = new VSRow(rowAtom);
			for (int i = 0; i < values.length; i++) {
				Atom cellAtom = i < headers.length
						? headers[i].getPropAtom()
						: Atom.get("c" + i);
				VSField cell = new VSField(cellAtom);
				Value value = values[i];
				if (value == null) {
					Value.Type type = allRows.length > 0 && allRows[0].getField(i) != null
							? allRows[0].getField(i).getRawValueType()
							: null;
					value = (type != null ? type : Value.Type.String).nullValue;
				}
				cell.setRawValue(value, (GProp<?>)null);
				row.addProp(cell);
			}
			rowsCnr.addProp(row);
		} catch (PropException e) {
			throw new IllegalStateException("Failed adding row to VSTable " + getReferencePropName(), e);
		}
		int rowIndex = allRows.length;
		for (IVSTableListener listener : getTableListeners()) {
			try {
				listener.onRowAdded(row, rowIndex);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onRowAdded", err);
			}
		}
		for (VSColumnHeader header : headers) {
			for (IVSColumnListener listener : header.getColumnListeners()) {
				try {
					listener.onRowAdded(header, row, rowIndex);
				} catch (Throwable err) {
					ILog.SEVERE(getClass(), "Failed invoking onRowAdded", err);
				}
			}
		}
		return row;
	}

	/**
	 * Removes a row.
	 *
	 * @param rowIndex
	 *            the index of the row
	 * @return true if removed, false if there is no such row
	 */
	public boolean removeRow(int rowIndex) {
		VSRow row = getRow(rowIndex);
		if (row == null || !rows.removeProp2(row)) {
			return false;
		}
		for (IVSTableListener listener : getTableListeners()) {
			try {
				listener.onRowRemoved(row, rowIndex);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onRowRemoved", err);
			}
		}
		for (VSColumnHeader header : getColumnHeaders()) {
			for (IVSColumnListener listener : header.getColumnListeners()) {
				try {
					listener.onRowRemoved(header, row, rowIndex);
				} catch (Throwable err) {
					ILog.SEVERE(getClass(), "Failed invoking onRowRemoved", err);
				}
			}
		}
		return true;
	}

	/**
	 * Removes all the rows.
	 */
	public void clear() {
		for (int i = getRowCount(); --i >= 0;) {
			removeRow(i);
		}
	}

	//*****************************************
	// Selection
	//*****************************************

	/**
	 * @return the selection type: {@link #SELECTION_NONE}, {@link #SELECTION_SINGLE} or
	 *         {@link #SELECTION_MULTIPLE}
	 */
	public int getSelectionType() {
		return getInt(SELECTION_TYPE_ATOM, SELECTION_NONE);
	}

	/**
	 * @return the first selected row, or null
	 */
	public VSRow getFirstSelectedRow() {
		for (VSRow row : getRows()) {
			if (row.isSelected()) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Selects a single row, deselecting the others.
	 *
	 * @param rowIndex
	 *            the index of the row to select, -1 to deselect all rows
	 * @param trigger
	 *            the property requesting the selection, may be null
	 * @return true if the selection changed
	 */
	public boolean setSelection(int rowIndex, IGProp<?> trigger) {
		VSRow[] allRows = getRows();
		boolean changed = false;
		if (rowIndex >= 0 && rowIndex < allRows.length) {
			changed = allRows[rowIndex].setSelected(true, trigger);
		}
		for (int i = 0; i < allRows.length; i++) {
			if (i != rowIndex) {
				changed |= allRows[i].setSelected(false, trigger);
			}
		}
		return changed;
	}

	//*****************************************
	// Notifications
	//*****************************************

	/**
	 * @return the listeners of this table, e.g. the UI lists showing its rows
	 */
	public List<IVSTableListener> getTableListeners() {
		return getComponentListeners(IVSTableListener.class);
	}

	/**
	 * The selection type changed: notifies {@link IVSComponentState.State#SELECTION_MODE_CHANGED}.
	 */
	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		switch (event.getEventID()) {
		case GEvent.VALUE:
		case GEvent.ADDED:
		case GEvent.REMOVED:
			GProp<?> target = event.getEventTarget();
			if (target != null && target.getParent() == this && SELECTION_TYPE_ATOM.equals(target.getPropAtom())) {
				notifyStateChanged(IVSComponentState.State.SELECTION_MODE_CHANGED, true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void notifyStateChanged(IVSComponentState.State state, boolean value) {
		super.notifyStateChanged(state, value);
		for (IVSTableListener listener : getTableListeners()) {
			try {
				listener.onStateChanged(this, state, value);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onStateChanged", err);
			}
		}
	}

	/**
	 * A state of a row changed: notifies the listeners; a selection change is notified as single selection change
	 * (and the other rows are deselected) for a single selection table, as table selection state change for a
	 * multiple selection table.
	 *
	 * @param row
	 *            the row
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state
	 */
	void notifyRowStateChanged(VSRow row, IVSComponentState.State state, boolean value) {
		for (IVSTableListener listener : getTableListeners()) {
			try {
				listener.onRowStateChanged(row, state, value);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onRowStateChanged", err);
			}
		}
		if (state != IVSComponentState.State.SELECTED) {
			return;
		}
		int rowIndex = row.getRowIndex();
		switch (getSelectionType()) {
		case SELECTION_SINGLE:
			if (value) {
				// Only one selected row
				for (VSRow other : getRows()) {
					if (other != row) {
						other.setSelected(false);
					}
				}
				notifySingleSelectionChanged(rowIndex);
			} else if (getFirstSelectedRow() == null) {
				notifySingleSelectionChanged(-1);
			}
			break;
		case SELECTION_MULTIPLE:
			for (IVSTableListener listener : getTableListeners()) {
				try {
					listener.onStateChanged(this, IVSComponentState.State.SELECTED, value);
				} catch (Throwable err) {
					ILog.SEVERE(getClass(), "Failed invoking onStateChanged", err);
				}
			}
			break;
		default:
			break;
		}
		for (VSColumnHeader header : getColumnHeaders()) {
			for (IVSColumnListener listener : header.getColumnListeners()) {
				try {
					listener.onSelectionChanged(header, row, rowIndex, value);
				} catch (Throwable err) {
					ILog.SEVERE(getClass(), "Failed invoking onSelectionChanged", err);
				}
			}
		}
	}

	private void notifySingleSelectionChanged(int rowIndex) {
		for (IVSTableListener listener : getTableListeners()) {
			try {
				listener.onSingleSelectionChanged(this, rowIndex);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onSingleSelectionChanged", err);
			}
		}
		for (VSColumnHeader header : getColumnHeaders()) {
			for (IVSColumnListener listener : header.getColumnListeners()) {
				try {
					listener.onSingleSelectionChanged(header, rowIndex);
				} catch (Throwable err) {
					ILog.SEVERE(getClass(), "Failed invoking onSingleSelectionChanged", err);
				}
			}
		}
	}

	/**
	 * A state of a cell changed: notifies the listeners of the table and of the column of the cell.
	 *
	 * @param cell
	 *            the cell
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state
	 */
	void notifyCellStateChanged(VSField cell, IVSComponentState.State state, boolean value) {
		for (IVSTableListener listener : getTableListeners()) {
			try {
				listener.onCellStateChanged(cell, state, value);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onCellStateChanged", err);
			}
		}
		VSColumnHeader header = getColumnHeader(cell.getColumnIndex());
		if (header != null) {
			for (IVSColumnListener listener : header.getColumnListeners()) {
				try {
					listener.onStateChanged(header, cell, state, value);
				} catch (Throwable err) {
					ILog.SEVERE(getClass(), "Failed invoking onStateChanged", err);
				}
			}
		}
	}

	/**
	 * The value of a cell changed: fires the OnVSChange callbacks of the row, the column and the table, and
	 * notifies the listeners of the table and of the column of the cell.
	 *
	 * @param cell
	 *            the cell
	 * @param value
	 *            the new raw value
	 * @param trigger
	 *            the property that triggered the change, may be null
	 * @param postProcessing
	 *            post processing of the change
	 */
	public void notifyFieldChanged(VSField cell, Value value, GProp<?> trigger, IPostEventProcessing postProcessing) {
		VSColumnHeader header = getColumnHeader(cell.getColumnIndex());
		VirtualSpace vs = getVirtualSpace();
		if (vs != null && vs.isPropVirtualized()) {
			VSRow row = cell.getRow();
			if (row != null) {
				vs.fireVSChange(row, trigger);
			}
			if (header != null) {
				vs.fireVSChange(header, trigger);
			}
			vs.fireVSChange(this, trigger);
		}
		for (IVSTableListener listener : getTableListeners()) {
			try {
				listener.onCellValueChanged(cell, value, trigger, postProcessing);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onCellValueChanged", err);
			}
		}
		if (header != null) {
			for (IVSColumnListener listener : header.getColumnListeners()) {
				try {
					listener.onCellValueChanged(header, cell, value, trigger, postProcessing);
				} catch (Throwable err) {
					ILog.SEVERE(getClass(), "Failed invoking onCellValueChanged", err);
				}
			}
		}
	}

	//*****************************************
	// Work units
	//*****************************************

	/**
	 * Checks whether this table is free of work in progress in its VirtualSpace (see {@link VSWorkUnit}).
	 *
	 * @param freeCallback
	 *            callback run when the table gets free if it is busy; run at once if free and isAddListener is
	 *            true
	 * @param isAddListener
	 *            true to run the callback at once if the table is free
	 * @return true if free
	 */
	public boolean isFree(Runnable freeCallback, boolean isAddListener) {
		VirtualSpace vs = getVirtualSpace();
		if (vs == null) {
			if (isAddListener) {
				freeCallback.run();
			}
			return true;
		}
		return vs.isFree(freeCallback, isAddListener, this);
	}
}
