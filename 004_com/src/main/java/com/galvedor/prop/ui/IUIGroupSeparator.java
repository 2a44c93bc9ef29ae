package com.galvedor.prop.ui;

/**
 * A UI container separating radio groups: the radio components below it form groups of their own, apart from the
 * radio components of the same group name outside of it. The separator gives each group name an ID.
 */
public interface IUIGroupSeparator {

	/**
	 * @return the ID of the radio group named by the given property, unique in the scope of this separator
	 */
	int getGroupID(GroupNameProp groupNameProp);
}
