package com.galvedor.prop.ui.mlist;

import com.galvedor.Size;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

/**
 * A mobile list: a container of list groups ({@link MLGroup}), each holding list items.
 */
public class MList extends UIContainer {

	/** public no-arg constructor */
	public MList() {
	}

	@Override
	public MList clone() {
		return (MList) super.clone();
	}

	/**
	 * @return <code>-1</code>: a list is a mobile component
	 */
	@Override
	public final int getDeviceType() {
		return -1;
	}

	/**
	 * @return the list group of the given name, or <code>null</code> if not found
	 */
	public MLGroup getGroup(String name) {
		return getUIComponentNull(name, MLGroup.class);
	}

	/**
	 * @return the first list group, or <code>null</code> if the list has none
	 */
	public MLGroup getFirstGroup() {
		for (UIComp comp : getComponents()) {
			if (comp instanceof MLGroup group) {
				return group;
			}
		}
		return null;
	}

	@Override
	public boolean isMobileContextMenuSupported() {
		return true;
	}

	@Override
	public Size getApproximateSize() {
		return new Size(320, 480);
	}
}
