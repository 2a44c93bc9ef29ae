package com.galvedor.prop.ui.table;

/**
 * A filter of the rows of a table component: it selects the rows shown, e.g. the rows whose filter column texts
 * match the filter text of the table (see {@link DefaultTableFilter}).
 *
 * @param <ROW>  the type of a row
 * @param <CELL> the type of a row cell
 */
public interface ITableFilter<ROW, CELL> {

	/**
	 * The filter is attached to the table.
	 *
	 * @param table the table
	 */
	void onInitialize(UITable table);

	/**
	 * Reads the filter settings of the table (filter text, operation, case sensitivity, filter columns) before the
	 * rows are filtered.
	 */
	void initializeFilter();

	/**
	 * The columns or the VS table of the table changed.
	 */
	void onReinitialized();

	/**
	 * The filter is detached from the table.
	 */
	void dispose();

	/**
	 * @param row   a row
	 * @param cells the cells of the row, one per column of the table
	 * @return <code>true</code> if the row is shown
	 */
	boolean select(ROW row, CELL[] cells);

	/**
	 * How the filter text is compared with the texts of the filter columns.
	 */
	public enum Op {
		/** The text equals the filter text. */
		EXACT,
		/** The text starts with the filter text. */
		STARTS_WITH,
		/** The text contains the filter text. */
		CONTAINS,
		/** The text matches the filter text holding the wildcards <code>*</code> and <code>?</code>. */
		WILDCARD;
	}
}
