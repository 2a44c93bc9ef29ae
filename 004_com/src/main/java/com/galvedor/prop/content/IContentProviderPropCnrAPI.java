package com.galvedor.prop.content;

/**
 * The content API of a content UI container: the application adds, removes and looks up contents on the
 * container, which passes the calls on to its {@link IContentProviderAPI} content provider.
 *
 * @param <ITEM>         the item property type
 * @param <ITEM_CONTENT> the content data type
 */
public interface IContentProviderPropCnrAPI<ITEM extends IContentItem, ITEM_CONTENT extends IContentData<ITEM>> {

	/**
	 * Appends a content.
	 */
	void add(ITEM_CONTENT contentItem);

	/**
	 * Adds a content at the given position, <code>-1</code> to append it.
	 */
	void add(int position, ITEM_CONTENT contentItem);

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
	 * @return all contents
	 */
	ITEM_CONTENT[] getAll();

	/**
	 * @return the position of the content, <code>-1</code> if not found
	 */
	int indexOf(ITEM_CONTENT contentItem);
}
