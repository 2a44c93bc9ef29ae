package com.galvedor.prop.content;

import com.galvedor.prop.vs.VSRow;

/**
 * The provider of the contents ({@link IContentData}) of a content UI container
 * ({@link AbstractContentUIContainer}). The container creates, updates and removes its item properties after the
 * contents the provider gives: it calls {@link #beginChanges()}, {@link #updateContents()}, {@link #getAll()} and
 * {@link #commitChanges()} for each update.
 *
 * @param <ITEM>         the item property type
 * @param <ITEM_CONTENT> the content data type
 */
public interface IContentProvider<ITEM extends IContentItem, ITEM_CONTENT extends IContentData<ITEM>> {

	/**
	 * Initializes the provider for the given container (called once, when the provider is first used).
	 */
	void initialize(AbstractContentUIContainer<ITEM, ITEM_CONTENT> container);

	/**
	 * Re-initializes the provider after a change of the container settings (e.g. of its VS table).
	 */
	void reinitialize();

	/**
	 * @return the container the provider is initialized for, or <code>null</code>
	 */
	AbstractContentUIContainer<ITEM, ITEM_CONTENT> getItemsContainer();

	/**
	 * @return <code>true</code> if the contents are modified with the API ({@link IContentProviderAPI}), <code>false</code>
	 *         if they follow the rows of the VS table of the container
	 */
	boolean canModifyWithAPI();

	/**
	 * Called before the container updates its items after the contents.
	 */
	void beginChanges();

	/**
	 * Updates the contents (e.g. from the VS table rows).
	 */
	void updateContents();

	/**
	 * @return all contents in display order
	 */
	ITEM_CONTENT[] getAll();

	/**
	 * Called after the container updated its items after the contents.
	 */
	void commitChanges();

	/**
	 * Called when a row was added to the VS table of the container.
	 *
	 * @return <code>true</code> if the provider and the container items are up to date, <code>false</code> to have the
	 *         container refresh its items
	 */
	boolean onAdded(VSRow vsRow, int modelIndex);

	/**
	 * Called when a row was removed from the VS table of the container.
	 *
	 * @return <code>true</code> if the provider and the container items are up to date, <code>false</code> to have the
	 *         container refresh its items
	 */
	boolean onRemoved(VSRow vsRow, int modelIndex);

	/**
	 * Called when the selection type of the container changed.
	 *
	 * @param selectionType <code>0</code> none, <code>1</code> single, <code>2</code> multiple
	 */
	void onSelectionTypeChanged(int selectionType);

	/**
	 * Releases the provider: it is no longer used by its container.
	 */
	void dispose();
}
