package com.galvedor.prop.ui.table;

/**
 * The provider of the contents of a table component: its header and header cells, its rows and row cells (see
 * {@link DefaultTableContentProvider}, which shows the rows of the VS table of the component).
 *
 * @param <HEADER>      the type of the header
 * @param <HEADER_CELL> the type of a header cell
 * @param <ROW>         the type of a row
 * @param <CELL>        the type of a row cell
 */
public interface ITableContentProvider<HEADER, HEADER_CELL, ROW, CELL> {

	/**
	 * The provider is attached to the table: reads the columns and the VS table of the table.
	 *
	 * @param uiTable the table
	 */
	void onInitialize(UITable uiTable);

	/**
	 * The columns or the VS table of the table changed: reads them again.
	 */
	void onReinitialized();

	/**
	 * The provider is detached from the table.
	 */
	void dispose();

	/**
	 * @return the header of the contents
	 */
	HEADER getHeader();

	/**
	 * @param header the header
	 * @return the cells of the header, one per column of the table
	 */
	HEADER_CELL[] getHeaderCells(HEADER header);

	/**
	 * @return the rows of the contents, never <code>null</code>
	 */
	ROW[] getRows();

	/**
	 * @param row a row
	 * @return the cells of the row, one per column of the table (an element may be <code>null</code>)
	 */
	CELL[] getRowCells(ROW row);

	/**
	 * @param row a row
	 * @return <code>true</code> if the row is selected (multiple selection)
	 */
	boolean isRowSelected(ROW row);

	/**
	 * @return the first selected row (single selection), or <code>null</code>
	 */
	ROW getFirstSelectedRow();

	/**
	 * @param row  a row
	 * @param nRow the index of the row among the shown rows
	 * @return the style of the row, passed to {@link #getRowCell(Object, int, int)} for its cells
	 */
	int getRowStyle(ROW row, int nRow);

	/**
	 * The selection of a row shown by the table changed (in the client or through the table).
	 *
	 * @param tableRow the row of the table, source of the change
	 * @param row      the row of the contents
	 * @param selected the new selection state
	 */
	void onRowSelection(TableRow tableRow, ROW row, boolean selected);

	/**
	 * @param cell a row cell, may be <code>null</code>
	 * @return <code>true</code> if the cell is selected
	 */
	boolean isRowCellSelected(CELL cell);

	/**
	 * @param cell  a row cell, may be <code>null</code>
	 * @param color the color index of the row: <code>0</code> for even, <code>1</code> for odd shown rows
	 * @param style the style of the row ({@link #getRowStyle(Object, int)})
	 * @return the content shown for the cell, never <code>null</code>
	 */
	TCell getRowCell(CELL cell, int color, int style);

	/**
	 * The content of a shown cell changed (its selection, in the client or through the table).
	 *
	 * @param cell  the row cell
	 * @param tCell the new content
	 */
	void onCellUpdated(CELL cell, TCell tCell);
}
