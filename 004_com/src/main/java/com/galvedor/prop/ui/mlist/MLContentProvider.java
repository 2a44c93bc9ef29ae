package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.content.AbstractDefaultContentProvider;
import com.galvedor.prop.content.IContentProviderAPI;
import com.galvedor.prop.vs.VSRow;

/**
 * The default content provider of a list group ({@link MLGroup}): when the group is connected to a VS table, the
 * items follow the rows of the table (one item of the default type of the group per row); otherwise the
 * application adds and removes the items with the API ({@link IContentProviderAPI}).
 */
public class MLContentProvider extends AbstractDefaultContentProvider<MLItemProp, MLItem, MLGroup>
		implements IMListContentProvider {

	/**
	 * @param selectionType the selection type of the group: <code>0</code> none, <code>1</code> single,
	 *                      <code>2</code> multiple
	 */
	public MLContentProvider(int selectionType) {
		super(MLGroup.class, MLItem.class, selectionType, "The items of the list group follow its VS table",
				"Selection is not supported by the list group");
	}

	@Override
	protected MLItem createItemForRow(MLGroup group, VSRow row) {
		return group.createItemForRow(this, row);
	}
}
