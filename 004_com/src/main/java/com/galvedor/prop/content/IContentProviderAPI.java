package com.galvedor.prop.content;

/**
 * A content provider whose contents are modified by the application through this API; the content UI container
 * ({@link AbstractContentUIContainer}) passes its own API calls on to it.
 *
 * @param <ITEM>         the item property type
 * @param <ITEM_CONTENT> the content data type
 */
public interface IContentProviderAPI<ITEM extends IContentItem, ITEM_CONTENT extends IContentData<ITEM>>
		extends IContentProvider<ITEM, ITEM_CONTENT> {

	/**
	 * Adds a content at the given position, <code>-1</code> to append it.
	 */
	void add(int position, ITEM_CONTENT contentItem);

	/**
	 * Removes the content at the given position.
	 *
	 * @return the removed content
	 */
	ITEM_CONTENT remove(int position);

	/**
	 * Removes a content.
	 *
	 * @return <code>true</code> if removed
	 */
	boolean remove(ITEM_CONTENT contentItem);

	/**
	 * Removes all contents.
	 *
	 * @return <code>true</code> if there were contents
	 */
	boolean removeAll();

	/**
	 * @return the content at the given position
	 */
	ITEM_CONTENT get(int position);

	/**
	 * @return the position of the content, <code>-1</code> if not found
	 */
	int indexOf(ITEM_CONTENT contentItem);

	/**
	 * @return the position of the first selected content, <code>-1</code> if none
	 */
	int getFirstSelectedIndex();

	/**
	 * @return the positions of the selected contents, empty if none
	 */
	int[] getSelectedIndicies();

	/**
	 * Selects the content at the given position (in single selection, the others are deselected).
	 *
	 * @return <code>null</code> on success, otherwise the reason of the failure
	 */
	String setSelection(int position);

	/**
	 * Deselects all contents.
	 *
	 * @return <code>null</code> on success, otherwise the reason of the failure
	 */
	String clearSelection();

	/**
	 * Called when a content was selected or deselected from its item property.
	 */
	void onSelectionChanged(ITEM_CONTENT contentItem, boolean selected);
}
