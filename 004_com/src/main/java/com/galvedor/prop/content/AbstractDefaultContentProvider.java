package com.galvedor.prop.content;

import com.galvedor.prop.ui.selection.IUIIndexedSelection;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The base of the default content providers of the content containers ({@link AbstractContentUIContainer}): when
 * the container is connected to a VS table, the items follow the rows of the table (one item per row); otherwise the
 * application adds and removes the items with the API ({@link IContentProviderAPI}).
 *
 * @param <ITEM>         the item property type
 * @param <ITEM_CONTENT> the item type
 * @param <C>            the container type
 */
public abstract class AbstractDefaultContentProvider<ITEM extends IContentItem, ITEM_CONTENT extends IContentData<ITEM>,
		C extends AbstractContentUIContainer<ITEM, ITEM_CONTENT>> implements IContentProviderAPI<ITEM, ITEM_CONTENT> {

	private final ArrayList<ITEM_CONTENT> items = new ArrayList<>();
	private final ReentrantLock changeLock = new ReentrantLock();
	private final Class<C> containerClass;
	private final Class<ITEM_CONTENT> itemContentClass;
	private final String followsTableMessage;
	private final String noSelectionMessage;
	private int selectionType;
	private C container;
	private VSTable table;

	/**
	 * @param containerClass      the class of the container of the items
	 * @param itemContentClass    the class of the items
	 * @param selectionType       the selection type of the container: <code>0</code> none, <code>1</code> single,
	 *                            <code>2</code> multiple
	 * @param followsTableMessage the message of the exception thrown when the API modifies items that follow a VS table
	 * @param noSelectionMessage  the error returned when an item is selected with no selection type
	 */
	protected AbstractDefaultContentProvider(Class<C> containerClass, Class<ITEM_CONTENT> itemContentClass,
			int selectionType, String followsTableMessage, String noSelectionMessage) {
		this.containerClass = containerClass;
		this.itemContentClass = itemContentClass;
		this.selectionType = selectionType;
		this.followsTableMessage = followsTableMessage;
		this.noSelectionMessage = noSelectionMessage;
	}

	/**
	 * Creates the item of a row of the VS table of the container.
	 */
	protected abstract ITEM_CONTENT createItemForRow(C container, VSRow row);

	@SuppressWarnings("unchecked")
	private ITEM_CONTENT[] newArray(int size) {
		return (ITEM_CONTENT[]) Array.newInstance(itemContentClass, size);
	}

	@Override
	public void initialize(AbstractContentUIContainer<ITEM, ITEM_CONTENT> container) {
		synchronized (this) {
			this.container = containerClass.cast(container);
		}
		reinitialize();
	}

	@Override
	public void reinitialize() {
		C container;
		synchronized (this) {
			container = this.container;
		}
		VSTable newTable = container != null ? container.getContentTable() : null;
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
	public synchronized C getItemsContainer() {
		return container;
	}

	/**
	 * @return <code>true</code> if the container has no VS table: the items are then modified with the API
	 */
	@Override
	public synchronized boolean canModifyWithAPI() {
		return table == null;
	}

	/**
	 * Locks the items against changes from other threads while the container updates its item properties.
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
	 * Makes the items follow the rows of the VS table of the container, if any: items of removed rows are dropped,
	 * items are created for new rows, and all items are read from their rows.
	 */
	@Override
	public void updateContents() {
		C container;
		VSTable table;
		synchronized (this) {
			container = this.container;
			table = this.table;
		}
		if (container == null || table == null || table.isDisposed()) {
			return;
		}
		int[] columns = container.getContentTableColumns();
		VSRow[] rows = table.getRows();
		ArrayList<ITEM_CONTENT> newItems = new ArrayList<>(rows.length);
		synchronized (this) {
			for (VSRow row : rows) {
				ITEM_CONTENT item = findItem(row);
				if (item == null) {
					item = createItemForRow(container, row);
				}
				newItems.add(item);
			}
			items.clear();
			items.addAll(newItems);
		}
		for (ITEM_CONTENT item : newItems) {
			item.refreshFromVS(columns);
		}
	}

	private ITEM_CONTENT findItem(VSRow row) {
		for (ITEM_CONTENT item : items) {
			if (item.getVSRow() == row) {
				return item;
			}
		}
		return null;
	}

	@Override
	public ITEM_CONTENT[] getAll() {
		changeLock.lock();
		try {
			synchronized (this) {
				return items.toArray(newArray(items.size()));
			}
		} finally {
			changeLock.unlock();
		}
	}

	/**
	 * Creates the item of a row added to the VS table.
	 *
	 * @return <code>false</code>: the container updates its item properties
	 */
	@Override
	public boolean onAdded(VSRow vsRow, int modelIndex) {
		C container;
		synchronized (this) {
			container = this.container;
			if (container == null || table == null || findItem(vsRow) != null) {
				return false;
			}
		}
		ITEM_CONTENT item = createItemForRow(container, vsRow);
		item.refreshFromVS(container.getContentTableColumns());
		synchronized (this) {
			items.add(modelIndex >= 0 && modelIndex <= items.size() ? modelIndex : items.size(), item);
		}
		return false;
	}

	/**
	 * Drops the item of a row removed from the VS table.
	 *
	 * @return <code>false</code>: the container updates its item properties
	 */
	@Override
	public boolean onRemoved(VSRow vsRow, int modelIndex) {
		synchronized (this) {
			ITEM_CONTENT item = findItem(vsRow);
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
		ITEM_CONTENT[] deselect = null;
		synchronized (this) {
			this.selectionType = selectionType;
			if (selectionType == 1) {
				ArrayList<ITEM_CONTENT> selected = new ArrayList<>();
				boolean first = true;
				for (ITEM_CONTENT item : items) {
					if (item.isSelected()) {
						if (!first) {
							selected.add(item);
						}
						first = false;
					}
				}
				deselect = selected.toArray(newArray(selected.size()));
			}
		}
		if (deselect != null) {
			for (ITEM_CONTENT item : deselect) {
				item.setSelection(false);
			}
		}
	}

	@Override
	public void dispose() {
		synchronized (this) {
			items.clear();
			container = null;
			table = null;
		}
	}

	// ----------------------------------------------------------------------
	// API
	// ----------------------------------------------------------------------

	private C checkModifiable() {
		C container;
		synchronized (this) {
			if (table != null) {
				throw new IllegalStateException(followsTableMessage);
			}
			container = this.container;
		}
		return container;
	}

	private static void refresh(AbstractContentUIContainer<?, ?> container) {
		if (container != null) {
			container.refresh();
		}
	}

	@Override
	public void add(int position, ITEM_CONTENT contentItem) {
		if (contentItem == null) {
			throw new NullPointerException("contentItem is null");
		}
		C container = checkModifiable();
		changeLock.lock();
		try {
			synchronized (this) {
				items.add(position >= 0 && position <= items.size() ? position : items.size(), contentItem);
			}
		} finally {
			changeLock.unlock();
		}
		refresh(container);
	}

	@Override
	public ITEM_CONTENT remove(int position) {
		C container = checkModifiable();
		ITEM_CONTENT item;
		changeLock.lock();
		try {
			synchronized (this) {
				item = items.remove(position);
			}
		} finally {
			changeLock.unlock();
		}
		refresh(container);
		return item;
	}

	@Override
	public boolean remove(ITEM_CONTENT contentItem) {
		C container = checkModifiable();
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
			refresh(container);
		}
		return removed;
	}

	@Override
	public boolean removeAll() {
		C container = checkModifiable();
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
			refresh(container);
		}
		return removed;
	}

	@Override
	public synchronized ITEM_CONTENT get(int position) {
		return items.get(position);
	}

	@Override
	public synchronized int indexOf(ITEM_CONTENT contentItem) {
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
		ITEM_CONTENT item;
		synchronized (this) {
			if (selectionType == 0) {
				return noSelectionMessage;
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
		ITEM_CONTENT[] all;
		synchronized (this) {
			all = items.toArray(newArray(items.size()));
		}
		String error = null;
		for (ITEM_CONTENT item : all) {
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
	public void onSelectionChanged(ITEM_CONTENT contentItem, boolean selected) {
		if (!selected) {
			return;
		}
		ITEM_CONTENT[] others;
		synchronized (this) {
			if (selectionType != 1) {
				return;
			}
			others = items.toArray(newArray(items.size()));
		}
		for (ITEM_CONTENT item : others) {
			if (item != contentItem && item.isSelected()) {
				item.setSelection(false);
			}
		}
	}
}
