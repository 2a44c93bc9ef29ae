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
}
