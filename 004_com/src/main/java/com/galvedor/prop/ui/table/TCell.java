package com.galvedor.prop.ui.table;

import com.galvedor.prop.IGProp;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;

import java.util.Objects;

/**
 * The content of a row cell of a table component, as given by the content provider
 * ({@link ITableContentProvider#getRowCell(Object, int, int)}): its text (a {@link String} or a {@link KString})
 * and whether the cell is selected.
 * <p>
 * A cell is immutable: a change of its selection gives a new cell ({@link #withSelection(boolean, IGProp)}). When a
 * cell is put into a {@link TableCell}, the table cell holds its own copy: two such cells are equal when they show
 * the same row cell of the content provider (e.g. the same VS field) with the same text and selection, so that a
 * cell selection is unchanged when the rows are rebuilt.
 */
public class TCell {

	/** An empty cell, not selected. */
	public static final TCell EMPTY = new TCell("");

	/** An empty cell, selected. */
	public static final TCell EMPTY_CELL_SELECTED = new TCell("", true);

	/** the text: a String or a KString */
	private final Comparable<?> value;

	private final boolean cellSelected;

	/** the property that set the selection state, may be <code>null</code> */
	private final IGProp<?> selectionSource;

	/** the table cell holding this cell, <code>null</code> if not held */
	private final TableCell tableCell;

	/**
	 * @param value the text of the cell: a {@link String} or a {@link KString}; <code>null</code> is an empty text
	 */
	public TCell(Comparable<?> value) {
		this(value, false);
	}

	/**
	 * @param value    the text of the cell: a {@link String} or a {@link KString}; <code>null</code> is an empty text
	 * @param selected <code>true</code> if the cell is selected
	 */
	public TCell(Comparable<?> value, boolean selected) {
		this(value, selected, null, null);
	}

	private TCell(Comparable<?> value, boolean selected, IGProp<?> selectionSource, TableCell tableCell) {
		this.value = (value != null) ? value : "";
		this.cellSelected = selected;
		this.selectionSource = selectionSource;
		this.tableCell = tableCell;
	}

	/**
	 * @return the text of the cell: a {@link String} or a {@link KString}, never <code>null</code>
	 */
	public Comparable<?> getValue() {
		return value;
	}

	/**
	 * @return the text of the cell as a plain string
	 */
	public String getText() {
		return (value instanceof KString) ? ((KString)value).getPLAINString(IKStringInfoProvider.getKStringInfoProviderInstance()) : value.toString();
	}

	/**
	 * @return <code>true</code> if the cell is selected
	 */
	public boolean isCellSelected() {
		return cellSelected;
	}

	/**
	 * @return the property that set the selection state of the cell (e.g. the table cell when the user selected it
	 *         in the client), or <code>null</code>
	 */
	public IGProp<?> getSelectionSource() {
		return selectionSource;
	}

	/**
	 * @param selected the selection state
	 * @param source   the property setting the selection state, may be <code>null</code>
	 * @return this cell if it already has the selection state, otherwise a copy of this cell with the selection
	 *         state
	 */
	public TCell withSelection(boolean selected, IGProp<?> source) {
		return (selected == cellSelected) ? this : new TCell(value, selected, source, tableCell);
	}

	/**
	 * @param cell a table cell
	 * @return <code>true</code> if this cell is (or was, before the rows were rebuilt) the content of the table
	 *         cell: held by it, or held by a cell showing the same row cell of the content provider
	 */
	boolean isContentOf(TableCell cell) {
		if (tableCell == cell) {
			return true;
		}
		Object cellValue = (tableCell != null) ? tableCell.getCellValue() : null;
		return cellValue != null && cellValue == cell.getCellValue();
	}

	/**
	 * @return this cell if held by the table cell, otherwise a copy of this cell held by it
	 */
	TCell bind(TableCell owner) {
		return (owner == tableCell) ? this : new TCell(value, cellSelected, selectionSource, owner);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof TCell)) {
			return false;
		}
		TCell other = (TCell)obj;
		if (other.cellSelected != cellSelected || !value.equals(other.value)) {
			return false;
		}
		if (tableCell == other.tableCell) {
			return true;
		}
		if (tableCell == null || other.tableCell == null) {
			return false;
		}
		Object cellValue = tableCell.getCellValue();
		return cellValue != null && cellValue == other.tableCell.getCellValue();
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, cellSelected);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getText() + (cellSelected ? ",selected" : "")
				+ (tableCell != null ? ",cell=" + tableCell.getFullPropName() : "") + "]";
	}
}
