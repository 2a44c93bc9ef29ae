package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.image.IImageTarget;

/**
 * Provider of the icons of the items of a list group, set as the group's class reference <code>iconProvider</code>.
 */
public interface IMListIconProvider {

	/**
	 * @param data  the data of the item (e.g. its VS row), or <code>null</code>
	 * @param group the group of the item
	 * @param item  the list item
	 * @return the icon of the item, or <code>null</code> for none
	 */
	IImageTarget getIcon(Object data, MLGroup group, MLItem item);
}
