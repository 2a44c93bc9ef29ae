package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.content.IContentProvider;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.vs.VSRow;

/**
 * Content provider of the items of a list group ({@link MLGroup}).
 */
public interface IMListContentProvider extends IContentProvider<MLItemProp, MLItem> {

	/**
	 * @return the group whose items are provided, or <code>null</code> if not initialized
	 */
	@Override
	MLGroup getItemsContainer();

	/**
	 * Gives the icon of an item. By default the icon provider of the group gives it, otherwise the current icon is
	 * kept.
	 *
	 * @param vsRow   the VS row of the item or <code>null</code>
	 * @param item    the list item
	 * @param current the current icon of the item or <code>null</code>
	 * @return the icon of the item
	 */
	default IImageTarget getIcon(VSRow vsRow, MLItem item, IImageTarget current) {
		MLGroup group = getItemsContainer();
		IMListIconProvider iconProvider = group != null ? group.getIconProvider() : null;
		if (iconProvider != null) {
			IImageTarget icon = iconProvider.getIcon(vsRow, group, item);
			if (icon != null) {
				return icon;
			}
		}
		return current;
	}
}
