package com.galvedor.prop.content;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.vs.IVSFieldListener;

/**
 * An item property of a content UI container ({@link AbstractContentUIContainer}): the UI component showing one
 * content data ({@link IContentData}) of the container. Only {@link UIComp}s implement it.
 */
public interface IContentItem extends IGProp<GProp<?>[]>, IVSFieldListener {

	/**
	 * Sets the content data shown by this item, <code>null</code> to release it.
	 */
	void setContentItem(IContentData<?> contentItem);

	/**
	 * @param create <code>true</code> to create the content data from the properties of this item if missing
	 * @return the content data shown by this item or <code>null</code>
	 */
	IContentData<?> getContentItem(boolean create);

	/**
	 * @return the content data shown by this item, created from the properties of this item if missing
	 */
	default IContentData<?> getContentItem() {
		return getContentItem(true);
	}

	/**
	 * @return the content container of this item or <code>null</code>
	 */
	default AbstractContentUIContainer<?, ?> getItemsContainer() {
		UIContainer parent = ((UIComp) this).getUIParent();
		return parent instanceof AbstractContentUIContainer<?, ?> container ? container : null;
	}
}
