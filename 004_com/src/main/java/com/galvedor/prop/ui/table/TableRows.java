/*
 * Holds a table's rows as child props and answers row and cell selection queries over them.
 * insertRow builds a TableRow from parallel cell and value arrays and inserts it at a given child
 * position. The selection methods walk getProps() in order and count only TableRow children, so a
 * row index means a position among rows. Per-row state is read and written through TableRow, and
 * each setter returns true when at least one row reports that its state changed.
 * validateChildPropInValue is the hook that rejects any child that is not a TableRow.
 */
package com.galvedor.prop.ui.table;

import com.galvedor.IntArrayList;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSRow;

import java.util.ArrayList;

public final class TableRows extends PropCnr {
    /**
     * Shared zero-length results that getSelectedRows and getSelectedCells return when nothing is
     * selected, so callers always get a non-null array without a new allocation.
     */
    public static final TableRow[] EMPTY_ROWS = new TableRow[0];
    public static final TCell[] EMPTY_CELLS = new TCell[0];

    /**
     * Both constructors call setPropVolatile, so the container is marked volatile however it is
     * built.
     */
    public TableRows() {
        setPropVolatile();
    }

    TableRows(Atom atom) {
        super(atom);
        this.setPropVolatile();
    }

    @Override
    protected boolean doPropEqualsArrayValues() {
        return true;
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
        if (!(prop instanceof TableRow)) {
            throw new PropException(this, "Child property not TableRow: " + prop);
        }
    }

    @Override
    public TableRows clone() {
        try {
            return (TableRows)super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    public UITable getTable() {
        return this.getParent(UITable.class);
    }

    /**
     * Counts every child prop, not only TableRow children.
     */
    int finishChildren() {
        return this.getPropCount();
    }

    /**
     * cells and values are read in parallel, so values must be at least as long as cells or the
     * loop throws ArrayIndexOutOfBoundsException. Cells are named by position: three cells give
     * TableCells named "0", "1" and "2" holding values[0], values[1] and values[2]. The selected
     * state is set before the row is inserted at index.
     */
    void insertRow(int index, TCell[] cells, Object[] values, Object vsRow, boolean selected) throws PropException {
        TableRow row = new TableRow(this.createUniqueAtom(""));
        row.vsRow = vsRow;
        int cellIndex = 0;
        TCell[] cellArray = cells;
        int count = cells.length;

        for(int i = 0; i < count; ++i) {
            TCell cell = cellArray[i];
            row.addProp(new TableCell(Atom.get(Integer.toString(cellIndex)), cell, values[cellIndex]));
            ++cellIndex;
        }

        if (selected) {
            row.setSelectedState(true);
        }

        this.insertProp(row, index);
    }

    /**
     * System.arraycopy throws ArrayStoreException if any child is not a TableRow.
     */
    public TableRow[] getRows() {
        GProp<?>[] props = this.getProps();
        int length = props.length;
        TableRow[] rows = new TableRow[length];
        System.arraycopy(props, 0, rows, 0, length);
        return rows;
    }

    /**
     * Matches vsRow by identity (==), not equals, returns the first match and returns null when no
     * row holds that object.
     */
    TableRow findRow(VSRow vsRow) {
        GProp<?>[] props = this.getProps();
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow && ((TableRow)prop).vsRow == vsRow) {
                return (TableRow)prop;
            }
        }

        return null;
    }

    /**
     * Returns the position of the first selected row among TableRow children, or -1 when none is
     * selected. For children [row A, row B selected], this gives 1.
     */
    int getSelectedIndex() {
        GProp<?>[] props = this.getProps();
        int rowIndex = 0;
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow) {
                if (((TableRow)prop).isSelected()) {
                    return rowIndex;
                }

                ++rowIndex;
            }
        }

        return -1;
    }

    /**
     * Returns the first selected TableRow child, or null when none is selected. It changes no
     * state.
     */
    TableRow attachChildren() {
        GProp<?>[] props = this.getProps();
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow && ((TableRow)prop).isSelected()) {
                return (TableRow)prop;
            }
        }

        return null;
    }

    /**
     * Single selection: every other row is cleared inside the loop, and the target row is selected
     * only after the loop ends. An index of -1 or past the last row clears every row and selects
     * none. The result is true if any row's state changed, whether by clearing or by selecting.
     */
    boolean setSelectedIndex(int index) {
        boolean changed = false;
        int rowIndex = 0;
        TableRow selectedRow = null;
        GProp<?>[] props = this.getProps();
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow) {
                if (rowIndex == index) {
                    selectedRow = (TableRow)prop;
                }
                else if (((TableRow)prop).setSelectedState(false)) {
                    changed = true;
                }

                ++rowIndex;
            }
        }

        if (selectedRow != null && selectedRow.setSelectedState(true)) {
            changed = true;
        }

        return changed;
    }

    /**
     * Positions come out in ascending order, because rows are visited in child order.
     */
    int[] getSelectedIndices() {
        IntArrayList list = new IntArrayList();
        int rowIndex = 0;
        GProp<?>[] props = this.getProps();
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow) {
                if (((TableRow)prop).isSelected()) {
                    list.add(rowIndex);
                }

                ++rowIndex;
            }
        }

        return list.toArray();
    }

    /**
     * The list is created only when the first selected row is found, so the common empty case
     * allocates nothing beyond the props array.
     */
    TableRow[] getSelectedRows() {
        ArrayList list = null;
        GProp<?>[] props = this.getProps();
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow) {
                TableRow row = (TableRow)prop;
                if (row.isSelected()) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }

                    list.add(row);
                }
            }
        }

        return list != null ? (TableRow[])list.toArray(new TableRow[list.size()]) : EMPTY_ROWS;
    }

    /**
     * A row ends up selected exactly when its position appears in indices, and every other row is
     * cleared. Duplicate or out-of-range indices have no effect. For three rows and indices {0,
     * 2}, rows 0 and 2 are selected and row 1 is cleared. Each row scans the whole array, so the
     * cost is rows times indices.
     */
    boolean setSelectedIndices(int[] indices) {
        boolean changed = false;
        int rowIndex = 0;
        GProp<?>[] props = this.getProps();
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow) {
                boolean select = false;
                int[] indexArray = indices;
                int indexCount = indices.length;

                for(int j = 0; j < indexCount; ++j) {
                    int selectedIndex = indexArray[j];
                    if (selectedIndex == rowIndex) {
                        select = true;
                        break;
                    }
                }

                if (((TableRow)prop).setSelectedState(select)) {
                    changed = true;
                }

                ++rowIndex;
            }
        }

        return changed;
    }

    /**
     * Same rule as setSelectedIndices, but rows are matched by identity against the given array,
     * not by position.
     */
    boolean setSelectedRows(TableRow[] rows) {
        boolean changed = false;
        GProp<?>[] props = this.getProps();
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow) {
                boolean select = false;
                TableRow[] rowArray = rows;
                int rowCount = rows.length;

                for(int j = 0; j < rowCount; ++j) {
                    TableRow row = rowArray[j];
                    if (row == prop) {
                        select = true;
                        break;
                    }
                }

                if (((TableRow)prop).setSelectedState(select)) {
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Each row receives the list built so far, which may still be null, and returns it, possibly
     * newly created. Cells therefore come out in row order.
     */
    TCell[] getSelectedCells() {
        ArrayList list = null;
        GProp<?>[] props = this.getProps();
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow) {
                list = ((TableRow)prop).collectSelectedCells(list);
            }
        }

        return list != null ? (TCell[])list.toArray(new TCell[list.size()]) : EMPTY_CELLS;
    }

    /**
     * Every row receives the full cells array and applies whatever part of it belongs to it. The
     * result is true if any row reports a change.
     */
    boolean setSelectedCells(TCell[] cells) {
        boolean changed = false;
        GProp<?>[] props = this.getProps();
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow && ((TableRow)prop).selectCells(cells)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Each row is passed its own position together with both index arrays, and TableRow decides
     * which of its cells those arrays select.
     */
    boolean setCellSelection(int[] rowIndices, int[] columnIndices) {
        boolean changed = false;
        int rowIndex = 0;
        GProp<?>[] props = this.getProps();
        GProp<?>[] all = props;
        int count = props.length;

        for(int i = 0; i < count; ++i) {
            GProp<?> prop = all[i];
            if (prop instanceof TableRow) {
                if (((TableRow)prop).selectCellsByIndex(rowIndex, rowIndices, columnIndices)) {
                    changed = true;
                }

                ++rowIndex;
            }
        }

        return changed;
    }
}
