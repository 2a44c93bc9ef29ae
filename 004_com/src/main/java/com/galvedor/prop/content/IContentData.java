package com.galvedor.prop.content;

import com.galvedor.prop.ui.VSMappings;
import com.galvedor.prop.vs.VSRow;

/**
 * The data of one item of a content UI container ({@link AbstractContentUIContainer}), given by its content
 * provider ({@link IContentProvider}) and shown by an item property ({@link IContentItem}). The data may come from
 * a VS row of the VS table connected to the container.
 *
 * @param <ITEM> the item property type
 */
public interface IContentData<ITEM extends IContentItem> {

	/**
	 * @return the item property showing this data, or <code>null</code> if none (yet)
	 */
	ITEM getItemProp();

	/**
	 * @return the VS row this data comes from, or <code>null</code>
	 */
	VSRow getVSRow();

	/**
	 * Sets this data to the item property that shows it.
	 */
	void initialize(ITEM itemProp);

	/**
	 * Reads this data from the fields of its VS row.
	 *
	 * @param columns the VS table column indices of the data values (<code>-1</code> for unmapped ones), or
	 *                <code>null</code> if the container has no VS table
	 */
	void refreshFromVS(int[] columns);

	/**
	 * @return <code>true</code> if the item is selected
	 */
	boolean isSelected();

	/**
	 * Selects or deselects the item, passing the change on to its item property.
	 *
	 * @return <code>null</code> on success, otherwise the reason of the failure
	 */
	String setSelection(boolean selected);

	/**
	 * Sets the selected state of this data only, without passing it on.
	 *
	 * @return <code>null</code> if changed
	 */
	String setSelectionInternal(boolean selected);

	/**
	 * Adds the VS components this data is connected to to the panel mappings.
	 *
	 * @param mappings the mappings
	 * @param prefix   the reference name of the item property
	 * @param itemProp the item property
	 */
	void addMappings(VSMappings mappings, String prefix, ITEM itemProp);
}
