package com.galvedor.prop.ui.table;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Size;
import com.galvedor.Value;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.IUISelectionListener;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.selection.CellSelection;
import com.galvedor.prop.ui.selection.IUICellSelectionComp;
import com.galvedor.prop.ui.selection.IUIIndexedSelection;
import com.galvedor.prop.ui.selection.IUISelection;
import com.galvedor.prop.ui.selection.IUISingleIndexedSelectionComp;
import com.galvedor.prop.ui.selection.MultipleIndiciesSelection;
import com.galvedor.prop.ui.selection.SingleIndexSelection;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSTableListener;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.prop.vs.VirtualSpace;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A table component: its columns ({@link UITableColumn}) are its components, its rows ({@link TableRow}, held by
 * the {@link TableRows} container {@link #ROWS_ATOM}) are built by its content provider
 * ({@link ITableContentProvider}, by default a {@link DefaultTableContentProvider} showing the rows of the VS table
 * {@link Atom#VSTABLE}) and filtered by its filter ({@link ITableFilter}, by default a {@link DefaultTableFilter}
 * matching the filter text against the texts of the filter columns).
 * <p>
 * The selection is the selection of rows ({@link SingleIndexSelection} or {@link MultipleIndiciesSelection}
 * according to the selection type), or the selection of cells ({@link CellSelection}) when cell selection is
 * enabled ({@link #CELL_SELECTION}). A selection change in the client or through the API is passed on to the content
 * provider, a selection change of the VS table is shown in the table.
 */
public class UITable extends UIContainer implements IUICellSelectionComp, IUISingleIndexedSelectionComp, IVSTableListener {

	/** Atom of the rows container */
	public static final Atom ROWS_ATOM = Atom.get("rows");

	/** Boolean property: cells (not rows) are selected */
	public static final String CELL_SELECTION = "cellSelection";

	/** String property: the filter text, the filter is active if not empty */
	public static final String FILTER_TEXT = "filterText";

	/** String property: the filter operation, a name of {@link ITableFilter.Op} (default: CONTAINS) */
	public static final String FILTER_OPERATION = "filterOp";

	/** Boolean property: the filter is case sensitive */
	public static final String FILTER_CASE_SENSITIVE = "filterCase";

	/** Integer property: the selection type (0 none, 1 single, 2 multiple), by default the one of the VS table */
	public static final String SELECTION_TYPE = "selType";

	/** Refresh flag: the columns or the VS table changed, the content provider and the filter are reinitialized */
	public static final int REFRESH_COLUMNS = 1;

	/** Refresh flag: the rows are read again from the content provider and filtered */
	public static final int REFRESH_ROWS = 2;

	/** Refresh flags: all */
	public static final int REFRESH_ALL = REFRESH_COLUMNS | REFRESH_ROWS;

	private TableRows rows;
	private VSTable vsTable;
	private ITableContentProvider<?, ?, ?, ?> contentProvider;
	private ITableFilter<?, ?> tableFilter;
	private int pendingRefresh = REFRESH_ALL;
	private boolean refreshScheduled;
	/** the thread updating the table from its contents: the changes it makes are not passed on to the contents */
	private volatile Thread updatingThread;
	private Method onUISelectionMethod;
	private GenericListener<IUISelectionListener> selectionListeners;

	public UITable() {
	}

	@Override
	public UITable clone() {
		UITable clone = (UITable)super.clone();
		clone.vsTable = null;
		clone.contentProvider = null;
		clone.tableFilter = null;
		clone.pendingRefresh = REFRESH_ALL;
		clone.refreshScheduled = false;
		clone.updatingThread = null;
		clone.selectionListeners = null;
		return clone;
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		rows = maybeAddProp(new TableRows(ROWS_ATOM));
	}

	@Override
	public void getPredefinedProps() {
		rows = getProp(ROWS_ATOM, TableRows.class);
		super.getPredefinedProps();
	}

	@Override
	public final int getDeviceType() {
		return 0;
	}

	@Override
	public Size getApproximateSize() {
		return new Size(300, 200);
	}

	// -----------------------------------------------------------------
	// Columns and VS table
	// -----------------------------------------------------------------

	/**
	 * @return the columns of the table, in order
	 */
	public UITableColumn[] getColumns() {
		List<UITableColumn> list = new ArrayList<>();
		for (UIComp comp : getComponents()) {
			if (comp instanceof UITableColumn column) {
				list.add(column);
			}
		}
		return list.toArray(new UITableColumn[list.size()]);
	}

	/**
	 * @return the VS column headers of the columns, one per column (<code>null</code> for a column not connected)
	 */
	public VSColumnHeader[] getVSColumns() {
		UITableColumn[] columns = getColumns();
		VSColumnHeader[] headers = new VSColumnHeader[columns.length];
		for (int i = columns.length; --i >= 0;) {
			headers[i] = columns[i].getVSColumn();
		}
		return headers;
	}

	/**
	 * @return the VS table shown by the table, or <code>null</code>
	 */
	public VSTable getVSTable() {
		VSTable table = vsTable;
		if (table != null) {
			return table;
		}
		VSTableReference reference = getProp(Atom.VSTABLE, VSTableReference.class);
		return (reference != null) ? reference.getVSTarget() : null;
	}

	/**
	 * @return the data of the VS table reference of the table, on which the column references depend
	 */
	public VSReferenceOwnerData<VSTable, VSTableReference> getVSTableReferenceOwnerData() {
		return new VSReferenceOwnerData<>(Atom.VSTABLE, VSTableReference.class, this);
	}

	// -----------------------------------------------------------------
	// Settings
	// -----------------------------------------------------------------

	/**
	 * @return <code>true</code> if cells (not rows) are selected
	 */
	public boolean isCellSelectionEnabled() {
		return getBool(CELL_SELECTION, false);
	}

	/**
	 * @return the filter text, <code>null</code> if the filter is not active
	 */
	public String getFilterText() {
		String text = getString(FILTER_TEXT, null);
		return (text != null && !text.isEmpty()) ? text : null;
	}

	/**
	 * @return the filter operation, by default {@link ITableFilter.Op#CONTAINS}
	 */
	public ITableFilter.Op getFilterOperation() {
		String name = getString(FILTER_OPERATION, null);
		if (name != null) {
			try {
				return ITableFilter.Op.valueOf(name.trim().toUpperCase(Locale.ROOT));
			}
			catch (IllegalArgumentException e) {
				ILog.WARNING(getClass(), "Unknown filter operation: " + name, this);
			}
		}
		return ITableFilter.Op.CONTAINS;
	}

	/**
	 * @return <code>true</code> if the filter is case sensitive
	 */
	public boolean isFilterCaseSensitive() {
		return getBool(FILTER_CASE_SENSITIVE, false);
	}

	/**
	 * Logs an event of the table (fine level).
	 *
	 * @param text the event
	 */
	public void logTableEvent(String text) {
		if (ILog.isLogged(ILog.FINE)) {
			ILog.FINE(getClass(), "Table " + getReferencePropName() + ": " + text);
		}
	}

	// -----------------------------------------------------------------
	// Content provider and filter
	// -----------------------------------------------------------------

	/**
	 * @return the content provider, <code>null</code> before the first refresh of the table
	 */
	public synchronized ITableContentProvider<?, ?, ?, ?> getContentProvider() {
		return contentProvider;
	}

	/**
	 * @return the content provider of the class reference {@link Atom#CLASS}, otherwise a
	 *         {@link DefaultTableContentProvider}
	 */
	protected ITableContentProvider<?, ?, ?, ?> createContentProvider() {
		ClassReference reference = getProp(Atom.CLASS, ClassReference.class);
		if (reference != null) {
			Object instance = reference.getRuntimeInstance();
			if (instance instanceof ITableContentProvider<?, ?, ?, ?> provider) {
				return provider;
			}
		}
		return new DefaultTableContentProvider();
	}

	@Override
	protected void onPropDispose() {
		ITableContentProvider<?, ?, ?, ?> provider;
		ITableFilter<?, ?> filter;
		synchronized (this) {
			provider = contentProvider;
			filter = tableFilter;
			contentProvider = null;
			tableFilter = null;
		}
		if (provider != null) {
			provider.dispose();
		}
		if (filter != null) {
			filter.dispose();
		}
		super.onPropDispose();
	}

	// -----------------------------------------------------------------
	// Refresh
	// -----------------------------------------------------------------

	@Override
	protected void onVirtualizationCompleted(IAppSessionGyro appGyro, IClientSessionGyro clientGyro, VirtualSpace vs, boolean complete) {
		super.onVirtualizationCompleted(appGyro, clientGyro, vs, complete);
		if (!complete) {
			refreshTable(REFRESH_ALL, "virtualized");
		}
	}

	/**
	 * Schedules a refresh of the table in the client worker (only a virtualized table shows rows).
	 *
	 * @param flags  {@link #REFRESH_COLUMNS} and/or {@link #REFRESH_ROWS}
	 * @param reason the reason, logged
	 */
	public void refreshTable(int flags, String reason) {
		if (isDisposed() || !isPropVirtualized() || rows == null) {
			return;
		}
		synchronized (this) {
			pendingRefresh |= flags;
			if (refreshScheduled) {
				return;
			}
			refreshScheduled = true;
		}
		logTableEvent("refresh(" + flags + "): " + reason);
		post(null, this::update);
	}

	private void update() {
		if (isDisposed()) {
			return;
		}
		VSTable table = getVSTable();
		if (table != null && !table.isDisposed() && !table.isFree(() -> post(null, this::update), false)) {
			// run again when the VS table is free
			return;
		}
		int flags;
		synchronized (this) {
			flags = pendingRefresh;
			pendingRefresh = 0;
			refreshScheduled = false;
		}
		if (flags == 0) {
			return;
		}
		runFromContents(() -> {
			try {
				if ((flags & REFRESH_COLUMNS) != 0 || contentProvider == null) {
					initializeContents();
				}
				fillRows(contentProvider, tableFilter);
			}
			catch (Throwable t) {
				ILog.SEVERE(getClass(), "Failed refreshing the table: " + this, t);
			}
		});
		fireSelection();
	}

	/**
	 * Runs a task updating the table from its contents: the changes it makes are not passed back to the contents.
	 */
	private void runFromContents(Runnable task) {
		Thread previous = updatingThread;
		updatingThread = Thread.currentThread();
		try {
			task.run();
		}
		finally {
			updatingThread = previous;
		}
	}

	private boolean isUpdatingInCurrentThread() {
		return updatingThread == Thread.currentThread();
	}

	private void initializeContents() {
		VSTableReference reference = getProp(Atom.VSTABLE, VSTableReference.class);
		vsTable = (reference != null) ? reference.getVSTarget() : null;
		ITableContentProvider<?, ?, ?, ?> provider;
		ITableFilter<?, ?> filter;
		boolean newProvider = false, newFilter = false;
		synchronized (this) {
			if (contentProvider == null) {
				contentProvider = createContentProvider();
				newProvider = true;
			}
			if (tableFilter == null) {
				tableFilter = new DefaultTableFilter();
				newFilter = true;
			}
			provider = contentProvider;
			filter = tableFilter;
		}
		if (newProvider) {
			provider.onInitialize(this);
		}
		else {
			provider.onReinitialized();
		}
		if (newFilter) {
			filter.onInitialize(this);
		}
		else {
			filter.onReinitialized();
		}
		logTableEvent("contents initialized, VS table: " + (vsTable != null ? vsTable.getReferencePropName() : "none"));
	}

	/**
	 * Builds the rows from the contents: the rows accepted by the filter are shown.
	 */
	@SuppressWarnings("unchecked")
	private <H, HC, R, C> void fillRows(ITableContentProvider<H, HC, R, C> provider, ITableFilter<?, ?> anyFilter) throws PropException {
		ITableFilter<R, C> filter = (ITableFilter<R, C>)anyFilter;
		int columnCount = getColumns().length;
		HC[] headerCells = provider.getHeaderCells(provider.getHeader());
		if (headerCells != null && headerCells.length != columnCount) {
			logTableEvent("header cells: " + headerCells.length + ", columns: " + columnCount);
		}
		filter.initializeFilter();
		int selectionType = getSelectionType();
		R firstSelected = (selectionType == VSTable.SELECTION_SINGLE) ? provider.getFirstSelectedRow() : null;
		TableRows tableRows = rows;
		tableRows.removeAllProps();
		int shown = 0;
		for (R row : provider.getRows()) {
			C[] cells = provider.getRowCells(row);
			if (!filter.select(row, cells)) {
				continue;
			}
			int style = provider.getRowStyle(row, shown);
			TCell[] tCells = new TCell[columnCount];
			Object[] values = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				C cell = (cells != null && i < cells.length) ? cells[i] : null;
				values[i] = cell;
				tCells[i] = provider.getRowCell(cell, shown & 1, style);
			}
			boolean selected = switch (selectionType) {
			case VSTable.SELECTION_SINGLE -> row == firstSelected;
			case VSTable.SELECTION_MULTIPLE -> provider.isRowSelected(row);
			default -> false;
			};
			tableRows.insertRow(shown, tCells, values, row, selected);
			shown++;
		}
		logTableEvent("rows refreshed: " + shown + " shown of " + columnCount + " columns");
	}

	@SuppressWarnings("unchecked")
	private ITableContentProvider<Object, Object, Object, Object> getProvider() {
		return (ITableContentProvider<Object, Object, Object, Object>)getContentProvider();
	}

	// -----------------------------------------------------------------
	// Events
	// -----------------------------------------------------------------

	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		if (isDisposed() || (RunMode.isDesignerRunMode() && isPropCommunicating())) {
			return;
		}
		int id = event.getEventID();
		if (id == GEvent.REORDERED) {
			if (event.getSource() == getCompsCnr()) {
				refreshTable(REFRESH_ALL, "columns reordered");
			}
			return;
		}
		if (id != GEvent.VALUE && id != GEvent.ADDED && id != GEvent.REMOVED) {
			return;
		}
		GProp<?> target = event.getEventTarget();
		if (target == null) {
			return;
		}
		PropCnr container = (event instanceof PropCnrEvent) ? ((PropCnrEvent)event).getContainer() : target.getParent();
		if (container == this) {
			String name = target.getPropName();
			if (Atom.VSTABLE.equals(target.getPropAtom()) || CELL_SELECTION.equals(name) || SELECTION_TYPE.equals(name)
					|| Atom.CLASS.equals(target.getPropAtom())) {
				if (Atom.CLASS.equals(target.getPropAtom())) {
					replaceContentProvider();
				}
				refreshTable(REFRESH_ALL, "property " + name);
			}
			else if (FILTER_TEXT.equals(name) || FILTER_OPERATION.equals(name) || FILTER_CASE_SENSITIVE.equals(name)) {
				refreshTable(REFRESH_ROWS, "property " + name);
			}
		}
		else if (container != null && container == getCompsCnr()) {
			if (target instanceof UITableColumn && id != GEvent.VALUE) {
				refreshTable(REFRESH_ALL, "column " + target.getPropName());
			}
		}
		else if (target instanceof VSTableColumnReference && container instanceof UITableColumn column
				&& column.getTable() == this) {
			// the VS column of a column changed
			refreshTable(REFRESH_ALL, "VS column of column " + column.getPropName());
		}
		else if (id != GEvent.REMOVED && rows != null) {
			if (target instanceof BoolProp && Atom.SELECTED.equals(target.getPropAtom()) && container instanceof TableRow row
					&& row.getParent() == rows) {
				onTableRowSelection(row);
			}
			else if (target instanceof TableCell cell && id == GEvent.VALUE && container instanceof TableRow row
					&& row.getParent() == rows) {
				onTableCellChanged(cell);
			}
		}
	}

	private void replaceContentProvider() {
		ITableContentProvider<?, ?, ?, ?> provider;
		synchronized (this) {
			provider = contentProvider;
			contentProvider = null;
		}
		if (provider != null) {
			provider.dispose();
		}
	}

	/**
	 * The selection of a row changed in the client or through the API: passed on to the content provider.
	 */
	private void onTableRowSelection(TableRow row) {
		if (isUpdatingInCurrentThread()) {
			return;
		}
		boolean selected = row.isSelected();
		int selectionType = getSelectionType();
		if (selectionType == VSTable.SELECTION_NONE) {
			if (selected) {
				row.setSelectedState(false);
			}
			return;
		}
		ITableContentProvider<Object, Object, Object, Object> provider = getProvider();
		if (provider != null && row.vsRow != null) {
			provider.onRowSelection(row, row.vsRow, selected);
		}
		if (selected && selectionType == VSTable.SELECTION_SINGLE) {
			for (TableRow other : rows.getRows()) {
				if (other != row) {
					other.setSelectedState(false);
				}
			}
		}
		fireSelection();
	}

	/**
	 * The content of a cell (its selection) changed in the client or through the API: passed on to the content
	 * provider.
	 */
	private void onTableCellChanged(TableCell cell) {
		if (isUpdatingInCurrentThread() || !isCellSelectionEnabled()) {
			return;
		}
		ITableContentProvider<Object, Object, Object, Object> provider = getProvider();
		Object value = cell.getCellValue();
		if (provider != null && value != null) {
			provider.onCellUpdated(value, cell.getCell());
		}
		fireSelection();
	}

	// -----------------------------------------------------------------
	// VS table listener
	// -----------------------------------------------------------------

	@Override
	public void onResolved(VSRelativeReference<?> reference, VSTable table) {
		VSTableReference tableReference = getProp(Atom.VSTABLE, VSTableReference.class);
		if (tableReference != null && tableReference.getVSTarget() == table) {
			vsTable = table;
			logTableEvent("onResolved-table: " + table.getReferencePropName());
			refreshTable(REFRESH_ALL, "VS table resolved");
		}
	}

	@Override
	public void onBroken(VSRelativeReference<?> reference, VSTable table) {
		if (table == vsTable) {
			vsTable = null;
			logTableEvent("onBroken-table: " + table.getReferencePropName());
			refreshTable(REFRESH_ALL, "VS table broken");
		}
	}

	@Override
	public void onStateChanged(VSTable table, IVSComponentState.State state, boolean value) {
		if (table == vsTable && state == IVSComponentState.State.SELECTION_MODE_CHANGED) {
			refreshTable(REFRESH_ROWS, "selection mode changed");
		}
	}

	@Override
	public void onSingleSelectionChanged(VSTable table, int rowIndex) {
		if (table == vsTable) {
			post(null, this::showRowSelection);
		}
	}

	@Override
	public void onRowAdded(VSRow row, int rowIndex) {
		refreshTable(REFRESH_ROWS, "row added: " + rowIndex);
	}

	@Override
	public void onRowRemoved(VSRow row, int rowIndex) {
		refreshTable(REFRESH_ROWS, "row removed: " + rowIndex);
	}

	@Override
	public void onRowStateChanged(VSRow row, IVSComponentState.State state, boolean value) {
		if (state == IVSComponentState.State.SELECTED) {
			post(null, () -> {
				TableRows tableRows = rows;
				TableRow tableRow = (tableRows != null) ? tableRows.findRow(row) : null;
				if (tableRow != null) {
					runFromContents(() -> tableRow.setSelectedState(value));
					fireSelection();
				}
			});
		}
	}

	@Override
	public void onCellStateChanged(VSField cell, IVSComponentState.State state, boolean value) {
		if (state == IVSComponentState.State.SELECTED) {
			post(null, () -> {
				TableRows tableRows = rows;
				VSRow row = cell.getRow();
				TableRow tableRow = (tableRows != null && row != null) ? tableRows.findRow(row) : null;
				TableCell tableCell = (tableRow != null) ? tableRow.findCell(cell) : null;
				ITableContentProvider<Object, Object, Object, Object> provider = getProvider();
				if (tableCell != null && provider != null && isCellSelectionEnabled()) {
					boolean selected = provider.isRowCellSelected(cell);
					if (selected != tableCell.isCellSelected()) {
						runFromContents(() -> tableCell.setCellSelected(selected, cell));
						fireSelection();
					}
				}
			});
		}
	}

	@Override
	public void onCellValueChanged(VSField cell, Value value, GProp<?> trigger, IPostEventProcessing postProcessing) {
		refreshTable(REFRESH_ROWS, "cell value changed");
	}

	/**
	 * Shows the row selection of the contents in the rows.
	 */
	private void showRowSelection() {
		ITableContentProvider<Object, Object, Object, Object> provider = getProvider();
		TableRows tableRows = rows;
		if (provider == null || tableRows == null) {
			return;
		}
		int selectionType = getSelectionType();
		Object firstSelected = (selectionType == VSTable.SELECTION_SINGLE) ? provider.getFirstSelectedRow() : null;
		runFromContents(() -> {
			for (TableRow row : tableRows.getRows()) {
				boolean selected = switch (selectionType) {
				case VSTable.SELECTION_SINGLE -> row.vsRow != null && row.vsRow == firstSelected;
				case VSTable.SELECTION_MULTIPLE -> row.vsRow != null && provider.isRowSelected(row.vsRow);
				default -> false;
				};
				row.setSelectedState(selected);
			}
		});
		fireSelection();
	}

	// -----------------------------------------------------------------
	// Rows
	// -----------------------------------------------------------------

	// -----------------------------------------------------------------
	// Cells
	// -----------------------------------------------------------------

	/**
	 * @return the contents of the selected cells
	 */
	public TCell[] getSelectedCells() {
		TableRows tableRows = rows;
		return (tableRows != null) ? tableRows.getSelectedCells() : TableRows.EMPTY_CELLS;
	}

	// -----------------------------------------------------------------
	// Selection component
	// -----------------------------------------------------------------

	@Override
	protected void onPrepare(ClassReference classReference, List<Throwable> prepareErrors) {
		super.onPrepare(classReference, prepareErrors);
		MethodReference method = getProp("$OnUISelection", MethodReference.class);
		if (method != null) {
			onUISelectionMethod = method.lookupMethod(classReference, prepareErrors, UISelectionEvent.class);
		}
	}

	@Override
	public Method getOnUISelectionMethod() {
		return onUISelectionMethod;
	}

	/**
	 * @return <code>null</code>: the selection is notified by the table itself
	 */
	@Override
	public Atom getSelectionPropAtom() {
		return null;
	}

	@Override
	public synchronized GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean create) {
		if (selectionListeners == null && create) {
			selectionListeners = new GenericListener<>(IUISelectionListener.class);
		}
		return selectionListeners;
	}

	/**
	 * @return the selection type: the property {@link #SELECTION_TYPE}, by default the one of the VS table
	 */
	@Override
	public int getSelectionType() {
		VSTable table = vsTable;
		return getInt(SELECTION_TYPE, (table != null) ? table.getSelectionType() : VSTable.SELECTION_NONE);
	}

	@Override
	public IUISelection getSelection() {
		if (isCellSelectionEnabled()) {
			return new CellSelection(this, getSelectedCells());
		}
		if (getSelectionType() == VSTable.SELECTION_MULTIPLE) {
			return new MultipleIndiciesSelection(this, getSelectedIndicies());
		}
		return new SingleIndexSelection(this, getSelectedIndex());
	}

	@Override
	public boolean isSelected() {
		return isCellSelectionEnabled() ? getSelectedCells().length > 0 : getSelectedIndex() >= 0;
	}

	@Override
	public boolean isSelectionBooleanBased() {
		return false;
	}

	@Override
	public boolean isSelectionTriStateBased() {
		return false;
	}

	@Override
	public boolean isSelectionIndexBased() {
		return !isCellSelectionEnabled();
	}

	@Override
	public boolean isSelectionCellBased() {
		return isCellSelectionEnabled();
	}

	@Override
	public int getSelectedIndex() {
		TableRows tableRows = rows;
		return (tableRows != null) ? tableRows.getSelectedIndex() : -1;
	}

	@Override
	public int[] getSelectedIndicies() {
		TableRows tableRows = rows;
		return (tableRows != null) ? tableRows.getSelectedIndices() : IUIIndexedSelection.EMPTY;
	}

	@Override
	public int getFirstSelectedIndex() {
		return getSelectedIndex();
	}

	/**
	 * Selects the row of the given index among the shown rows: in single selection the other rows are
	 * deselected, in multiple selection the row is added to the selection.
	 */
	@Override
	public String setSelection(int index) {
		TableRows tableRows = rows;
		int selectionType = getSelectionType();
		if (tableRows == null || selectionType == VSTable.SELECTION_NONE) {
			return "Selection is not supported by the table";
		}
		if (index < 0) {
			return clearSelection();
		}
		TableRow[] all = tableRows.getRows();
		if (index >= all.length) {
			return "Row index out of range: " + index;
		}
		if (selectionType == VSTable.SELECTION_SINGLE) {
			tableRows.setSelectedIndex(index);
		}
		else {
			all[index].setSelectedState(true);
		}
		fireSelection();
		return null;
	}

	/**
	 * Deselects all the rows, or all the cells when cell selection is enabled.
	 */
	@Override
	public String clearSelection() {
		TableRows tableRows = rows;
		if (tableRows == null) {
			return "Table has no rows";
		}
		if (isCellSelectionEnabled()) {
			tableRows.setSelectedCells(TableRows.EMPTY_CELLS);
		}
		else {
			tableRows.setSelectedIndices(IUIIndexedSelection.EMPTY);
		}
		fireSelection();
		return null;
	}
}
