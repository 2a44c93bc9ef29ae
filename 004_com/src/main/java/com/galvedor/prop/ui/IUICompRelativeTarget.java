package com.galvedor.prop.ui;

import com.galvedor.prop.IPropCnr;

/**
 * A UI component that can be the target of a relative UI component reference
 * ({@link AbstractUICompRelativeReference}): the reference identifies it by its component ID.
 */
public interface IUICompRelativeTarget extends IPropCnr {

	/**
	 * @return the component ID, unique in the panel
	 */
	int getComponentID();
}
