/*
 * A table column component that keeps a filterColumn flag, reads its hidden, unhidable and cell
 * alignment settings from its own props, and follows a VS column header through reference-owner
 * callbacks. Its table is found through its parent container, which is asked for its UITable
 * parent. onEventSelf keeps the filterColumn field in step with the boolean prop of that name. A
 * change refreshes the table only while the table has a filter text. onResolved and onBroken set
 * and clear the cached column header, and the remaining column listener callbacks do nothing.
 */
package com.galvedor.prop.ui.table;

import com.galvedor.RunMode;
import com.galvedor.Size;
import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.text.IUIHTMLTextComponent;
import com.galvedor.prop.vs.IVSColumnListener;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSTableColumnReferenceOwner;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VSTableReference;

public class UITableColumn extends UIComp implements IUIHTMLTextComponent, IVSColumnListener, IVSTableColumnReferenceOwner {
	public static final String ROW_CELL_HORIZONTAL_ALIGN = "cellHAlign";
	public static final String ROW_CELL_VERTICAL_ALIGN = "cellVAlign";
	public static final String FILTER_COLUMN ="filterColumn";
	
	private VSColumnHeader columnHeader;
	/**
	 * Mirrors the "filterColumn" prop, which onEventSelf reads with a default of true, so a column
	 * takes part in filtering unless that prop says otherwise.
	 */
	private boolean filterColumn = true;
	
	public UITableColumn() {
	}

	public UITableColumn(Atom atom) {
		super(atom);
	}

	public UITableColumn(Atom atom, GProp<?>[] props) throws PropException {
		super(atom, props);
	}

	public final int getDeviceType() {
		return 0;
	}

	public UITableColumn clone() {
		return (UITableColumn) super.clone();
	}
	
	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		if(!RunMode.isDesignerRunMode() || !this.isPropCommunicating()) {
			switch(event.getEventID()){
			case 1:	
			case 2:
			case 3:
				GProp<?> propEvent = event.getEventTarget();
				if(propEvent instanceof BoolProp &&
				FILTER_COLUMN.equals(propEvent.getPropName())) {
					this.setFilterColumn(getBool(FILTER_COLUMN, true));
				}
				break;
			}
		}
	}
	
	public boolean isFilterColumn() {
		return filterColumn;
	}
	/**
	 * Returns true whenever the value changes, even if there is no table or no filter text and so
	 * no refresh happens. The refresh is sent code 2 and a reason string that names this column.
	 */
	public boolean setFilterColumn(boolean value) {
		if(value != filterColumn) {
			filterColumn = value;
			UITable table = this.getTable();
			if(table !=  null ) {
				if (table.getFilterText() != null ) {
					table.refreshTable(2, "setFilterColumn=" + value +", " + this.getPropName());
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null when the column has no parent container.
	 */
	public UITable getTable() {
		PropCnr tableRows = this.getParent();
		return tableRows != null ?tableRows.getParent(UITable.class) : null;
	}
	
	public boolean isUnhidable() {
		return this.getBool("unhidable");
	}

	public boolean setUnhidable(boolean unhidable) {
		return this.setBool("unhidable", unhidable);
	}
	
	
	public boolean isHidden() {
		return this.getBool("hidden");
	}

	public boolean setHidden(boolean hidden) {
		return this.setBool("hidden", hidden);
	}

	public int getRowCellHorizontalAlignment() {
		return this.getInt(ROW_CELL_HORIZONTAL_ALIGN);
	}
	public int getRowCellVerticalAlignment() {
		return this.getInt(ROW_CELL_VERTICAL_ALIGN);
	}
	
	

	@Override
	public Value.Type getBestVSColumnHeaderValueType(VSRelativeReference<?> caller) {
		return Value.Type.String;
	}

	public VSColumnHeader getVSColumn() {
		return this.columnHeader;
	}
	
	public VSTable getVSTable() {
		UITable table = getTable();
		return table != null ? table.getVSTable() : null;
        
	}

	public VSTable getVSTable(VSTableColumnReference caller) {
		return getVSTable();
	}

	/**
	 * getTable() is used without a null check here, so the column must already be attached to a
	 * UITable.
	 */
	public VSReferenceOwnerData<VSTable, VSTableReference> getVSTableReferenceOwnerData() {
		return getTable().getVSTableReferenceOwnerData();
	}

	/**
	 * The header is stored even when no table is attached; only the log entry needs the table.
	 */
	public void onResolved(VSRelativeReference<?> caller, VSColumnHeader column) {
		this.columnHeader = column;
		UITable table = this.getTable();	
		if(table != null) {
			table.logTableEvent("onResolved-column: "+column.getReferencePropName());
        }
        
    }

    /**
     * The cached header is cleared only if the broken column is the one cached, so a late callback
     * for an earlier header leaves the current one in place.
     */
    public void onBroken(VSRelativeReference<?> caller, VSColumnHeader column) {
		if (column == this.columnHeader) {
			this.columnHeader = null;
            UITable table = this.getTable();
            if(table != null) {
                table.logTableEvent("onBroken-column: "+column.getReferencePropName());
            }
        }
        
    }

    /**
     * This and the other listener callbacks below are empty, so the column reacts to none of the
     * state, selection, row or cell value changes it is told about.
     */
    public void onStateChanged(VSColumnHeader column, IVSComponentState.State state, boolean priority) {
    }

    public void onSingleSelectionChanged(VSColumnHeader column, int oldSelectedRowIndex) {
    }

    public void onSelectionChanged(VSColumnHeader column, VSRow row, int changeType, boolean multiple) {
    }

    public void onRowAdded(VSColumnHeader column, VSRow row, int index) {
    }

    public void onRowRemoved(VSColumnHeader column, VSRow row, int index) {
    }

    public void onStateChanged(VSColumnHeader column, VSField field, IVSComponentState.State state, boolean priority) {
    }

    public void onCellValueChanged(VSColumnHeader column, VSField field, Value newValue, GProp<?> requester, IPostEventProcessing postEventProcessing) {
    }

	@Override
	public Size getApproximateSize() {
		return new Size(0, 0);
    }
 
}
