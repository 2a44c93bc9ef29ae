package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

/**
 * Listener of a VS table column, e.g. a UI table column: registered by a {@link VSColumnReference} for its owner
 * when the reference is resolved.
 */
public interface IVSColumnListener extends IVSColumnBestValueListener, IVSComponentListener {

	/**
	 * A reference of the listener has been resolved to the column.
	 *
	 * @param reference
	 *            the resolved reference
	 * @param column
	 *            the referenced column header
	 */
	void onResolved(VSRelativeReference<?> reference, VSColumnHeader column);

	/**
	 * A reference of the listener to the column is broken.
	 *
	 * @param reference
	 *            the broken reference
	 * @param column
	 *            the previously referenced column header
	 */
	void onBroken(VSRelativeReference<?> reference, VSColumnHeader column);

	/**
	 * A state of the column header has changed.
	 *
	 * @param column
	 *            the column header
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state
	 */
	void onStateChanged(VSColumnHeader column, IVSComponentState.State state, boolean value);

	/**
	 * The single selected row of the table of the column has changed.
	 *
	 * @param column
	 *            the column header
	 * @param rowIndex
	 *            the index of the selected row, -1 for none
	 */
	void onSingleSelectionChanged(VSColumnHeader column, int rowIndex);

	/**
	 * The selection of a row of the table of the column has changed.
	 *
	 * @param column
	 *            the column header
	 * @param row
	 *            the row
	 * @param rowIndex
	 *            the index of the row
	 * @param selected
	 *            true if the row is selected
	 */
	void onSelectionChanged(VSColumnHeader column, VSRow row, int rowIndex, boolean selected);

	/**
	 * A row has been added to the table of the column.
	 *
	 * @param column
	 *            the column header
	 * @param row
	 *            the added row
	 * @param rowIndex
	 *            the index of the row
	 */
	void onRowAdded(VSColumnHeader column, VSRow row, int rowIndex);

	/**
	 * A row has been removed from the table of the column.
	 *
	 * @param column
	 *            the column header
	 * @param row
	 *            the removed row
	 * @param rowIndex
	 *            the index the row had
	 */
	void onRowRemoved(VSColumnHeader column, VSRow row, int rowIndex);

	/**
	 * A state of a cell of the column has changed.
	 *
	 * @param column
	 *            the column header
	 * @param cell
	 *            the cell
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state
	 */
	void onStateChanged(VSColumnHeader column, VSField cell, IVSComponentState.State state, boolean value);

	/**
	 * The value of a cell of the column has changed.
	 *
	 * @param column
	 *            the column header
	 * @param cell
	 *            the cell
	 * @param value
	 *            the new raw value
	 * @param trigger
	 *            the property that triggered the change, may be null
	 * @param postProcessing
	 *            post processing of the change
	 */
	void onCellValueChanged(VSColumnHeader column, VSField cell, Value value, GProp<?> trigger,
			IPostEventProcessing postProcessing);
}
