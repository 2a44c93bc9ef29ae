package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.content.AbstractContentUIContainer;
import com.galvedor.prop.content.IContentProviderAPI;
import com.galvedor.prop.ui.selection.IUIIndexedSelection;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The default content provider of a list group ({@link MLGroup}): when the group is connected to a VS table, the
 * items follow the rows of the table (one item of the default type of the group per row); otherwise the
 * application adds and removes the items with the API ({@link IContentProviderAPI}).
 */
public class MLContentProvider implements IMListContentProvider, IContentProviderAPI<MLItemProp, MLItem> {

	private final ArrayList<MLItem> items = new ArrayList<>();
	private final ReentrantLock changeLock = new ReentrantLock();
	private int selectionType;
	private MLGroup group;
	private VSTable table;

	/**
	 * @param selectionType the selection type of the group: <code>0</code> none, <code>1</code> single,
	 *                      <code>2</code> multiple
	 */
	public MLContentProvider(int selectionType) {
		this.selectionType = selectionType;
	}

	@Override
	public void initialize(AbstractContentUIContainer<MLItemProp, MLItem> container) {
		synchronized (this) {
			this.group = (MLGroup) container;
		}
		reinitialize();
	}

	@Override
	public void reinitialize() {
		MLGroup group;
		synchronized (this) {
			group = this.group;
		}
		VSTable newTable = group != null ? group.getContentTable() : null;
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
	public synchronized MLGroup getItemsContainer() {
		return group;
	}

	/**
	 * @return <code>true</code> if the group has no VS table: the items are then modified with the API
	 */
	@Override
	public synchronized boolean canModifyWithAPI() {
		return table == null;
	}

	/**
	 * Locks the items against changes from other threads while the group updates its item properties.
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
	 * Makes the items follow the rows of the VS table of the group, if any: items of removed rows are dropped,
	 * items are created for new rows, and all items are read from their rows.
	 */
	@Override
	public void updateContents() {
		MLGroup group;
		VSTable table;
		synchronized (this) {
			group = this.group;
			table = this.table;
		}
		if (group == null || table == null || table.isDisposed()) {
			return;
		}
		int[] columns = group.getContentTableColumns();
		VSRow[] rows = table.getRows();
		ArrayList<MLItem> newItems = new ArrayList<>(rows.length);
		synchronized (this) {
			for (VSRow row : rows) {
				MLItem item = findItem(row);
				if (item == null) {
					item = group.createItemForRow(this, row);
				}
				newItems.add(item);
			}
			items.clear();
			items.addAll(newItems);
		}
		for (MLItem item : newItems) {
			item.refreshFromVS(columns);
		}
	}

	private MLItem findItem(VSRow row) {
		for (MLItem item : items) {
			if (item.getVSRow() == row) {
				return item;
			}
		}
		return null;
	}

	@Override
	public MLItem[] getAll() {
		changeLock.lock();
		try {
			synchronized (this) {
				return items.toArray(new MLItem[items.size()]);
			}
		} finally {
			changeLock.unlock();
		}
	}

	/**
	 * Creates the item of a row added to the VS table.
	 *
	 * @return <code>false</code>: the group updates its item properties
	 */
	@Override
	public boolean onAdded(VSRow vsRow, int modelIndex) {
		MLGroup group;
		synchronized (this) {
			group = this.group;
			if (group == null || table == null || findItem(vsRow) != null) {
				return false;
			}
		}
		MLItem item = group.createItemForRow(this, vsRow);
		item.refreshFromVS(group.getContentTableColumns());
		synchronized (this) {
			items.add(modelIndex >= 0 && modelIndex <= items.size() ? modelIndex : items.size(), item);
		}
		return false;
	}

	/**
	 * Drops the item of a row removed from the VS table.
	 *
	 * @return <code>false</code>: the group updates its item properties
	 */
	@Override
	public boolean onRemoved(VSRow vsRow, int modelIndex) {
		synchronized (this) {
			MLItem item = findItem(vsRow);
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
		MLItem[] deselect = null;
		synchronized (this) {
			this.selectionType = selectionType;
			if (selectionType == 1) {
				ArrayList<MLItem> selected = new ArrayList<>();
				boolean first = true;
				for (MLItem item : items) {
					if (item.isSelected()) {
						if (!first) {
							selected.add(item);
						}
						first = false;
					}
				}
				deselect = selected.toArray(new MLItem[selected.size()]);
			}
		}
		if (deselect != null) {
			for (MLItem item : deselect) {
				item.setSelection(false);
			}
		}
	}

	@Override
	public void dispose() {
		synchronized (this) {
			items.clear();
			group = null;
			table = null;
		}
	}

	// ----------------------------------------------------------------------
	// API
	// ----------------------------------------------------------------------

	private MLGroup checkModifiable() {
		MLGroup group;
		synchronized (this) {
			if (table != null) {
				throw new IllegalStateException("The items of the list group follow its VS table");
			}
			group = this.group;
		}
		return group;
	}

	private static void refresh(MLGroup group) {
		if (group != null) {
			group.refresh();
		}
	}

	@Override
	public void add(int position, MLItem contentItem) {
		if (contentItem == null) {
			throw new NullPointerException("contentItem is null");
		}
		MLGroup group = checkModifiable();
		changeLock.lock();
		try {
			synchronized (this) {
				items.add(position >= 0 && position <= items.size() ? position : items.size(), contentItem);
			}
		} finally {
			changeLock.unlock();
		}
		refresh(group);
	}

	@Override
	public MLItem remove(int position) {
		MLGroup group = checkModifiable();
		MLItem item;
		changeLock.lock();
		try {
			synchronized (this) {
				item = items.remove(position);
			}
		} finally {
			changeLock.unlock();
		}
		refresh(group);
		return item;
	}

	@Override
	public boolean remove(MLItem contentItem) {
		MLGroup group = checkModifiable();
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
			refresh(group);
		}
		return removed;
	}

	@Override
	public boolean removeAll() {
		MLGroup group = checkModifiable();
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
			refresh(group);
		}
		return removed;
	}

	@Override
	public synchronized MLItem get(int position) {
		return items.get(position);
	}

	@Override
	public synchronized int indexOf(MLItem contentItem) {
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
		MLItem item;
		synchronized (this) {
			if (selectionType == 0) {
				return "Selection is not supported by the list group";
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
		MLItem[] all;
		synchronized (this) {
			all = items.toArray(new MLItem[items.size()]);
		}
		String error = null;
		for (MLItem item : all) {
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
	public void onSelectionChanged(MLItem contentItem, boolean selected) {
		if (!selected) {
			return;
		}
		MLItem[] others;
		synchronized (this) {
			if (selectionType != 1) {
				return;
			}
			others = items.toArray(new MLItem[items.size()]);
		}
		for (MLItem item : others) {
			if (item != contentItem && item.isSelected()) {
				item.setSelection(false);
			}
		}
	}
}
