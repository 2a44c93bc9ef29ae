package com.galvedor.prop.ui.map;

import com.galvedor.prop.content.AbstractContentUIContainer;
import com.galvedor.prop.content.IContentProviderAPI;
import com.galvedor.prop.ui.selection.IUIIndexedSelection;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The default content provider of the markers of a map ({@link MapMarkers}): when the markers container is
 * connected to a VS table, the markers follow the rows of the table (one marker per row); otherwise the application
 * adds and removes the markers with the API ({@link IContentProviderAPI}).
 */
public class MapMarkerContentProvider implements IContentProviderAPI<MapMarkerProp, MapMarker> {

	private final ArrayList<MapMarker> items = new ArrayList<>();
	private final ReentrantLock changeLock = new ReentrantLock();
	private int selectionType;
	private MapMarkers markers;
	private VSTable table;

	/**
	 * @param selectionType the selection type of the markers container: <code>0</code> none, <code>1</code> single,
	 *                      <code>2</code> multiple
	 */
	public MapMarkerContentProvider(int selectionType) {
		this.selectionType = selectionType;
	}

	@Override
	public void initialize(AbstractContentUIContainer<MapMarkerProp, MapMarker> container) {
		synchronized (this) {
			this.markers = (MapMarkers) container;
		}
		reinitialize();
	}

	@Override
	public void reinitialize() {
		MapMarkers markers;
		synchronized (this) {
			markers = this.markers;
		}
		VSTable newTable = markers != null ? markers.getContentTable() : null;
		synchronized (this) {
			if (newTable != table) {
				// the items of the former source (API or former table) are dropped
				table = newTable;
				items.clear();
			}
		}
		if (newTable != null) {
			updateContents();
		}
	}

	@Override
	public synchronized MapMarkers getItemsContainer() {
		return markers;
	}

	/**
	 * @return <code>true</code> if the markers container has no VS table: the items are then modified with the API
	 */
	@Override
	public synchronized boolean canModifyWithAPI() {
		return table == null;
	}

	/**
	 * Locks the items against changes from other threads while the markers container updates its item properties.
	 */
	@Override
	public void beginChanges() {
		changeLock.lock();
	}

	@Override
	public void commitChanges() {
		if (changeLock.isHeldByCurrentThread()) {
			changeLock.unlock();
		}
	}

	/**
	 * Makes the items follow the rows of the VS table of the markers container, if any: items of removed rows are dropped,
	 * items are created for new rows, and all items are read from their rows.
	 */
	@Override
	public void updateContents() {
		MapMarkers markers;
		VSTable table;
		synchronized (this) {
			markers = this.markers;
			table = this.table;
		}
		if (markers == null || table == null || table.isDisposed()) {
			return;
		}
		int[] columns = markers.getContentTableColumns();
		VSRow[] rows = table.getRows();
		ArrayList<MapMarker> newItems = new ArrayList<>(rows.length);
		synchronized (this) {
			for (VSRow row : rows) {
				MapMarker item = findItem(row);
				if (item == null) {
					item = new MapMarker(row);
				}
				newItems.add(item);
			}
			items.clear();
			items.addAll(newItems);
		}
		for (MapMarker item : newItems) {
			item.refreshFromVS(columns);
		}
	}

	private MapMarker findItem(VSRow row) {
		for (MapMarker item : items) {
			if (item.getVSRow() == row) {
				return item;
			}
		}
		return null;
	}

	@Override
	public MapMarker[] getAll() {
		changeLock.lock();
		try {
			synchronized (this) {
				return items.toArray(new MapMarker[items.size()]);
			}
		} finally {
			changeLock.unlock();
		}
	}

	/**
	 * Creates the item of a row added to the VS table.
	 *
	 * @return <code>false</code>: the markers container updates its item properties
	 */
	@Override
	public boolean onAdded(VSRow vsRow, int modelIndex) {
		MapMarkers markers;
		synchronized (this) {
			markers = this.markers;
			if (markers == null || table == null || findItem(vsRow) != null) {
				return false;
			}
		}
		MapMarker item = new MapMarker(vsRow);
		item.refreshFromVS(markers.getContentTableColumns());
		synchronized (this) {
			items.add(modelIndex >= 0 && modelIndex <= items.size() ? modelIndex : items.size(), item);
		}
		return false;
	}

	/**
	 * Drops the item of a row removed from the VS table.
	 *
	 * @return <code>false</code>: the markers container updates its item properties
	 */
	@Override
	public boolean onRemoved(VSRow vsRow, int modelIndex) {
		synchronized (this) {
			MapMarker item = findItem(vsRow);
			if (item != null) {
				items.remove(item);
			}
		}
		return false;
	}

	/**
	 * Keeps the first selected item only when the selection becomes single.
	 */
	@Override
	public void onSelectionTypeChanged(int selectionType) {
		MapMarker[] deselect = null;
		synchronized (this) {
			this.selectionType = selectionType;
			if (selectionType == 1) {
				ArrayList<MapMarker> selected = new ArrayList<>();
				boolean first = true;
				for (MapMarker item : items) {
					if (item.isSelected()) {
						if (!first) {
							selected.add(item);
						}
						first = false;
					}
				}
				deselect = selected.toArray(new MapMarker[selected.size()]);
			}
		}
		if (deselect != null) {
			for (MapMarker item : deselect) {
				item.setSelection(false);
			}
		}
	}

	@Override
	public void dispose() {
		synchronized (this) {
			items.clear();
			markers = null;
			table = null;
		}
	}

	// ----------------------------------------------------------------------
	// API
	// ----------------------------------------------------------------------

	private MapMarkers checkModifiable() {
		MapMarkers markers;
		synchronized (this) {
			if (table != null) {
				throw new IllegalStateException("The markers follow the VS table of the map markers container");
			}
			markers = this.markers;
		}
		return markers;
	}

	private static void refresh(MapMarkers markers) {
		if (markers != null) {
			markers.refresh();
		}
	}

	@Override
	public void add(int position, MapMarker contentItem) {
		if (contentItem == null) {
			throw new NullPointerException("contentItem is null");
		}
		MapMarkers markers = checkModifiable();
		changeLock.lock();
		try {
			synchronized (this) {
				items.add(position >= 0 && position <= items.size() ? position : items.size(), contentItem);
			}
		} finally {
			changeLock.unlock();
		}
		refresh(markers);
	}

	@Override
	public MapMarker remove(int position) {
		MapMarkers markers = checkModifiable();
		MapMarker item;
		changeLock.lock();
		try {
			synchronized (this) {
				item = items.remove(position);
			}
		} finally {
			changeLock.unlock();
		}
		refresh(markers);
		return item;
	}

	@Override
	public boolean remove(MapMarker contentItem) {
		MapMarkers markers = checkModifiable();
		boolean removed;
		changeLock.lock();
		try {
			synchronized (this) {
				removed = items.remove(contentItem);
			}
		} finally {
			changeLock.unlock();
		}
		if (removed) {
			refresh(markers);
		}
		return removed;
	}

	@Override
	public boolean removeAll() {
		MapMarkers markers = checkModifiable();
		boolean removed;
		changeLock.lock();
		try {
			synchronized (this) {
				removed = !items.isEmpty();
				items.clear();
			}
		} finally {
			changeLock.unlock();
		}
		if (removed) {
			refresh(markers);
		}
		return removed;
	}

	@Override
	public synchronized MapMarker get(int position) {
		return items.get(position);
	}

	@Override
	public synchronized int indexOf(MapMarker contentItem) {
		return items.indexOf(contentItem);
	}

	@Override
	public synchronized int getFirstSelectedIndex() {
		for (int i = 0, n = items.size(); i < n; i++) {
			if (items.get(i).isSelected()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public synchronized int[] getSelectedIndicies() {
		int count = 0;
		int[] selected = new int[items.size()];
		for (int i = 0, n = items.size(); i < n; i++) {
			if (items.get(i).isSelected()) {
				selected[count++] = i;
			}
		}
		if (count == 0) {
			return IUIIndexedSelection.EMPTY;
		}
		int[] result = new int[count];
		System.arraycopy(selected, 0, result, 0, count);
		return result;
	}

	@Override
	public String setSelection(int position) {
		MapMarker item;
		synchronized (this) {
			if (selectionType == 0) {
				return "Selection is not supported by the map markers container";
			}
			if (position < 0 || position >= items.size()) {
				return "Invalid item index: " + position;
			}
			item = items.get(position);
		}
		return item.setSelection(true);
	}

	@Override
	public String clearSelection() {
		MapMarker[] all;
		synchronized (this) {
			all = items.toArray(new MapMarker[items.size()]);
		}
		String error = null;
		for (MapMarker item : all) {
			if (item.isSelected()) {
				String e = item.setSelection(false);
				if (e != null) {
					error = e;
				}
			}
		}
		return error;
	}

	/**
	 * In single selection, deselects the other items when an item is selected.
	 */
	@Override
	public void onSelectionChanged(MapMarker contentItem, boolean selected) {
		if (!selected) {
			return;
		}
		MapMarker[] others;
		synchronized (this) {
			if (selectionType != 1) {
				return;
			}
			others = items.toArray(new MapMarker[items.size()]);
		}
		for (MapMarker item : others) {
			if (item != contentItem && item.isSelected()) {
				item.setSelection(false);
			}
		}
	}
}
