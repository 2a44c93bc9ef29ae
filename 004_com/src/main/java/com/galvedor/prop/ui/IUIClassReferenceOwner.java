package com.galvedor.prop.ui;

import com.galvedor.api.ui.UI;
import com.galvedor.prop.ClassReference;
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

	/**
	 * Gets the instance of the class of the component (the panel class instance whose annotated methods are
	 * called) as an instance of a type.
	 *
	 * @param type the type, e.g. a base class of the panel classes
	 * @return the instance, or <code>null</code> if there is no class or it is not of the type
	 */
	default <T> T getRuntimeClassInstance(Class<T> type) {
		ClassReference classReference = getClassReference();
		return classReference != null ? classReference.getRuntimeInstance(type) : null;
	}
}
