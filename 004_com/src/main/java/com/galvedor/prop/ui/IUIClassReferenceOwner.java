package com.galvedor.prop.ui;

import com.galvedor.api.ui.UI;
import com.galvedor.prop.IClassReferenceOwner;

/**
 * A UI component owning the reference to the Java class holding its annotated methods (the panel class), e.g.
 * {@link UIPanelBase}: the class must be annotated with {@link UI}.
 */
public interface IUIClassReferenceOwner extends IClassReferenceOwner {

	/**
	 * @return for the class reference of the component (<code>null</code> annotation name), the name of the
	 *         {@link UI} annotation the class must carry; otherwise none
	 */
	@Override
	default String getClassReferenceRequiredAnnotation(String annotationName) {
		return annotationName == null ? UI.class.getName() : null;
	}
}
