package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

/**
 * Listener of a VS table, e.g. a UI list or table showing its rows: registered by a {@link VSTableReference} for
 * its owner when the reference is resolved.
 */
public interface IVSTableListener extends IVSComponentListener {

	/**
	 * A reference of the listener has been resolved to the table.
	 *
	 * @param reference
	 *            the resolved reference
	 * @param table
	 *            the referenced table
	 */
	void onResolved(VSRelativeReference<?> reference, VSTable table);

	/**
	 * A reference of the listener to the table is broken.
	 *
	 * @param reference
	 *            the broken reference
	 * @param table
	 *            the previously referenced table
	 */
	void onBroken(VSRelativeReference<?> reference, VSTable table);

	/**
	 * A state of the table has changed, including {@link IVSComponentState.State#SELECTED} when the selection of
	 * its rows changed and {@link IVSComponentState.State#SELECTION_MODE_CHANGED}.
	 *
	 * @param table
	 *            the table
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state
	 */
	void onStateChanged(VSTable table, IVSComponentState.State state, boolean value);

	/**
	 * The single selected row of a single selection table has changed.
	 *
	 * @param table
	 *            the table
	 * @param rowIndex
	 *            the index of the selected row, -1 for none
	 */
	void onSingleSelectionChanged(VSTable table, int rowIndex);

	/**
	 * A row has been added to the table.
	 *
	 * @param row
	 *            the added row
	 * @param rowIndex
	 *            the index of the row
	 */
	void onRowAdded(VSRow row, int rowIndex);

	/**
	 * A row has been removed from the table.
	 *
	 * @param row
	 *            the removed row
	 * @param rowIndex
	 *            the index the row had
	 */
	void onRowRemoved(VSRow row, int rowIndex);

	/**
	 * A state of a row has changed.
	 *
	 * @param row
	 *            the row
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state
	 */
	void onRowStateChanged(VSRow row, IVSComponentState.State state, boolean value);

	/**
	 * A state of a cell (a field of a row) has changed.
	 *
	 * @param cell
	 *            the cell
	 * @param state
	 *            the changed state
	 * @param value
	 *            the new value of the state
	 */
	void onCellStateChanged(VSField cell, IVSComponentState.State state, boolean value);

	/**
	 * The value of a cell (a field of a row) has changed.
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
	void onCellValueChanged(VSField cell, Value value, GProp<?> trigger, IPostEventProcessing postProcessing);
}
